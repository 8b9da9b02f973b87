/*
 * Wraps a platform VideoView, inflated from a layout, behind the PlayerView interface and turns
 * its prepare, completion and error callbacks into calls on the TordanorVideoListener. play(url)
 * sets the URI, raises playWhenReady and clears the pause flag. When the stream is prepared,
 * playback starts only if playWhenReady is still set, and preparation is reported either way.
 * pause() sets isPause, so the next start() reports preparation again. stop() clears playWhenReady
 * and hides the video. The listener is used without a null check in play, stop, start and the
 * prepare and completion callbacks, so it must be set before any of these run.
 */
package com.tordanor.android.core.media.defplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.tordanor.android.core.R;
import com.tordanor.android.core.data.MediaObject;
import com.tordanor.android.core.data.MediaStatisticsType;
import com.tordanor.android.core.media.PlayerView;
import com.tordanor.android.core.media.TordanorVideoListener;

/**
 * Plays through the platform VideoView and reports prepare, end, error, shutter and progress
 * changes to the TordanorVideoListener.
 */
public class DefPlayerView extends RelativeLayout implements PlayerView {

    public static final String TAG = "DefPlayerView";

    private VideoView videoView;
    private TordanorVideoListener tordanorVideoListener;

    private String url;

    /**
     * Set by pause() and cleared by play() and start(); while it is set, start() calls
     * onPlayerPrepared again so the listener learns that playback has resumed.
     */
    private boolean isPause;

    /**
     * Read only when the stream is prepared. play() sets it to true, stop() sets it to false, and
     * setPlayWhenReady can set it directly.
     */
    private boolean playWhenReady;

    /**
     * Only isChannel reads this, so the media must be set before play() for a TV channel to load
     * without the progress indicator.
     */
    private MediaObject media;

    /**
     * Runs once the URI given in play() is prepared. If stop() ran before that point,
     * playWhenReady is false and the stream stays unstarted, but onPlayerPrepared is still
     * reported.
     */
    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d("TordanorVideo", "DefPlayer onPreparedListener onprepare" + url);

            if (playWhenReady) {
                start();
            }
            tordanorVideoListener.onShowProgress(false);
            tordanorVideoListener.onPlayerPrepared();
        }
    };

    /**
     * At the end of the stream the shutter is shown before onEnded, so the listener sees the
     * covered view by the time it handles the end.
     */
    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            tordanorVideoListener.onShowShutter(true);
            tordanorVideoListener.onEnded();
        }
    };

    public DefPlayerView(Context context) {
        super(context);
        initComponent(context);
    }

    public DefPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    public DefPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context);
    }

    @TargetApi(21)
    public DefPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent(context);
    }

    /**
     * All four constructors share this step: it inflates the layout into this view, looks up the
     * VideoView and registers the three callbacks before any URI is set.
     */
    private void initComponent(Context context) {
        LayoutInflater.from(context).inflate(R.layout.video_layout_defplayer, this);
        videoView = (VideoView) findViewById(R.id.def_player_video_view);
        checkVideoViewFocus();
        videoView.setOnPreparedListener(onPreparedListener);
        videoView.setOnCompletionListener(onCompletionListener);
        // Unlike the other callbacks, this one checks for a missing listener. Returning true marks
        // the error as handled by this listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (tordanorVideoListener != null) {
                    tordanorVideoListener.onShowShutter(true);
                    tordanorVideoListener.onInternalPlayerError();
                }
                Log.d("TordanorVideo", "DefPlayer OnErrorListener onError" + url);
                return true;
            }
        });
    }

    /**
     * Makes the VideoView unfocusable in both normal and touch mode and drops any focus it already
     * holds, so focus stays with other views. A view that is not focusable is left as it is.
     */
    private void checkVideoViewFocus() {
        if (videoView.isFocusable()) {
            videoView.setFocusable(false);
            videoView.setFocusableInTouchMode(false);

            if (videoView.hasFocus()) {
                videoView.clearFocus();
            }
        }
    }

    public void setTordanorVideoListener(TordanorVideoListener tordanorVideoListener) {
        this.tordanorVideoListener = tordanorVideoListener;
    }

    /**
     * VideoView reports the position in milliseconds as an int, and it is widened to long here.
     */
    @Override
    public long getPlayBackPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public long getMediaDuration() {
        return videoView.getDuration();
    }

    @Override
    public void play(String url) {
        Log.d("", "play " + url);
        // The url is kept so play() with no argument can replay it. TV channels load without the
        // progress indicator, and setting playWhenReady makes onPrepared start playback. A pause
        // is cleared, as onPrepared reports the new stream itself.
        this.url = url;
        playWhenReady = true;
        isPause = false;
        videoView.setVideoURI(Uri.parse(url));
        tordanorVideoListener.onShowShutter(false);
        tordanorVideoListener.onShowProgress(!isChannel());
        videoView.setVisibility(VISIBLE);
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void play() {
        play(url);
    }

    @Override
    public void pause() {
        videoView.pause();
        isPause = true;
    }

    /**
     * stopPlayback is only called while the video is playing. The view is hidden and the progress
     * indicator turned off in every case.
     */
    @Override
    public void stop() {
        playWhenReady = false;
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView.setVisibility(INVISIBLE);
        tordanorVideoListener.onShowProgress(false);
    }

    /**
     * onPrepared also calls this method. After a pause, isPause makes it report onPlayerPrepared
     * again, so a resumed stream is announced like a newly prepared one.
     */
    @Override
    public void start() {
        tordanorVideoListener.onShowShutter(false);
        tordanorVideoListener.onShowProgress(false);
        videoView.start();
        videoView.setVisibility(VISIBLE);
        if (isPause) {
            isPause = false;
            tordanorVideoListener.onPlayerPrepared();
        }
    }

    @Override
    public void seekTo(int milliSeconds) {
        videoView.seekTo(milliSeconds);
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public void setMedia(MediaObject obj) {
        media = obj;
    }

    @Override
    public MediaObject getMedia() {
        return media;
    }

    /**
     * True only when media is set and its statistics type is TV. Without media the result is
     * false, so the progress indicator is shown on load.
     */
    @Override
    public boolean isChannel() {
        if (media != null) {
            return media.getMediaStatisticType() == MediaStatisticsType.TV;
        } else {
            return false;
        }
    }

    /**
     * Lets a caller keep a stream that is still preparing from starting on its own: with false,
     * onPrepared reports preparation but does not call start().
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

}
