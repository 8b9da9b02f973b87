/*
 * Contract of the presenter that owns the playing channel and the channel list of the current
 * category. A view and an input detector are bound to it. Key input becomes next, previous or
 * typed-number switches, and EPG updates refresh the channel on screen. Lookups by id answer only
 * for channels in the list most recently given.
 */
package com.tordanor.android.core.mvp.tv.logic;

import android.support.annotation.Nullable;

import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;

import java.util.List;
import java.util.Map;

/**
 * Which channel plays and how the user moves between the channels of the current category.
 */
public interface TVChannelSwitcherPresenter {

    void bindView(TVChannelSwitchableView view);

    void unbindView();

    /**
     * Binds the detector to this presenter, so its input reaches the presenter.
     */
    void bindActionDetector(TVSwitchChannelKeyAndTouchDetector actionDetector);

    /**
     * withDescription is passed on to the view's info panel.
     */
    void switchOnChannel(TVChannel channel, boolean withDescription);

    /**
     * Switches on the saved start channel, else the current one, else the first of the list.
     */
    void switchOnCurrentChanel();

    void switchToNextChannel();

    void switchToPreviousChannel();

    /**
     * Adds a digit to the typed channel number; the number is committed after a pause.
     */
    void typeChannelNumberDigit(int digit);

    /**
     * True while typed digits are waiting to be committed.
     */
    boolean isTyping();

    /**
     * Commits the typed number now: switches to the channel with that number, if any.
     */
    void switchChannelByTypedNumber();

    /**
     * A null category stands for all channels (id 0).
     */
    void setCurrentCategory(@Nullable Category category);

    Category getCurrentCategory();

    @Nullable
    TVChannel getCurrentChannel();

    @Nullable
    TVChannel getChannelByID(long channelId);

    /**
     * Read by switchOnCurrentChanel, which prefers this id whenever that channel is in the list.
     */
    void setStartChannelId(long channelId);

    /**
     * The channels of the current category, in their order.
     */
    void setChannelsMap(List<TVChannel> channels);

    /**
     * @param epgMap channel id -> its programmes
     */
    void addEpgForChannelAndRefresh(Map<String, List<Programme>> epgMap);
}
