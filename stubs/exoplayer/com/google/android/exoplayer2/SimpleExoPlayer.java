package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer r2.7 `SimpleExoPlayer` (the library is not obtainable here). A device stand-in without
 * decoding: prepare goes BUFFERING, loads the source off the main thread and goes READY with the
 * source's duration, or reports an error and goes IDLE if the source can't be opened. While READY
 * and playWhenReady the position follows SystemClock.uptimeMillis(); a known duration ends in
 * ENDED. Listeners are called on the main looper.
 */
public class SimpleExoPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();

    private int playbackState = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    /**
     * The position at positionUptimeMs; it advances from there while playing.
     */
    private long positionMs;
    private long positionUptimeMs;
    /**
     * Raised by every prepare and stop, so results of an older load are dropped.
     */
    private int loadGeneration;

    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            positionUptimeMs = SystemClock.uptimeMillis();
            setPlaybackState(Player.STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        final int generation = ++loadGeneration;
        handler.removeCallbacks(endRunnable);
        durationMs = C.TIME_UNSET;
        positionMs = 0;
        positionUptimeMs = SystemClock.uptimeMillis();
        playbackState = Player.STATE_BUFFERING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == loadGeneration) {
                    notifyPlayerStateChanged();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long duration = mediaSource.load();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == loadGeneration) {
                                durationMs = duration;
                                positionUptimeMs = SystemClock.uptimeMillis();
                                setPlaybackState(Player.STATE_READY);
                            }
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == loadGeneration) {
                                loadGeneration++;
                                ExoPlaybackException error = ExoPlaybackException.createForSource(e);
                                for (Player.EventListener listener : listeners) {
                                    listener.onPlayerError(error);
                                }
                                setPlaybackState(Player.STATE_IDLE);
                            }
                        }
                    });
                }
            }
        }, "ExoPlayerStandInLoader").start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            syncPosition();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            notifyPlayerStateChanged();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (isAdvancing()) {
            position += SystemClock.uptimeMillis() - positionUptimeMs;
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /**
     * Seeking back from ENDED makes the player READY again.
     */
    public void seekTo(long positionMs) {
        long position = Math.max(0, positionMs);
        this.positionMs = durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
        positionUptimeMs = SystemClock.uptimeMillis();
        if (playbackState == Player.STATE_ENDED && this.positionMs < durationMs) {
            setPlaybackState(Player.STATE_READY);
        } else {
            scheduleEnd();
        }
        // onSeekProcessed fires at once, inside seekTo; the library fires it later, once its
        // playback thread has acknowledged the seek.
        for (Player.EventListener listener : listeners) {
            listener.onSeekProcessed();
        }
    }

    public void stop() {
        loadGeneration++;
        syncPosition();
        setPlaybackState(Player.STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    private boolean isAdvancing() {
        return playWhenReady && playbackState == Player.STATE_READY;
    }

    private void syncPosition() {
        positionMs = getCurrentPosition();
        positionUptimeMs = SystemClock.uptimeMillis();
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState != playbackState) {
            syncPosition();
            this.playbackState = playbackState;
            scheduleEnd();
            notifyPlayerStateChanged();
        }
    }

    /**
     * Posts the ENDED transition for the moment a known duration is reached while playing.
     */
    private void scheduleEnd() {
        handler.removeCallbacks(endRunnable);
        if (isAdvancing() && durationMs != C.TIME_UNSET) {
            handler.postAtTime(endRunnable, positionUptimeMs + durationMs - positionMs);
        }
    }

    /**
     * Listeners here only ever get onPlayerStateChanged, onPlayerError and onSeekProcessed; the
     * library also reports the timeline, tracks, loading and position discontinuities, so those
     * callbacks never arrive.
     */
    private void notifyPlayerStateChanged() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
