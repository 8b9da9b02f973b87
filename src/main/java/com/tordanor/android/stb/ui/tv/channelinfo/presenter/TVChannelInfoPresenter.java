/*
 * Declares the presenter contract for the channel info overlay. It also receives speed-mode
 * changes, rewind-control events and real-offset updates from the player through the interfaces it
 * extends. Its methods load EPG and catch-ups for a channel, move the programme selection, switch
 * between normal and live-rewind states, and expose the TVChannelInfoModel they act on.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.presenter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.ProgrammeType;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.media.TordanorVideo;
import com.tordanor.android.stb.ui.tv.PlayerManagable;
import com.tordanor.android.stb.ui.tv.channelinfo.model.TVChannelInfoModel;
import com.tordanor.android.stb.ui.tv.channelinfo.model.TVChannelInfoState;
import com.tordanor.android.stb.ui.tv.channelinfo.view.RewindControlListener;

import java.util.List;

public interface TVChannelInfoPresenter extends PlayerManagable.SpeedModeChangingListener, RewindControlListener, TordanorVideo.RealOffsetObserver {

    void onChannelSet(TVChannel channel);

    void onProgrammesSet(List<Programme> programmeList);

    void setNormalState();

    void setDLRState();

    /**
     * The channel is annotated as non-null, and the same holds for loadCatchUpsForChannel.
     */
    void loadEpgForChannel(@NonNull TVChannel tvChannel);

    void loadCatchUpsForChannel(@NonNull TVChannel tvChannel);

    void setCatchUps(List<CatchupHelper> helpers);

    void playChannel();

    void selectNextProgramme();

    void selectPrevProgramme();

    void selectProgramme(int position);

    TVChannelInfoModel getChannelInfoState();

    @Nullable
    TVChannel getChannel();

    ProgrammeType getProgrammeType(int position);

    int getCatchUpAndProgrammesCount();

    TVChannelInfoState.ViewState getViewState();

    /**
     * This is the live rewind counterpart of setSmartCatchUpInIfNeed.
     */
    void setLiveRewindInfNeed();

    void setSmartCatchUpInIfNeed();

    boolean isPaused();

    boolean isAnimationFrozen();

    /**
     * Mirrors clearOffsetData on TVChannelInfoModel, which resets the progress-bar values.
     */
    void clearOffsetData();
}
