/*
 * Decides whether a locked TV channel must ask for the pin code. It keeps one process-wide
 * timestamp of the last correct entry, which the pin screen records through saveLastSuccessTime.
 * pinCodeCheck then lets locked channels through for ten minutes, and resetLastSuccessTime makes
 * the next check ask again. The nested class masks the pin field.
 */
package com.tordanor.android.core.ui.common.pincode;

import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import com.tordanor.android.core.data.MediaObject;
import com.tordanor.android.core.data.TVChannel;

/**
 * Remembers when the right pin code was entered last. Locked channels stay open for a while after
 * that, until the time is reset (new screen, return from background).
 */
public class PinCodeUtils {

    /**
     * 600000 ms is 10 minutes.
     */
    private static final long PIN_CODE_SUCCESS_PERIOD_MILLIS = 600000;
    /**
     * elapsedRealtime is never negative, so -1 cannot be a real success time.
     */
    private static final long NO_SUCCESS_TIME = -1;

    private static long lastSuccessTime = NO_SUCCESS_TIME;

    public static void resetLastSuccessTime() {
        lastSuccessTime = NO_SUCCESS_TIME;
    }

    static void saveLastSuccessTime() {
        // This clock counts since boot, including sleep, so changing the wall clock neither
        // extends nor ends the ten minutes.
        lastSuccessTime = SystemClock.elapsedRealtime();
    }

    /**
     * @return true when the media is a locked channel and no right pin code was entered within the
     * last 10 minutes, i.e. the pin code has to be asked now
     */
    public static boolean pinCodeCheck(MediaObject mediaObject) {
        // With a success at 1,000,000 and now at 1,500,000, the difference of 500,000 is below
        // 600,000, so no pin is asked. At exactly 1,600,000 it is asked again.
        boolean isUnlockedRecently = lastSuccessTime != NO_SUCCESS_TIME
                && SystemClock.elapsedRealtime() - lastSuccessTime < PIN_CODE_SUCCESS_PERIOD_MILLIS;
        // Null or non-channel media never needs a pin.
        return mediaObject instanceof TVChannel && ((TVChannel) mediaObject).isLocked() && !isUnlockedRecently;
    }

    /**
     * Displays each character as an asterisk, without showing the last typed one.
     */
    public static class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new AsteriskCharSequence(source);
        }

        private static class AsteriskCharSequence implements CharSequence {
            private final CharSequence source;

            AsteriskCharSequence(CharSequence source) {
                this.source = source;
            }

            @Override
            public int length() {
                // The length is read from source on each call, so it follows edits without a new
                // transformation.
                return source.length();
            }

            @Override
            public char charAt(int index) {
                return '*';
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return new AsteriskCharSequence(source.subSequence(start, end));
            }
        }
    }
}
