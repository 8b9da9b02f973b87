/*
 * Inflates three buttons into a horizontal row and forwards their clicks to a
 * RewindControlListener. The play/pause button's action depends on the playing flag, and only
 * render sets that flag from the model, so render must run after each model change for the button
 * to send the right call. Without a listener, clicks are ignored.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.tv.channelinfo.model.TVChannelInfoModel;
import com.tordanor.android.stb.ui.tv.channelinfo.model.TVChannelInfoState;

/**
 * Rewind, play/pause and fast-forward buttons of the channel info panel. Shown outside the NORMAL
 * state only; the buttons report to the RewindControlListener.
 */
public class TVChannelInfoViewControlPanel extends LinearLayout {

    private ImageButton rewindBtn;
    private ImageButton playPauseBtn;
    private ImageButton forwardBtn;
    private RewindControlListener rewindControlListener;
    /**
     * Starts true, so before the first render the middle button sends pause.
     */
    private boolean playing = true;

    public TVChannelInfoViewControlPanel(Context context) {
        super(context);
        init();
    }

    public TVChannelInfoViewControlPanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TVChannelInfoViewControlPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // The layout must hold ImageButtons with these three ids; otherwise the casts or the
        // listener setup below fail.
        LayoutInflater.from(getContext()).inflate(R.layout.stb_tv_channel_info_control_panel, this);
        rewindBtn = (ImageButton) findViewById(R.id.tv_channel_info_control_rewind);
        playPauseBtn = (ImageButton) findViewById(R.id.tv_channel_info_control_play_pause);
        forwardBtn = (ImageButton) findViewById(R.id.tv_channel_info_control_forward);

        rewindBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewindControlListener != null) rewindControlListener.pressedRewindBtn();
            }
        });
        forwardBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewindControlListener != null) rewindControlListener.pressedForwardBtn();
            }
        });
        playPauseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends pause while the flag says playing, and play otherwise, which includes
                // paused and any speed mode.
                if (rewindControlListener == null) return;
                if (playing)
                    rewindControlListener.pressedPauseBtn();
                else
                    rewindControlListener.pressedPlayBtn();
            }
        });
    }

    /**
     * The listener is the info panel's presenter.
     */
    public void setRewindControlListener(RewindControlListener rewindControlListener) {
        this.rewindControlListener = rewindControlListener;
    }

    public void render(TVChannelInfoModel channelInfoModel) {
        // Gone in NORMAL and visible in any other view state.
        setVisibility(channelInfoModel.getViewState() == TVChannelInfoState.ViewState.NORMAL ? GONE : VISIBLE);
        // While rewinding or fast-forwarding the button resumes play.
        playing = channelInfoModel.getPlayingState() != TVChannelInfoState.PlayingState.PAUSED
                && channelInfoModel.getSpeedMode() == TVChannelInfoState.SpeedMode.NORMAL;
        // Shows the system pause icon when a press pauses and the play icon when a press plays.
        playPauseBtn.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /**
     * Focus goes to the play/pause button, between rewind and fast-forward.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Passes the focus request straight to the button and returns the button's result.
        return playPauseBtn.requestFocus(direction, previouslyFocusedRect);
    }
}
