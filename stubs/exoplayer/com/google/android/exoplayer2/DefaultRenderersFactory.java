package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;

/**
 * Stand-in for ExoPlayer r2.7 `DefaultRenderersFactory` (the library is not obtainable here); see RenderersFactory.
 */
public class DefaultRenderersFactory implements RenderersFactory {

    /**
     * The stand-in has no renderers, so neither argument is kept.
     */
    public DefaultRenderersFactory(Context context, DrmSessionManager<?> drmSessionManager) {
    }
}
