/*
 * Login reply read from JSON. Status and errorCode arrive as strings, and getErrorCodeEnum turns
 * the code into an ErrorCode by matching each constant's code text. What the payload holds depends
 * on the code, as PayLoadType describes. ResponseStatus holds the two status strings the reply
 * uses.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply to the login family: status, server error code and payload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponseData {
    private String status;
    private String errorCode;
    private PayLoadType payload;

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public PayLoadType getPayload() {
        return payload;
    }

    /**
     * The error code as a constant, or null when there is none or it is unknown.
     */
    public ErrorCode getErrorCodeEnum() {
        // Linear scan over all constants with an exact, case-sensitive match: "EC55" gives EC55
        // and "NO_PID" gives ERROR_NO_PID, while "ec55", an unlisted code or a null errorCode
        // gives null.
        for (ErrorCode code : ErrorCode.values()) {
            if (code.getCode().equals(errorCode)) {
                return code;
            }
        }
        return null;
    }

    public enum ResponseStatus {
        /**
         * Lower-case texts; compare the status with getStatusValue(), not with the constant name.
         */
        OK("ok"), ERROR("error");

        private final String statusValue;

        ResponseStatus(String statusValue) {
            this.statusValue = statusValue;
        }

        public String getStatusValue() {
            return statusValue;
        }
    }

    public enum ErrorCode {
        /**
         * Device already assigned to another subscriber.
         */
        EC03("EC03"),
        EC04("EC04"),
        EC05("EC05"),
        EC06("EC06"),
        EC07("EC07"),
        /**
         * Wrong link code or user name/password.
         */
        EC10("EC10"),
        /**
         * Device is disabled; the payload carries its announcements.
         */
        EC11("EC11"),
        /**
         * Device has no subscriber assigned.
         */
        EC12("EC12"),
        /**
         * Subscriber moved to the server in the payload's redirect URL.
         */
        EC13("EC13"),
        EC14("EC14"),
        /**
         * Device must be confirmed with its security code.
         */
        EC15("EC15"),
        EC21("EC21"),
        EC50("EC50"),
        /**
         * Device locked after repeated wrong codes; the payload says for how long.
         */
        EC55("EC55"),
        EC300("EC300"),
        /**
         * Client-side code: no provider id was entered.
         */
        ERROR_NO_PID("NO_PID");

        /**
         * ERROR_NO_PID is the only constant whose code differs from its name, so always look codes
         * up through getCode().
         */
        private final String code;

        ErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
