/*
 * Builds a multi-line diagnostic text from the current server URL, the login data and the user
 * data. formQADataString appends four sections in a fixed order: server URL, login identifiers,
 * user data fields, then login data types. Each line ends with a space and a newline.
 */
package com.tordanor.android.core.qatools;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.data.UserData;
import com.tordanor.android.core.network.RequestEngine;

public class QAUtils {

    private static String formUserDataString(UserData userData) {
        // Each field goes through %s, so a null getter result prints as "null" rather than
        // throwing; a null userData itself throws a NullPointerException.
        return String.format("Account Number: %s \n", userData.getAccountNumber())+
                String.format("Device Identifier: %s \n", userData.getDeviceIdentifier())+
                String.format("Package Name: %s \n", userData.getPackageName())+
                String.format("Subscriber Name: %s \n", userData.getSubscriberName())+

                String.format("Api version: %s \n", userData.getApiVersion())+
                String.format("Device External IP: %s \n", userData.getDeviceExternalIP())+
                String.format("Device Firmware: %s \n", userData.getDeviceFirmware())+
                String.format("Device ISP: %s \n", userData.getDeviceISP())+
                String.format("Device Model: %s \n", userData.getDeviceModel())+

                String.format("Version: %s \n", userData.getVersion())+
                String.format("Offset: %s \n", userData.getOffset())+
                String.format("TimeZone: %s \n", userData.getTimezone());
    }

    private static String formLoginString(LoginData loginData) {
        return String.format("Serial: %s \n", loginData.getSerialNumber()) +
                String.format("MAC: %s \n", loginData.getMacAddress())+
                String.format("Provider ID: %s \n", loginData.getProviderId());
    }
    /**
     * Kept apart from formLoginString because its lines are placed last in the output, after the
     * user data section.
     */
    private static String formLoginDataTypeString(LoginData loginData) {
        return String.format("SerialNumberType: %s \n", loginData.getVersionSerialNumberType())+
                String.format("MACType: %s \n", loginData.getMacAddressType());
    }

    private static String formServerUrl(AppTordanor appTordanor) {
        // Reads the URL from the RequestEngine singleton for this app; getHttpUrl must return
        // non-null or toString throws.
        return String.format("Server URL %s \n", RequestEngine.getInstance(appTordanor).getHttpUrl().toString());
    }

    /**
     * Both userData and loginData must be non-null; the order of the appends fixes the order of
     * the sections in the result.
     */
    public static String formQADataString(AppTordanor appTordanor, UserData userData, LoginData loginData) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(formServerUrl(appTordanor));
        stringBuilder.append(formLoginString(loginData));
        stringBuilder.append(formUserDataString(userData));
        stringBuilder.append(formLoginDataTypeString(loginData));
        return stringBuilder.toString();
    }
}
