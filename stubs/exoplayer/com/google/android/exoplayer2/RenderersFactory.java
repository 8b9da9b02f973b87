package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer r2.7 `RenderersFactory` (the library is not obtainable here). The stand-in player decodes
 * and renders nothing, so it has no members.
 */
public interface RenderersFactory {
}
