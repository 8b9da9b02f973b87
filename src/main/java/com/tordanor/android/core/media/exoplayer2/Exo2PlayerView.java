/*
 * A FrameLayout that hosts a SimpleExoPlayerView, with the controller off and a transparent
 * shutter, and passes every PlayerView call on to an Exo2Player. The Exo2Player is created at
 * construction, released and dropped on detach from the window, and created again on attach. While
 * no Exo2Player exists, commands are ignored and getters return 0, false or null. Only the
 * listener is kept here and handed to a re-created player, so the media and URL must be set again
 * after re-attaching.
 */
package com.tordanor.android.core.media.exoplayer2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.tordanor.android.core.R;
import com.tordanor.android.core.data.MediaObject;
import com.tordanor.android.core.media.PlayerView;
import com.tordanor.android.core.media.TordanorVideoListener;

public class Exo2PlayerView extends FrameLayout implements PlayerView {


    /**
     * Kept here so that playerInitial can hand the listener to an Exo2Player created after a
     * detach and re-attach.
     */
    private TordanorVideoListener tordanorVideoListener;
    @Nullable
    private Exo2Player exo2Player;
    private SimpleExoPlayerView simpleExoPlayerView;

    public Exo2PlayerView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public Exo2PlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Exo2PlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public Exo2PlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The layout is inflated into this view. The controller is turned off, so playback is driven
     * only through the PlayerView calls, and the shutter background is made transparent.
     */
    private void init(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.video_layout_exoplayer2, this, true);
        simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        simpleExoPlayerView.setUseController(false);
        simpleExoPlayerView.setShutterBackgroundColor(Color.TRANSPARENT);
        playerInitial(context);
    }

    /**
     * An Exo2Player is created only when none exists, so the attach that follows construction does
     * not make a second one. Only the wrapper is created here; its SimpleExoPlayer appears on the
     * first prepare.
     */
    private void playerInitial(@NonNull Context context) {
        if (exo2Player == null) {
            exo2Player = new Exo2Player(context);
            exo2Player.setSimpleExoPlayerView(simpleExoPlayerView);
            if (tordanorVideoListener != null) {
                exo2Player.setTordanorVideoListener(tordanorVideoListener);
            }
        }
    }

    /**
     * Detaching frees the ExoPlayer and drops the wrapper, so the media, URL and playback state it
     * held are lost.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (exo2Player != null) {
            exo2Player.release();
            exo2Player = null;
        }
    }

    /**
     * Re-attaching creates a new wrapper that is bound to the same SimpleExoPlayerView and
     * receives the stored listener.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        playerInitial(getContext());
    }

    /**
     * The listener is stored first, so it still reaches a player created later, and then forwarded
     * to the current player if there is one.
     */
    public void setTordanorVideoListener(TordanorVideoListener tordanorVideoListener) {
        this.tordanorVideoListener = tordanorVideoListener;
        if (exo2Player != null) {
            exo2Player.setTordanorVideoListener(this.tordanorVideoListener);
        }
    }

    @Override
    public long getPlayBackPosition() {
        return exo2Player != null ? exo2Player.getPlayBackPosition() : 0;
    }

    @Override
    public long getMediaDuration() {
        return exo2Player != null ? exo2Player.getMediaDuration() : 0;
    }

    @Override
    public void pause() {
        if (exo2Player != null) {
            exo2Player.pause();
        }
    }

    @Override
    public void stop() {
        if (exo2Player != null) {
            exo2Player.stop();
        }
    }

    @Override
    public void seekTo(int milliSeconds) {
        if (exo2Player != null) {
            exo2Player.seekTo(milliSeconds);
        }
    }

    @Override
    public boolean isPlaying() {
        return exo2Player != null && exo2Player.isPlaying();
    }

    /**
     * The URL is forwarded only while a player exists; a call made after detach is dropped rather
     * than stored.
     */
    @Override
    public void play(String url) {
        if (exo2Player != null) {
            exo2Player.play(url);
        }
    }

    @Override
    public void setUrl(String url) {
        if (exo2Player != null) {
            exo2Player.setUrl(url);
        }
    }

    @Override
    public void play() {
        if (exo2Player != null) {
            exo2Player.play();
        }
    }

    @Override
    public void start() {
        if (exo2Player != null) {
            exo2Player.start();
        }
    }

    /**
     * The media is not kept in this view, so after a detach and re-attach it must be set again for
     * isChannel and end-of-stream handling to work.
     */
    @Override
    public void setMedia(MediaObject obj) {
        if (exo2Player != null) {
            exo2Player.setMedia(obj);
        }
    }

    @Override
    public MediaObject getMedia() {
        return exo2Player != null ? exo2Player.getMedia() : null;
    }

    @Override
    public boolean isChannel() {
        return exo2Player != null && exo2Player.isChannel();
    }

}
