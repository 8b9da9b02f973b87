package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer r2.7 `DrmSessionManager` (the library is not obtainable here): a parameter type only.
 */
public interface DrmSessionManager<T> {
}
