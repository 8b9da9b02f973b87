/*
 * Request body for every login method. The base class carries the device identifiers and profile,
 * and each nested subclass copies a filled base through the copy constructor and adds one
 * credential: a link code, a user name and password, or a security code. Because the subclasses
 * extend the base, each is serialized with all base fields plus its own. Build the base once, then
 * wrap it in the subclass that the chosen method needs.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Device login request body: the device identifiers, how they were made, provider id, model and
 * auth code. The nested kinds add the credentials of the other login ways.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginData {
    private String macAddress;
    private String serialNumber;
    private String macAddressType;
    private String serialNumberType;
    private String versionSerialNumberType;
    private String providerId;
    /**
     * An int, so it reads 0 until set.
     */
    private int algorithmUsed;
    private String model;
    private String authCode;

    /**
     * Jackson needs this no-argument constructor because the class also declares a copy
     * constructor.
     */
    public LoginData() {
    }

    /**
     * Copies every base field one by one. A field added to the class must also be added here, or
     * the subclass forms built from a base will send it empty. Strings are shared, which is
     * harmless since they are immutable.
     */
    public LoginData(LoginData loginData) {
        macAddress = loginData.macAddress;
        serialNumber = loginData.serialNumber;
        macAddressType = loginData.macAddressType;
        serialNumberType = loginData.serialNumberType;
        versionSerialNumberType = loginData.versionSerialNumberType;
        providerId = loginData.providerId;
        algorithmUsed = loginData.algorithmUsed;
        model = loginData.model;
        authCode = loginData.authCode;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getMacAddressType() {
        return macAddressType;
    }

    public void setMacAddressType(String macAddressType) {
        this.macAddressType = macAddressType;
    }

    public String getSerialNumberType() {
        return serialNumberType;
    }

    public void setSerialNumberType(String serialNumberType) {
        this.serialNumberType = serialNumberType;
    }

    public String getVersionSerialNumberType() {
        return versionSerialNumberType;
    }

    public void setVersionSerialNumberType(String versionSerialNumberType) {
        this.versionSerialNumberType = versionSerialNumberType;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public int getAlgorithmUsed() {
        return algorithmUsed;
    }

    public void setAlgorithmUsed(int algorithmUsed) {
        this.algorithmUsed = algorithmUsed;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Login by link code.
     */
    public static class LoginDataWithCode extends LoginData {
        private String linkCode;

        /**
         * Only the base fields are copied; linkCode stays null until setLinkCode is called.
         */
        public LoginDataWithCode(LoginData loginData) {
            super(loginData);
        }

        public String getLinkCode() {
            return linkCode;
        }

        public void setLinkCode(String linkCode) {
            this.linkCode = linkCode;
        }
    }

    /**
     * Login by user name and password.
     */
    public static class LoginDataWithUsrPsw extends LoginData {
        private String userName;
        private String password;

        /**
         * userName and password start null and must be set after the copy.
         */
        public LoginDataWithUsrPsw(LoginData loginData) {
            super(loginData);
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Confirmation of the device by its security code.
     */
    public static class LoginDataWithSecurityCode extends LoginData {
        private String securityCode;

        /**
         * securityCode starts null and must be set before the body is sent.
         */
        public LoginDataWithSecurityCode(LoginData loginData) {
            super(loginData);
        }

        public String getSecurityCode() {
            return securityCode;
        }

        public void setSecurityCode(String securityCode) {
            this.securityCode = securityCode;
        }
    }
}
