/*
 * Common control surface that TordanorVideo drives without knowing which engine backs it. Callers
 * pass a media object and a url, then control playback, and receive loading, shutter and error
 * callbacks through the TordanorVideoListener.
 */
package com.tordanor.android.core.media;

import com.tordanor.android.core.data.MediaObject;

/**
 * Common player API over the platform VideoView (DefPlayerView) and ExoPlayer (Exo2PlayerView,
 * Exo2Player). Positions and durations are in milliseconds.
 */
public interface PlayerView {

    long getPlayBackPosition();

    long getMediaDuration();

    /**
     * Remembers the url and starts loading it; playback starts once it is prepared.
     */
    void play(String url);

    void setUrl(String url);

    /**
     * Plays the url given last.
     */
    void play();

    void pause();

    void stop();

    void start();

    /**
     * Takes an int, so callers clamp and cast their long positions first.
     */
    void seekTo(int milliSeconds);

    boolean isPlaying();

    void setMedia(MediaObject obj);

    MediaObject getMedia();

    /**
     * True when the media is a live TV channel.
     */
    boolean isChannel();

    void setTordanorVideoListener(TordanorVideoListener tordanorVideoListener);
}
