package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer r2.7 `MediaSourceEventListener` (the library is not obtainable here): a constructor
 * parameter type only; the stand-in reports load errors through the player.
 */
public interface MediaSourceEventListener {
}
