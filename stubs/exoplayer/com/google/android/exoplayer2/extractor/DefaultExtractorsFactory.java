package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer r2.7 `DefaultExtractorsFactory` (the library is not obtainable here); see ExtractorsFactory.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
