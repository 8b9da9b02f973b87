/*
 * Holds the playback state machine. switchOnMediaObject resets offset, speed, pause and programme
 * state, then startMediaObject either asks for the pin code or calls playMedia. playMedia loads
 * the url, which carries the offset for a rewound live channel, and restarts a one-second
 * main-looper tick that runs refreshOffset. refreshOffset moves the playhead in speed or pause
 * mode, clamps it, and reports to the observer. Player callbacks come back through
 * TordanorVideoListener, where onPlayerPrepared applies a saved catch-up position and opens a
 * statistics session on the binder delivered by statisticServiceConnection.
 */
package com.tordanor.android.core.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.MediaObject;
import com.tordanor.android.core.data.ProgrammeTime;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.media.defplayer.DefPlayerView;
import com.tordanor.android.core.media.exoplayer2.Exo2PlayerView;
import com.tordanor.android.core.mvp.announcement.AnnouncePresenter;
import com.tordanor.android.core.ui.common.pincode.PinCodeLogic;
import com.tordanor.android.core.ui.common.pincode.PinCodeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The TV player widget. It hosts one PlayerView (DefPlayerView, or Exo2PlayerView when the
 * use_exo_player setting is on) under a shutter and a progress indicator, plays TV channels live
 * or at a rewind offset and catch-ups in smart catch-up mode, and asks the pin code for locked
 * channels.
 * <p>
 * The offset is the distance in ms from the live edge back to the playhead (for a catch-up:
 * duration minus position). While something plays it is reported every second to the
 * RealOffsetObserver together with its availability, the time from the start of the programme at
 * the playhead to the live edge (for a catch-up: its duration).
 */
public class TordanorVideo extends FrameLayout implements PinCodeLogic.PinCodeClient, TordanorVideoListener {

    /**
     * 1000 ms between two offset reports.
     */
    private static final long OFFSET_REFRESH_INTERVAL_MILLIS = 1000;
    /**
     * Name of the url query parameter. Its value is the offset in whole seconds.
     */
    private static final String OFFSET_PARAMETER = "offset";
    /**
     * Positions are never negative, so -1 marks that there is nothing to resume.
     */
    private static final long NO_RESUME_POSITION = -1;

    /**
     * Every registered listener is called in the order it was added.
     */
    public interface VideoListener {

        void onStartVideo();

        void onSwitch();

        void onPauseVideo();

        void onPrepared();

        void onEnded();

        void onStopVideo();

        void onError();
    }

    public interface RealOffsetObserver {

        /**
         * @param offset       ms from the live edge (catch-up: its end) back to the playhead
         * @param availability ms from the start of the programme at the playhead to the live edge
         *                     (catch-up: its duration)
         */
        void onRealOffsetChanged(long offset, long availability);

        /**
         * Asked when the playhead has left the programme returned last (or none is known).
         *
         * @param currentPosMills epoch ms of the playhead
         * @return the programme at that time, or null
         */
        @Nullable
        ProgrammeTime onNextProgram(long currentPosMills);

        /**
         * The offset reached the start of the channel's rewind window; playback goes on from there.
         *
         * @param limitBoundOffset the rewind window in ms
         */
        void onGetOutFromStartRewindBound(long limitBoundOffset);
    }

    /**
     * Bound to the main looper, so the tick and the UI callbacks run on one thread and the fields
     * need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VideoListener> videoListeners = new ArrayList<>();

    /**
     * Chosen once in initComponent and never replaced.
     */
    private PlayerView playerView;
    private View shutterView;
    private ProgressBar progressView;

    /**
     * Together with appTordanor, only needed on errors; if either is null, no announcements are
     * fetched.
     */
    private AnnouncePresenter announcePresenter;
    private AppTordanor appTordanor;
    @Nullable
    private RealOffsetObserver realOffsetObserver;
    @Nullable
    private PinCodeLogic pinCodeLogic;
    @Nullable
    private MediaStatisticService.StatisticBinder statisticBinder;

    @Nullable
    private MediaObject mediaObject;
    /**
     * Picks the catch-up branch in play, rewindTo, getOffset and refreshOffset.
     */
    private boolean isSmartCatchUpMode;
    /**
     * Only meaningful for a live channel. In catch-up mode, getOffset derives the offset from the
     * player position instead.
     */
    private long offset;
    /**
     * 0 plays normally; a negative speed rewinds and a positive one fast-forwards at |speed| times
     * the clock while the player is paused.
     */
    private int speed;
    /**
     * Distinguishes a pause, where the offset grows by the elapsed time, from speed mode, where it
     * moves by speed times the elapsed time.
     */
    private boolean isPaused;
    @Nullable
    private ProgrammeTime currentProgramme;
    /**
     * Uses the uptimeMillis clock, the same one Handler delays use.
     */
    private long lastRefreshTime;
    /**
     * Catch-up position to seek to once the restarted catch-up is prepared.
     */
    private long resumePosition = NO_RESUME_POSITION;

    private final Runnable offsetRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // The elapsed time is measured rather than taken as 1000, so a late tick still moves
            // the playhead correctly. A tick that fires after 1040 ms adds 1040.
            long elapsed = now - lastRefreshTime;
            lastRefreshTime = now;
            // Posted first, so a restart inside refreshOffset (playMedia) replaces it.
            handler.postDelayed(this, OFFSET_REFRESH_INTERVAL_MILLIS);
            refreshOffset(elapsed);
        }
    };

    private final ServiceConnection statisticServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder type leaves statisticBinder null, so statistics calls are skipped.
            statisticBinder = service instanceof MediaStatisticService.StatisticBinder ? (MediaStatisticService.StatisticBinder) service : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            statisticBinder = null;
        }
    };

    public TordanorVideo(@NonNull Context context) {
        super(context);
        initComponent(context);
    }

    public TordanorVideo(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    public TordanorVideo(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context);
    }

    /**
     * Children are stacked in add order: the player at the bottom, then the black shutter, then
     * the centred progress bar. The shutter starts visible until the player hides it.
     */
    private void initComponent(Context context) {
        // The application context is cast to AppTordanor, so this view needs that application
        // class.
        View player = ((AppTordanor) context.getApplicationContext()).isUseExoPlayer() ? new Exo2PlayerView(context) : new DefPlayerView(context);
        playerView = (PlayerView) player;
        playerView.setTordanorVideoListener(this);
        addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        shutterView = new View(context);
        shutterView.setBackgroundColor(Color.BLACK);
        addView(shutterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressView = new ProgressBar(context);
        progressView.setVisibility(GONE);
        addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setAnnouncePresenter(AnnouncePresenter announcePresenter) {
        this.announcePresenter = announcePresenter;
    }

    public void setAppTordanor(AppTordanor appTordanor) {
        this.appTordanor = appTordanor;
    }

    public void setRealOffsetObserver(@Nullable RealOffsetObserver realOffsetObserver) {
        this.realOffsetObserver = realOffsetObserver;
    }

    public void addTordanorVideoViewListener(VideoListener videoListener) {
        videoListeners.add(videoListener);
    }

    public ServiceConnection getStatisticServiceConnection() {
        return statisticServiceConnection;
    }

    @Nullable
    public MediaObject getMediaObject() {
        return mediaObject;
    }

    /**
     * Set before switchOnMediaObject: true for a catch-up played from the channel info panel,
     * false for the live channel.
     */
    public void onSmartCatchUpModeChange(boolean isSmartCatchUp) {
        isSmartCatchUpMode = isSmartCatchUp;
    }

    /**
     * Plays a TV channel live or a catch-up from its start. A locked channel first shows the pin
     * layout, unless the pin code was entered recently.
     */
    public void switchOnMediaObject(MediaObject mediaObject) {
        // Listeners hear about the switch while the old media object is still current.
        for (VideoListener videoListener : videoListeners) {
            videoListener.onSwitch();
        }
        // Ends the old session before mediaObject changes.
        stopStatistic();
        this.mediaObject = mediaObject;
        offset = 0;
        speed = 0;
        isPaused = false;
        currentProgramme = null;
        // Dropping the resume position makes a new catch-up start from its beginning.
        resumePosition = NO_RESUME_POSITION;
        startMediaObject();
    }

    /**
     * Plays the current media object again where it was stopped, asking the pin code again if needed.
     */
    public void restartPlaying() {
        // Offset and resumePosition are kept, so a live channel comes back at its offset and a
        // catch-up at the position saved by stopPlayer.
        speed = 0;
        isPaused = false;
        startMediaObject();
    }

    public void stopPlayer() {
        // Stops the tick so a paused offset does not keep growing while stopped.
        handler.removeCallbacks(offsetRefreshRunnable);
        if (mediaObject instanceof CatchupHelper) {
            // Read before stop() so the catch-up can later resume from this position.
            resumePosition = playerView.getPlayBackPosition();
        }
        playerView.stop();
        stopStatistic();
        for (VideoListener videoListener : videoListeners) {
            videoListener.onStopVideo();
        }
    }

    /**
     * Pauses playback. On a live-rewind channel the offset then grows with the clock.
     */
    public void pause() {
        speed = 0;
        isPaused = true;
        playerView.pause();
        for (VideoListener videoListener : videoListeners) {
            videoListener.onPauseVideo();
        }
    }

    /**
     * Resumes at normal speed where the playhead is: a live-rewind channel plays its stream at the
     * current offset, anything else resumes the player.
     */
    public void play() {
        speed = 0;
        isPaused = false;
        // A live-rewind channel's position lives in the offset of the stream url rather than in
        // the player, so the stream is reloaded at the current offset.
        if (!isSmartCatchUpMode && isLiveRewindChannel()) {
            playMedia();
        } else {
            playerView.start();
            for (VideoListener videoListener : videoListeners) {
                videoListener.onStartVideo();
            }
        }
    }

    /**
     * Speed mode: the player is paused and the playhead moves by speed times the clock, e.g. -4
     * rewinds four seconds each second. 0 ends speed mode and plays at the reached position.
     */
    public void setSpeed(int speed) {
        if (speed == 0) {
            play();
        } else {
            // The player is paused here, and refreshOffset moves the playhead on every tick.
            this.speed = speed;
            isPaused = false;
            playerView.pause();
        }
    }

    /**
     * Plays at the given offset: within the rewind window on a live channel, from the end back on a
     * catch-up. 0 is live.
     */
    public void rewindTo(long offsetMs) {
        speed = 0;
        isPaused = false;
        if (isSmartCatchUpMode) {
            long duration = getDuration();
            // For example, with a duration of 60000 and an offset of 15000, it seeks to 45000; any
            // offset above the duration clamps to 0.
            playerView.seekTo((int) Math.max(0, Math.min(duration, duration - offsetMs)));
            play();
        } else {
            // A channel without live rewind has a window of 0, so any offset becomes 0 and plays
            // live.
            offset = Math.max(0, Math.min(offsetMs, getRewindWindowMillis()));
            playMedia();
        }
    }

    public long getOffset() {
        // In catch-up mode this is the distance to the end, for example 60000 - 45000 = 15000.
        return isSmartCatchUpMode ? getDuration() - getCurrentPosition() : offset;
    }

    public int getSpeed() {
        return speed;
    }

    public long getDuration() {
        return playerView.getMediaDuration();
    }

    public long getCurrentPosition() {
        return playerView.getPlayBackPosition();
    }

    /**
     * Ends the open watch session in the statistics service.
     */
    public void stopStatistic() {
        if (statisticBinder != null) {
            statisticBinder.onMediaStopped();
        }
    }

    private void startMediaObject() {
        // The media is handed to the player even when the pin prompt follows.
        playerView.setMedia(mediaObject);
        if (pinCodeLogic != null && PinCodeUtils.pinCodeCheck(mediaObject)) {
            // Nothing of a locked channel is shown until the right pin code is entered.
            handler.removeCallbacks(offsetRefreshRunnable);
            playerView.stop();
            onShowShutter(true);
            pinCodeLogic.askPinCode(mediaObject);
        } else {
            if (pinCodeLogic != null) {
                // Closes any pin prompt still pending from an earlier locked channel.
                pinCodeLogic.cancelPinCode();
            }
            playMedia();
        }
    }

    private void playMedia() {
        // The url includes the current offset, so this call also performs seeks on live channels.
        playerView.play(getMediaUrl());
        // Resets the base so the first elapsed time after a restart is about 1000, not the time
        // since the last tick.
        lastRefreshTime = SystemClock.uptimeMillis();
        // Removing before posting keeps exactly one tick scheduled.
        handler.removeCallbacks(offsetRefreshRunnable);
        handler.postDelayed(offsetRefreshRunnable, OFFSET_REFRESH_INTERVAL_MILLIS);
        for (VideoListener videoListener : videoListeners) {
            videoListener.onStartVideo();
        }
    }

    /**
     * A catch-up's own url, or the channel url with "offset=<seconds>" while rewound.
     */
    private String getMediaUrl() {
        if (mediaObject instanceof CatchupHelper) {
            return ((CatchupHelper) mediaObject).getUrl();
        }
        // Anything that is not a catch-up is treated as a TVChannel.
        String url = ((TVChannel) mediaObject).getUrl();
        if (offset > 0) {
            // Integer division drops the ms: an offset of 90500 is sent as offset=90.
            url = Uri.parse(url).buildUpon().appendQueryParameter(OFFSET_PARAMETER, String.valueOf(offset / 1000)).build().toString();
        }
        return url;
    }

    private boolean isLiveRewindChannel() {
        return mediaObject instanceof TVChannel && ((TVChannel) mediaObject).isLiveRewind();
    }

    private long getRewindWindowMillis() {
        // The channel stores its window in seconds, for example 3600 gives 3600000 ms.
        return isLiveRewindChannel() ? ((TVChannel) mediaObject).getRewindWindow() * 1000 : 0;
    }

    /**
     * Moves the playhead by the elapsed time (speed mode, or a paused live channel falling behind
     * the live edge), then reports the offset.
     */
    private void refreshOffset(long elapsed) {
        if (isSmartCatchUpMode) {
            long duration = getDuration();
            if (speed != 0 && duration > 0) {
                // For example, at position 2000 with speed -4 and 1000 ms elapsed, the new
                // position is -4000 + 2000 = -2000. The seek clamps it to 0 and play() ends speed
                // mode.
                long position = getCurrentPosition() + speed * elapsed;
                playerView.seekTo((int) Math.max(0, Math.min(duration, position)));
                // Speed mode ends at either end of the catch-up.
                if (position <= 0 || position >= duration) {
                    play();
                }
            }
            if (realOffsetObserver != null) {
                realOffsetObserver.onRealOffsetChanged(duration - getCurrentPosition(), duration);
            }
        } else {
            if (isLiveRewindChannel()) {
                if (speed != 0) {
                    // A negative speed increases the offset: speed -4 over 1000 ms adds 4000.
                    offset -= speed * elapsed;
                } else if (isPaused) {
                    offset += elapsed;
                }
                long rewindWindow = getRewindWindowMillis();
                // Hitting the start of the window ends speed and pause mode and reloads the stream
                // from that point.
                if (offset > rewindWindow) {
                    offset = rewindWindow;
                    speed = 0;
                    isPaused = false;
                    playMedia();
                    if (realOffsetObserver != null) {
                        realOffsetObserver.onGetOutFromStartRewindBound(rewindWindow);
                    }
                } else if (offset < 0) {
                    // Fast-forward reached the live edge.
                    offset = 0;
                    speed = 0;
                    playMedia();
                }
            }
            if (realOffsetObserver != null) {
                // playheadTime is the wall-clock time being shown, for example an offset of 600000
                // means ten minutes ago.
                long now = System.currentTimeMillis();
                long playheadTime = now - offset;
                if (currentProgramme == null || playheadTime < currentProgramme.getStartTime() || playheadTime >= currentProgramme.getStopTime()) {
                    currentProgramme = realOffsetObserver.onNextProgram(playheadTime);
                }
                // For example, a programme that started twenty minutes ago gives 1200000. Without
                // a known programme, the window size is reported instead.
                long availability = currentProgramme != null ? now - currentProgramme.getStartTime() : getRewindWindowMillis();
                realOffsetObserver.onRealOffsetChanged(offset, availability);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The tick restarts only through playMedia, so a reattached view stays silent until
        // something plays.
        handler.removeCallbacks(offsetRefreshRunnable);
    }

    /**
     * PinCodeLogic.PinCodeClient implementation
     */

    @Override
    public void setPinCodeLogic(PinCodeLogic pinCodeLogic) {
        this.pinCodeLogic = pinCodeLogic;
    }

    @Override
    public void onPinCodeAccepted(MediaObject mediaObject) {
        // An answer for a media object switched away from meanwhile is ignored.
        if (mediaObject != null && mediaObject == this.mediaObject) {
            // After the pin is accepted, play starts at the current offset without asking again.
            playMedia();
        }
    }

    /**
     * TordanorVideoListener implementation
     */

    @Override
    public void onShowProgress(boolean show) {
        progressView.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void onPlayerPrepared() {
        // The seek waits until the restarted catch-up is prepared. The sentinel is then restored
        // so later prepares start normally.
        if (resumePosition != NO_RESUME_POSITION) {
            playerView.seekTo((int) resumePosition);
            resumePosition = NO_RESUME_POSITION;
        }
        if (statisticBinder != null && mediaObject != null) {
            // A session opens at prepare time, so loading time is not counted.
            statisticBinder.onMediaStarted(mediaObject);
        }
        for (VideoListener videoListener : videoListeners) {
            videoListener.onPrepared();
        }
    }

    @Override
    public void onShowShutter(boolean show) {
        shutterView.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void onEnded() {
        // The session closes on end of media even though the view is not stopped.
        stopStatistic();
        for (VideoListener videoListener : videoListeners) {
            videoListener.onEnded();
        }
    }

    /**
     * An error may come with an operator announcement (e.g. an outage), so announcements are fetched.
     */
    @Override
    public void onInternalPlayerError() {
        // Stops the tick so no offsets are reported for a failed stream.
        handler.removeCallbacks(offsetRefreshRunnable);
        stopStatistic();
        if (announcePresenter != null && appTordanor != null) {
            announcePresenter.getAnnouncements(appTordanor);
        }
        for (VideoListener videoListener : videoListeners) {
            videoListener.onError();
        }
    }
}
