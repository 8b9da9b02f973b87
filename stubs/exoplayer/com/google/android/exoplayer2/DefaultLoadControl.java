package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer r2.7 `DefaultLoadControl` (the library is not obtainable here); see LoadControl.
 */
public class DefaultLoadControl implements LoadControl {
}
