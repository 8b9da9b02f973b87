/*
 * Formats a time-stamped auth code with UtilsCore.md5Hex.
 */
package com.tordanor.android.core.utils;

/**
 * Auth code of devices that are not TV boxes: the time of the request and a hash binding it to the
 * device, so the server can check both.
 */
class AuthUtil {

    /**
     * "time:md5(serial:mac:time)" in lower-case hex.
     */
    static String getAuthCode(String serialNumber, String macAddress, long currentTimeMillis) {
        // Time 1000, serial S and MAC M give "1000:" followed by md5Hex of "S:M:1000".
        return currentTimeMillis + ":" + UtilsCore.md5Hex(serialNumber + ":" + macAddress + ":" + currentTimeMillis);
    }
}
