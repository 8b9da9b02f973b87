package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer r2.7 `Timeline` (the library is not obtainable here): a listener parameter type only; the
 * stand-in reports the duration through SimpleExoPlayer.getDuration().
 */
public abstract class Timeline {
}
