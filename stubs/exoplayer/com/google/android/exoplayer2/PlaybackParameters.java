package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer r2.7 `PlaybackParameters` (the library is not obtainable here): a listener parameter type
 * only; the stand-in always plays at normal speed and never reports a change.
 */
public final class PlaybackParameters {
}
