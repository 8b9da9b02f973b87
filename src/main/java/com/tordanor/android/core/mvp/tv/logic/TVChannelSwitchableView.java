/*
 * Callbacks that the channel switcher presenter makes into its screen: echo typed digits, clear
 * them, play a channel, and show or refresh the channel's info panel. The screen also builds the
 * input detector that feeds the presenter.
 */
package com.tordanor.android.core.mvp.tv.logic;

import com.tordanor.android.core.data.TVChannel;

/**
 * View side of channel switching.
 */
public interface TVChannelSwitchableView {

    TVSwitchChannelKeyAndTouchDetector createUserActionDetector();

    /**
     * @param enteredKey the digits typed so far
     */
    void onTypeChannelNumber(String enteredKey);

    /**
     * The presenter passes true here for every switch, and false when it refreshes after new
     * programmes.
     */
    void onShowChannelInfo(TVChannel channel, boolean withDescription);

    /**
     * The channel's data (e.g. its programmes) changed while it is shown.
     */
    void onRefreshChannelInfo(TVChannel channel, boolean withDescription);

    /**
     * Play the channel and remember it.
     */
    void onChannelSwitch(TVChannel channel);

    /**
     * The typed number matched no channel.
     */
    void onClearTyping();

    void showChannelTouchControl(TVChannel currentChannel);
}
