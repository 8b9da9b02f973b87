/*
 * TVChannelInfoPresenterImpl implements these, and TVChannelInfoViewControlPanel calls the four
 * button methods; its play/pause button sends pressedPauseBtn or pressedPlayBtn depending on its
 * playing flag.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.view;

/**
 * What the channel info panel and its control buttons ask of the presenter: the live rewind
 * controls, the return to live, and fresh EPG or catch-ups for the shown channel.
 */
public interface RewindControlListener {

    void pressedForwardBtn();

    void pressedRewindBtn();

    void pressedPlayBtn();

    void pressedPauseBtn();

    /**
     * Leaves live rewind or smart catch-up and plays the channel live.
     */
    void onLive();

    void onNewEpgNeeded();

    void onNewCatchUpsNeeded();
}
