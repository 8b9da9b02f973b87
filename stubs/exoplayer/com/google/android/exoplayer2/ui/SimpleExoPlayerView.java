package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Stand-in for ExoPlayer r2.7 `SimpleExoPlayerView` (the library is not obtainable here). With no decoded frames to
 * draw it shows only its shutter, which is hidden while the player is READY.
 */
public class SimpleExoPlayerView extends FrameLayout {

    private final View shutterView;
    private SimpleExoPlayer player;

    private final Player.EventListener shutterListener = new Player.DefaultEventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The library hides the shutter when the first video frame is drawn; here it follows
            // the state alone, so BUFFERING, ENDED and IDLE show it again.
            shutterView.setVisibility(playbackState == Player.STATE_READY ? INVISIBLE : VISIBLE);
        }
    };

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shutterView = new View(context);
        shutterView.setBackgroundColor(Color.BLACK);
        addView(shutterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The stand-in has no playback controls, so there is nothing to switch on or off.
     */
    public void setUseController(boolean useController) {
    }

    public void setShutterBackgroundColor(int color) {
        shutterView.setBackgroundColor(color);
    }

    public void setPlayer(SimpleExoPlayer player) {
        if (this.player != null) {
            this.player.removeListener(shutterListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(shutterListener);
        }
    }
}
