/*
 * Callbacks through which a player reports to its screen: progress and shutter visibility, the
 * start of playback, the end of finite media, and internal errors.
 */
package com.tordanor.android.core.media;

/**
 * Player to UI events of a PlayerView.
 */
public interface TordanorVideoListener {

    void onShowProgress(boolean show);

    /**
     * The media is prepared (or resumed after a pause) and plays.
     */
    void onPlayerPrepared();

    void onShowShutter(boolean show);

    /**
     * A VOD or catch-up media played to its end.
     */
    void onEnded();

    void onInternalPlayerError();
}
