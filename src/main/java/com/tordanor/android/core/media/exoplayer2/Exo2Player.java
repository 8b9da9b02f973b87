/*
 * Drives an ExoPlayer2 SimpleExoPlayer and maps its state changes onto the TordanorVideoListener.
 * init builds the track selector, load control, data source factories and renderers factory once
 * per instance. The player itself is created lazily by playerPrepare, which builds an HLS or
 * extractor source from the stored URL and prepares it with playWhenReady set to true. Two flags,
 * isPreparing (set by a successful prepare) and isStoped (set by stop), decide whether an IDLE
 * state shows the shutter and whether buffering shows the progress indicator. release frees the
 * player, and the next prepare builds a fresh one that reuses the same factories.
 */
package com.tordanor.android.core.media.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.tordanor.android.core.data.MediaObject;
import com.tordanor.android.core.data.MediaStatisticsType;
import com.tordanor.android.core.media.PlayerView;
import com.tordanor.android.core.media.TordanorVideoListener;

public class Exo2Player implements PlayerView {

    private static final String TAG = "Exoplayer2View";
    /**
     * Passed to HlsMediaSource as its minimum loadable retry count.
     */
    private static final int MIN_LOADABLE_RETRY_COUNT = 8;

    @Nullable
    private SimpleExoPlayerView simpleExoPlayerView;
    @Nullable
    private SimpleExoPlayer player;

    @Nullable
    private TordanorVideoListener tordanorVideoListener;

    private TrackSelector trackSelector;
    private LoadControl loadControl;
    private DataSource.Factory mediaDataSourceFactory;
    private DefaultExtractorsFactory extractorsFactory;
    private DataSource.Factory udpDataSourceFactory;


    private String url;

    /**
     * True from a successful prepare until the player reaches READY or reports an error. A null
     * URL or an unsupported stream type leaves it false.
     */
    private boolean isPreparing;
    /**
     * Set by stop() and cleared on BUFFERING, READY or an error, so the IDLE state that follows a
     * stop does not show the shutter.
     */
    private boolean isStoped;

    private MediaObject media;
    private RenderersFactory renderersFactory;

    /**
     * Each state change appends to this builder and it is never cleared, so every logged line
     * carries the whole history of states seen so far.
     */
    private StringBuilder stringBuilder = new StringBuilder();

    private Player.DefaultEventListener listener = new Player.DefaultEventListener() {

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            Log.d(TAG, "Listener-onTimelineChanged...");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.v(TAG, "Listener-onTracksChanged...");
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.v(TAG, "Listener-onLoadingChanged...isLoading:" + isLoading);
        }

        // The progress indicator is hidden first and each state may turn it back on. For example,
        // a TV channel that has just been prepared buffers with isPreparing true, so no progress
        // is shown. A later rebuffer mid-stream has isPreparing false and shows progress even for
        // a channel.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.v(TAG, "Listener-onPlayerStateChanged..." + playbackState);
            stringBuilder.append("playWhenReady=").append(playWhenReady).append(", playbackState=");
            if (tordanorVideoListener != null) {
                tordanorVideoListener.onShowProgress(false);
            }
            switch (playbackState) {
                case Player.STATE_IDLE:
                    // An IDLE that comes from stop(), or one seen during preparation, keeps the
                    // shutter hidden. Any other IDLE, such as one following an error that cleared
                    // both flags, covers the view.
                    if (tordanorVideoListener != null && !isPreparing && !isStoped) {
                        tordanorVideoListener.onShowShutter(true);
                    }
                    stringBuilder.append("idle");
                    Log.d(TAG, " STATE_IDLE player prepare " + isPreparing);
                    break;
                case Player.STATE_BUFFERING:
                    isStoped = false;
                    if (tordanorVideoListener != null) {
                        if (player != null && isPreparing) {
                            tordanorVideoListener.onShowProgress(!isChannel());
                        } else {
                            tordanorVideoListener.onShowProgress(true);
                        }
                    }
                    stringBuilder.append("buffering");
                    break;
                case Player.STATE_READY:
                    isStoped = false;
                    isPreparing = false;
                    if (tordanorVideoListener != null) {
                        tordanorVideoListener.onShowShutter(false);
                        tordanorVideoListener.onPlayerPrepared();
                    }
                    stringBuilder.append("ready");
                    if (player != null) {
                        Log.d(TAG, "STATE_READY " + player.getCurrentPosition());
                    }
                    Log.d(TAG, " state ready player prepare " + isPreparing);
                    break;
                case Player.STATE_ENDED:
                    // Only VOD and catch-up media report the end. A TV channel, or a player with
                    // no media set, ends without showing the shutter or calling onEnded.
                    if (tordanorVideoListener != null) {
                        if (media != null && (media.getMediaStatisticType() == MediaStatisticsType.VOD
                                || media.getMediaStatisticType() == MediaStatisticsType.CATCHUP)) {
                            tordanorVideoListener.onShowShutter(true);
                            tordanorVideoListener.onEnded();
                        }
                    }
                    stringBuilder.append("ended");
                    break;
                default:
                    stringBuilder.append("unknown");
                    break;
            }
            Log.d("EVENT", stringBuilder.toString());
            Log.d(TAG, "forBaseActivity onStateChanged = " + stringBuilder.toString());
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Log.v(TAG, "Listener-onRepeatModeChanged...");
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Log.v(TAG, "Listener-onShuffleModeEnabledChanged...");
        }

        // Both flags are cleared here, so a later IDLE state shows the shutter.
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.v(TAG, "Listener-onPlayerError...");
            isPreparing = false;
            isStoped = false;

            if (tordanorVideoListener != null) {
                tordanorVideoListener.onInternalPlayerError();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Log.d(TAG, "Listener-onPositionDiscontinuity..." + reason);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.d(TAG, "Listener-onPlaybackParametersChanged...");

        }

        @Override
        public void onSeekProcessed() {
            Log.d(TAG, "Listener-oonSeekProcessed...");
        }
    };

    public Exo2Player(@NonNull Context context) {
        init(context);
    }

    /**
     * One bandwidth meter is shared by adaptive track selection and the HTTP data sources, so the
     * measured throughput drives which track is chosen. These objects outlive release() and are
     * reused by every player created later.
     */
    private void init(@NonNull Context context) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        loadControl = new DefaultLoadControl();
        mediaDataSourceFactory = buildDataSourceFactory(bandwidthMeter, context);

        // Used for udp:// streams
        udpDataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return new UdpDataSource(null);
            }
        };

        // The renderers factory is built with a null DRM session manager.
        renderersFactory = new DefaultRenderersFactory(context, null);
    }


    /**
     * DefaultDataSourceFactory serves local URIs such as file and content itself and hands network
     * URIs to the HTTP factory built below.
     */
    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter, @NonNull Context context) {
        return new DefaultDataSourceFactory(context, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter, context));
    }

    /**
     * The user agent comes from Util.getUserAgent, which combines the application name with the
     * given string.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter, @NonNull Context context) {
        Log.d(TAG, "buildHttpDataSourceFactor userAgent =" + Util.getUserAgent(context, "android.support.compat"));
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "android.support.compat"), bandwidthMeter);
    }


    /**
     * After release, player is null; the next playerPrepare calls initializePlayer, which creates
     * a new player and binds it to the view again.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * This method has three outcomes. A null URL prepares nothing and leaves the player untouched.
     * A URL of an unsupported type stops the player. Any other URL is prepared and starts as soon
     * as it is ready.
     */
    private void playerPrepare() {
        if (url == null) {
            isPreparing = false;
        } else {
            if (player == null) {
                initializePlayer();
            }

            MediaSource mediaSource = buildMediaSource(Uri.parse(url));
            if (mediaSource == null) {
                // At this point player cannot be null, because it was created just above when
                // missing.
                player.stop();
                isPreparing = false;
            } else {
                isPreparing = true;
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
            }

        }
        Log.d(TAG, "player prepare " + isPreparing);
    }

    @Nullable
    private MediaSource buildMediaSource(Uri uri) {
        DataSource.Factory dataSourceFactory;
        if (uri.getScheme().equals("udp")) {
            dataSourceFactory = udpDataSourceFactory;
        } else {
            dataSourceFactory = mediaDataSourceFactory;
        }
        MediaSource mediaSource = null;
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource(uri, dataSourceFactory, MIN_LOADABLE_RETRY_COUNT, null, null);
                break;
            case C.TYPE_OTHER:
                // Created on the first extractor-based source and reused for all later ones.
                if (extractorsFactory == null) {
                    extractorsFactory = new DefaultExtractorsFactory();
                }
                mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
                break;
            default:
                Crashlytics.log("Exo2Player Unsupported type: " + type);
        }

        return mediaSource;
    }

    public void setTordanorVideoListener(@Nullable TordanorVideoListener tordanorVideoListener) {
        this.tordanorVideoListener = tordanorVideoListener;
    }

    /**
     * Binds the view to whatever player exists now, which may be null. initializePlayer binds the
     * view again once a player is created.
     */
    void setSimpleExoPlayerView(@Nullable SimpleExoPlayerView simpleExoPlayerView) {
        this.simpleExoPlayerView = simpleExoPlayerView;
        if (this.simpleExoPlayerView != null) {
            this.simpleExoPlayerView.setPlayer(player);
        }
    }

    /**
     * Creates the player from the factories built in init, attaches it to the view if one is set,
     * and registers the state listener that drives all listener callbacks.
     */
    private void initializePlayer() {
        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);
        if (simpleExoPlayerView != null) {
            simpleExoPlayerView.setPlayer(player);
        }

        player.addListener(listener);
    }

    @Override
    public void play(String url) {
        this.url = url;
        playerPrepare();
    }

    @Override
    public long getPlayBackPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public long getMediaDuration() {
        // ExoPlayer reports C.TIME_UNSET while the duration is unknown, and this maps it to 0, the
        // same value returned when there is no player.
        long duration = 0;
        if (player != null) {
            duration = player.getDuration();
            if (duration == C.TIME_UNSET) {
                duration = 0;
            }
        }
        return duration;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void play() {
        play(url);
    }

    /**
     * Clearing playWhenReady keeps the player in its current state, so start() can resume from
     * READY without preparing again.
     */
    @Override
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void stop() {
        // The flag is set before player.stop() so the IDLE callback that follows sees it and keeps
        // the shutter hidden.
        isStoped = true;
        if (player != null) {
            player.stop();
        }
    }

    /**
     * The player resumes in place only when it was paused in READY. Any other case goes back
     * through playerPrepare. For example, after stop() the player is IDLE, so start() rebuilds the
     * source from the stored URL.
     */
    @Override
    public void start() {
        if (player != null && !player.getPlayWhenReady()
                && player.getPlaybackState() == Player.STATE_READY) {
            player.setPlayWhenReady(true);
            if (tordanorVideoListener != null) {
                tordanorVideoListener.onPlayerPrepared();
            }
        } else {
            playerPrepare();
        }
    }

    @Override
    public void seekTo(int milliSeconds) {
        if (player != null) {
            player.seekTo(milliSeconds);
        }
    }

    /**
     * This reports the intent to play, so it is also true while the player is buffering or has
     * ended with playWhenReady still set.
     */
    @Override
    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }


    @Override
    public void setMedia(MediaObject obj) {
        media = obj;
    }

    @Override
    public MediaObject getMedia() {
        return media;
    }

    @Override
    public boolean isChannel() {
        if (media != null) {
            return media.getMediaStatisticType() == MediaStatisticsType.TV;
        } else {
            return false;
        }
    }

}
