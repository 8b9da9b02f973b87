package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer r2.7 `ExtractorsFactory` (the library is not obtainable here). The stand-in parses no
 * media containers, so it has no members.
 */
public interface ExtractorsFactory {
}
