/*
 * Declares what a channel info model exposes: channel and programme data, the view, playing,
 * animation and speed states from TVChannelInfoState, play and pause control, offset tracking, and
 * a combined catch-up and programme index used for selection.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.model;

import android.support.annotation.Nullable;

import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.ProgrammeTime;
import com.tordanor.android.core.data.ProgrammeType;
import com.tordanor.android.core.data.TVChannel;

import java.util.List;

public interface TVChannelInfoModel {

    TVChannel getChannel();

    void setChannel(TVChannel newChannel);

    void loadingCatchUpEnd(List<CatchupHelper> catchupHelperList);

    void setProgrammes(List<Programme> newProgrammes);

    TVChannelInfoState.ViewState getViewState();

    TVChannelInfoState.PlayingState getPlayingState();

    TVChannelInfoState.AnimationState getAnimationState();

    TVChannelInfoState.SpeedMode getSpeedMode();

    String getSpeedText();

    boolean isCatchUpExists();

    void switchToLiveRewind();

    void switchToSpeedMode(boolean isVod, String speedTxt);

    void switchToSimple();

    /**
     * Indexing follows getCatchUpAndProgrammesCount, which covers both catch-ups and programmes.
     */
    ProgrammeType getProgrammeType(int index);

    int getCatchUpAndProgrammesCount();

    ProgrammeType getSelectedProgramme();

    Programme getProgrammeNow();

    Programme getProgrammeNext();

    Programme getProgrammeSecond();

    void pauseVideo();

    void playVideo();

    void clearOffsetData();

    TVChannelInfoState.OffsetData onRealOffsetChanged(long newOffset, long availability);

    boolean isFakeList();

    boolean setLiveRewindInIfNeed();

    boolean setSmartCatchUpInIfNeed();

    /**
     * May return null when there is no current programme.
     */
    @Nullable
    ProgrammeTime onNextProgramme(long currentTime);

    int getSelectedProgrammeIndex();

    void setSelectedProgrammeIndex(int selectedProgrammeIndex);

}
