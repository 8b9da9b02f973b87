/*
 * Subscriber and device profile from a successful login, read-only after parsing. There are no
 * setters, so Jackson fills the private fields, and unknown keys are dropped. Missing feature
 * flags read as false and missing strings as null. Time zone data, PIN, branding and the
 * device-issue list all arrive here together.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The logged-in subscriber and device profile with the subscriber's features, parental PIN and
 * branding. A non-null toa means the terms of agreement must be shown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserData {
    private String accountNumber;
    private String deviceIdentifier;
    private String packageName;
    private String subscriberName;
    private String apiVersion;
    private String deviceExternalIP;
    private String deviceFirmware;
    private String deviceISP;
    private String deviceModel;
    private String version;
    /**
     * Kept as the string the server sends; it is not parsed here.
     */
    private String offset;
    private String timezone;
    /**
     * Declared as Object so any JSON shape is accepted; callers that need its content must check
     * its runtime type.
     */
    private Object toa;
    private boolean tvEnabled;
    private boolean vodEnabled;
    private boolean catchupEnabled;
    private boolean epgEnabled;
    private boolean radioEnabled;
    /**
     * Held as text, so leading zeros of the PIN survive.
     */
    private String pinCode;
    private String logoUrl;
    private String backgroundUrl;
    private String backgroundColor;
    private List<String> deviceIssues;

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSubscriberName() {
        return subscriberName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getDeviceExternalIP() {
        return deviceExternalIP;
    }

    public String getDeviceFirmware() {
        return deviceFirmware;
    }

    public String getDeviceISP() {
        return deviceISP;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getVersion() {
        return version;
    }

    public String getOffset() {
        return offset;
    }

    public String getTimezone() {
        return timezone;
    }

    public Object getToa() {
        return toa;
    }

    public boolean isTvEnabled() {
        return tvEnabled;
    }

    public boolean isVodEnabled() {
        return vodEnabled;
    }

    public boolean isCatchupEnabled() {
        return catchupEnabled;
    }

    public boolean isEpgEnabled() {
        return epgEnabled;
    }

    public boolean isRadioEnabled() {
        return radioEnabled;
    }

    public String getPinCode() {
        return pinCode;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Known issues of this device model (Issues descriptions), from the middleware; may be null.
     */
    public List<String> getDeviceIssues() {
        // Compare entries with Issues.getIssuesDescription(); both a null list and an empty list
        // hold no issue.
        return deviceIssues;
    }
}
