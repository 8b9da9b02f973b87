/*
 * Tells whether the device maker is Amazon.
 */
package com.tordanor.android.core.utils;

import android.os.Build;

/**
 * Checks for device makers that need special handling.
 */
public class MagicDevicesUtils {

    private static final String MANUFACTURER_AMAZON = "Amazon";

    public static boolean isAmazon() {
        // Case is ignored, and a null manufacturer gives false.
        return MANUFACTURER_AMAZON.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
