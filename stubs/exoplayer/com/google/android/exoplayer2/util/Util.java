package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

/**
 * Stand-in for ExoPlayer r2.7 `Util` (the library is not obtainable here): the two helpers the app uses.
 */
public final class Util {

    private static final String LIBRARY_VERSION = "ExoPlayerLib/2.7.3";

    private Util() {
    }

    /**
     * E.g. "MyApp/1.0 (Linux;Android 9) ExoPlayerLib/2.7.3".
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") " + LIBRARY_VERSION;
    }

    /**
     * Infers the stream type from the path's extension: .mpd DASH, .ism/.isml SmoothStreaming,
     * .m3u8 HLS, anything else OTHER.
     */
    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        String fileName = path == null ? "" : path.toLowerCase();
        if (fileName.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (fileName.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (fileName.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }
}
