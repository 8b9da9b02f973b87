/*
 * Runs the device login flow. It builds a LoginData describing the device (serial number, MAC
 * address, auth code), stores the entered credentials in the "Shared_Pref" preferences, and sends
 * a login request through RequestEngine whose answer arrives in loginResponse. On success the
 * credentials and user data are saved, the optional observer is notified, and either the
 * terms-of-agreement screen or the main screen follows. An unauthorized answer retries with
 * another serial algorithm or resends through the current LoginStrategy. Each strategy's link-code
 * or credential request reports to codeCallBack, which opens the init activity. The loginData and
 * loginStrategy fields are shared between the request paths and the callbacks, so loginData must
 * be refreshed before a strategy is built from it.
 */
package com.tordanor.android.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.R;
import com.tordanor.android.core.TordanorLoginException;
import com.tordanor.android.core.data.AnnouncementList;
import com.tordanor.android.core.data.InfoHashDebug;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.data.LoginResponseData;
import com.tordanor.android.core.data.UserData;
import com.tordanor.android.core.network.OnResponseListener;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.network.RetrofitMigrationCallback;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;

import retrofit2.Response;

public class LogInUtil {

    /**
     * Intent extra names read by the init activity; the startInit overloads put the entered link
     * code, credentials, provider identifier and serial-regenerate flag under these keys.
     */
    public static final String KEY_ENTERED_PROVIDER_IDENTIFIER = "KEY_ENTERED_PROVIDER_IDENTIFIER";
    public static final String KEY_ENTERED_AUTH_LINK_CODE = "KEY_ENTERED_AUTH_LINK_CODE";
    public static final String KEY_ENTERED_AUTH_PSW = "KEY_ENTERED_AUTH_PSW";
    public static final String KEY_ENTERED_AUTH_USR = "KEY_ENTERED_AUTH_USR";
    public static final String KEY_IS_SERIAL_NUMBER_GENERATE = "KEY_IS_SERIAL_NUMBER_GENERATE";
    /**
     * Kept as strings so they can be compared with the ecCode text;
     * isItNeededShowUserLoginCredentialsFieldsCheck checks only 204 and 401 among them.
     */
    public static final String RESULT_CODE_204 = "204";
    public static final String RESULT_CODE_202 = "202";
    public static final String RESULT_CODE_401 = "401";
    public static final String RESULT_CODE_403 = "403";
    public static final String RESULT_CODE_503 = "503";
    private static final String HEADER_LOCATION = "Location";
    /**
     * MAC address type recorded when no MAC could be read and getLoginData made one from the
     * serial number's hashCode.
     */
    private static final String GENERATED_MAC_ADDRESS_TYPE = "generatedFromSerial";
    /**
     * Type recorded whenever getLoginData rebuilds the device identity; it is replaced by
     * GENERATED_MAC_ADDRESS_TYPE only when the MAC lookup returned null.
     */
    static final String HARDWARE_NETWORK_MAC_ADDRESS_TYPE = "eth0";
    /**
     * Assigned only after the device login request has been sent, so a callback may still see the
     * strategy from an earlier call or null; every reader checks for null first.
     */
    private LoginStrategy loginStrategy;
    /**
     * Device data of the latest attempt. loginSimple rebuilds it from its previous value, the
     * strategies build their own data from it, and loginSuccess saves it.
     */
    private LoginData loginData;
    private AppTordanor appTordanor;
    private Context context;
    private LoginObserver loginObserver;
    /**
     * Defaults to true and changes only through logIn(boolean); the new value then holds for all
     * later calls on this instance.
     */
    private boolean moveToMainMenu = true;

    /**
     * Receives the answer to the device login started in loginSimple and passes it to loginSuccess
     * or loginFailure.
     */
    private final RetrofitMigrationCallback<UserData> loginResponse = new RetrofitMigrationCallback<UserData>() {
        // Returns null, so no extra response listener is attached; all handling happens in success
        // and failure, as in the other callbacks here.
        @Override
        @Nullable
        @Contract(pure = true, value = " -> null")
        public OnResponseListener getOnResponseListener() {
            return null;
        }

        @Override
        public void success(UserData responseDate, Response response) {
            loginSuccess(responseDate);
        }

        @Override
        public void failure(Throwable error, Response response) {
            loginFailure(error, response);
        }
    };

    /**
     * Answers the terms text request made in termsOfAgreementCheckIfNeeded; the screen receives
     * the same moveToMainMenu flag that loginSuccess would have used.
     */
    private final RetrofitMigrationCallback<AnnouncementList> toaResponse = new RetrofitMigrationCallback<AnnouncementList>() {
        @Override
        @Nullable
        @Contract(pure = true, value = " -> null")
        public OnResponseListener getOnResponseListener() {
            return null;
        }

        @Override
        public void success(AnnouncementList responseData, Response response) {
            UtilsCore.showTermsOfAgreementScreen(context, appTordanor, responseData, moveToMainMenu);
        }

        @Override
        public void failure(Throwable error, Response response) {
            ErrorHandler.showNetworkError(appTordanor, context, error, response);
        }

    };

    /**
     * Shared by the link-code, username/password and security-code requests, so the branches below
     * rely on loginStrategy to tell them apart.
     */
    private final RetrofitMigrationCallback<LoginResponseData> codeCallBack = new RetrofitMigrationCallback<LoginResponseData>() {
        @Override
        @Nullable
        @Contract(pure = true, value = " -> null")
        public OnResponseListener getOnResponseListener() {
            return null;
        }

        @Override
        public void success(LoginResponseData responseData, Response response) {

            // An OK status opens the init activity with no extras; the entered credentials are not
            // passed on.
            if (LoginResponseData.ResponseStatus.OK.getStatusValue().equals(responseData.getStatus())) {
                startInit(context);
            } else {
                // On EC03 the current strategy reopens the init activity with its entered data and
                // KEY_IS_SERIAL_NUMBER_GENERATE set to true.
                if (LoginResponseData.ErrorCode.EC03 == responseData.getErrorCodeEnum()) {
                    Log.d("LogInUtil", "old 204---ECO3 Device already assigned to another Subscriber");
                    if (loginStrategy == null) {
                        ErrorHandler.showSimpleError(appTordanor, context, "No login data!");
                    } else {
                        loginStrategy.startInit();
                    }
                } else if (loginStrategy != null) {
                    ErrorHandler.showErrorWithRelogin(appTordanor, context, null, response, loginStrategy.getLoginData(), true);
                } else {
                    ErrorHandler.showErrorWithRelogin(appTordanor, context, null, response, loginData, true);
                }
            }
        }

        @Override
        public void failure(Throwable error, Response response) {
            // A transport failure always offers the relogin with the plain loginData, never with
            // the strategy's data.
            Log.e(RequestEngine.NETWORK_TAG, " Error on post code request! " + error);
            ErrorHandler.showErrorWithRelogin(appTordanor, context, error, response, loginData, true);
        }
    };

    /**
     * On success the stored credentials are encoded through UtilsCore; a failure is only logged,
     * with no message shown.
     */
    private RetrofitMigrationCallback<InfoHashDebug> sessionHash = new RetrofitMigrationCallback<InfoHashDebug>() {
        @Override
        @Nullable
        @Contract(pure = true, value = " -> null")
        public OnResponseListener getOnResponseListener() {
            return null;
        }

        @Override
        public void success(InfoHashDebug hash, Response response) {
            UtilsCore.encodeCredentials(context, appTordanor);
        }

        @Override
        public void failure(@Nullable Throwable error, @Nullable Response response) {
            Log.e(RequestEngine.NETWORK_TAG, "Error on get hash");
            Log.e(RequestEngine.NETWORK_TAG, "Error on get hash" + response);
        }
    };

    /**
     * Called after the credentials and user data are saved and before the terms or main screen is
     * chosen.
     */
    public interface LoginObserver {
        void onLoginSuccess();
    }

    /**
     * Keeps the app object and context; the private logIn reads the app object again from the
     * application context instead of this field.
     */
    public LogInUtil(AppTordanor appTordanor, Context context) {
        this.appTordanor = appTordanor;
        this.context = context;
    }

    public LogInUtil(AppTordanor appTordanor, Context context, LoginObserver loginObserver) {
        this(appTordanor, context);
        this.loginObserver = loginObserver;
    }

    /**
     * Stores the flag before delegating, so it also affects every later login on this instance.
     */
    public void logIn(boolean moveToMainMenu) {
        this.moveToMainMenu = moveToMainMenu;
        logIn();
    }

    /**
     * Same as login, but getLoginData discards the stored serial number, generates a new one and
     * saves the result at once.
     */
    public void loginWithSerialNumberRegenerate(@Nullable String linkCode,
                                                @Nullable String usr,
                                                @Nullable String psw,
                                                @Nullable String providerIdentifier) {
        logIn(linkCode, usr, psw, providerIdentifier, true);
    }

    public void login(@Nullable String linkCode,
                      @Nullable String usr,
                      @Nullable String psw,
                      @Nullable String providerIdentifier) {
        logIn(linkCode, usr, psw, providerIdentifier, false);
    }

    /**
     * Logs in with device data only. The stored provider identifier is reused on non-TV devices
     * and is null on TV boxes; the private logIn then overwrites the saved link code, user name
     * and password with null.
     */
    public void logIn() {
        String providerIdentifier = null;
        if (!UtilsCore.isDeviseTVBox(context)) {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("Shared_Pref", Context.MODE_PRIVATE);
            providerIdentifier = sharedPreferences.getString("PREFS_PROVIDER_IDENTIFIER", null);
        }
        logIn(null, null, null, providerIdentifier, false);
    }

    /**
     * Replays the last saved link code, credentials and provider identifier without forcing a new
     * serial number.
     */
    void loginEc13() {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("Shared_Pref", Context.MODE_PRIVATE);
        String linkCode = sharedPreferences.getString("PREFS_LINKCODE", null);
        String passwrd = sharedPreferences.getString("PREFS_PASSWORD", null);
        String userName = sharedPreferences.getString("PREFS_USERNAME", null);
        String providerIdentifier = sharedPreferences.getString("PREFS_PROVIDER_IDENTIFIER", null);
        login(linkCode, userName, passwrd, providerIdentifier);
    }

    /**
     * Builds fresh device data without a previous LoginData, wraps it with the security code and
     * posts it, with codeCallBack as the receiver. The network check and the credential storage
     * done by the private logIn are not performed here.
     */
    public void logInWithSecurityCod(String securityCod) {
        loginData = getLoginData(context.getApplicationContext(), null, false);
        LoginData.LoginDataWithSecurityCode loginDataWithSecurityCode = new LoginData.LoginDataWithSecurityCode(loginData);
        loginDataWithSecurityCode.setSecurityCode(securityCod);
        loginStrategy = new LoginStrategySecurityCode(loginDataWithSecurityCode);
        boolean isDpad = UtilsCore.isDeviseTVBox(context);
        RequestEngine.getInstance(appTordanor).postSecurityCode(isDpad, loginDataWithSecurityCode, codeCallBack);
    }

    /**
     * Steps run in this order: store the arguments, check the provider identifier, send the device
     * login, and only then create a strategy from the loginData that request used.
     */
    private void logIn(@Nullable String linkCode,
                       @Nullable String usr,
                       @Nullable String psw,
                       @Nullable String providerIdentifier,
                       boolean isSerialNumberRegenerate) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("Shared_Pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("PREFS_LINKCODE", linkCode);
        editor.putString("PREFS_PASSWORD", psw);
        editor.putString("PREFS_USERNAME", usr);
        editor.putString("PREFS_PROVIDER_IDENTIFIER", providerIdentifier);
        editor.apply();
        AppTordanor appTordanor = (AppTordanor) context.getApplicationContext();
        // On Nora Go an empty or missing provider identifier blocks only logins that carry a link
        // code or credentials. For example, PID "" with link code "1234" shows the no-PID error,
        // while PID null with all three values null goes on to the device login.
        if (appTordanor.isNoraGo() && !isCorrectPID(providerIdentifier)) {
            if (linkCode != null || usr != null || psw != null) {
                ErrorHandler.showNoPidError(appTordanor, context);
                return;
            }
        }
        // loginSimple returns false only when there is no network; the method then ends, and
        // loginStrategy keeps its previous value.
        if (!loginSimple(isSerialNumberRegenerate, providerIdentifier)) return;

        // A link code takes precedence over username and password; if neither is complete, for
        // example usr set but psw null, loginStrategy is left unchanged.
        if (linkCode != null) {
            loginStrategy = new LoginStrategyCode(linkCode, providerIdentifier);
        } else if (usr != null && psw != null) {
            loginStrategy = new LoginStrategyUsrPsw(usr, psw, providerIdentifier);
        }
    }

    /**
     * null and "" give false and "abc" gives true; a string of spaces also counts as correct.
     */
    private boolean isCorrectPID(@Nullable String providerIdentifier) {
        return providerIdentifier != null && !providerIdentifier.isEmpty();
    }

    /**
     * Rebuilds loginData, replaces the provider identifier read from preferences with the
     * argument, and sends the device login. A TordanorLoginException shows an error but still
     * returns true.
     */
    private boolean loginSimple(boolean isGenerateSerialNumber,
                                String providerIdentifier) {
        boolean isNeedNext = true;
        if (UtilsCore.isNetworkAvailable(context)) {
            loginData = getLoginData(context.getApplicationContext(), loginData, isGenerateSerialNumber);
            loginData.setProviderId(providerIdentifier);
            try {
                boolean isDpad = UtilsCore.isDeviseTVBox(context);
                RequestEngine.getInstance(appTordanor).doLogin(isDpad, loginData, loginResponse);
            } catch (TordanorLoginException e) {
                e.printStackTrace();
                ErrorHandler.showSimpleError(appTordanor, context, "No login data!");
            }
        } else {
            ErrorHandler.showSimpleError(appTordanor, context, context.getString(R.string.error_text_no_network_connection));
            isNeedNext = false;
        }
        return isNeedNext;
    }

    /**
     * Returns true when ecCode equals "204", "401", or the code of EC12, EC10 or ERROR_NO_PID; for
     * example, "403" and "503" give false. ecCode must not be null.
     */
    public static boolean isItNeededShowUserLoginCredentialsFieldsCheck(@NonNull String ecCode) {
        return ecCode.equals(RESULT_CODE_204) ||
                ecCode.equals(LoginResponseData.ErrorCode.EC12.getCode()) ||
                ecCode.equals(RESULT_CODE_401) ||
                ecCode.equals(LoginResponseData.ErrorCode.EC10.getCode()) ||
                ecCode.equals(LoginResponseData.ErrorCode.ERROR_NO_PID.getCode());
    }

    /**
     * The first pattern matches each colon or dash; the second matches any run of whitespace,
     * including an empty run.
     */
    private static final Pattern MAC_ADDRESS_REPLACE_PATTERN = Pattern.compile("[:-]");
    private static final Pattern SERIAL_NUMBER_REPLACE_PATTERN = Pattern.compile("\\s*");

    /**
     * Reads the stored identity values. If the MAC or serial number is missing, or
     * generateSerialNumber nulls the serial, both are recomputed and the current generation method
     * string is recorded. The result is saved here only when a serial number was generated.
     */
    private static LoginData getLoginData(Context context, @Nullable LoginData loginData, boolean generateSerialNumber) {
        if (loginData != null) {
            loginData = new LoginData(loginData);
        } else {
            loginData = new LoginData();
        }

        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("Shared_Pref", Context.MODE_PRIVATE);
        String serialNumber = sharedPreferences.getString("Device_Gen_Serial", null);
        String macAddress = sharedPreferences.getString("Device_Gen_MacAddress", null);
        String savedType = sharedPreferences.getString("PREFS_DEVICE_MAC_ADDRESS_TYPE", null);
        String savedSerialNumberType = sharedPreferences.getString("PREFS_SERIAL_NUMBER_TYPE", null);
        String serialNumberGenerateMethod = sharedPreferences.getString("PREFS_VERSION_SERIAL_NUMBER_TYPE", null);
        // Read only on non-TV devices; loginSimple later overwrites it with its own argument.
        String providerIdentifier = UtilsCore.isDeviseTVBox(context) ? null : sharedPreferences.getString("PREFS_PROVIDER_IDENTIFIER", null);
        // Defaults to 1 when nothing is stored; it selects the MAC lookup and is sent with the
        // login data.
        int isNewAlgorithmUsed = sharedPreferences.getInt("PREFS_IS_NEW_SERIAL_ALGORITHM", 1);

        if (generateSerialNumber) {
            serialNumber = null;
        }
        // A different stored method string is only logged; stored values are still used unless one
        // of them is missing.
        if (!"1.3  hardwareInfo or simple serial Number (for launchers versions) to encryptMD5 or RandomGenerate".equals(serialNumberGenerateMethod)) {
            Log.e("KEY", "User has old serial number algorithm");
        }

        // Example: on a first run on a phone with nothing stored, the MAC is read with algorithm 1
        // and the serial is derived from the Android ID and MAC, typed
        // "getQuasiSerialNumberFromHardware". Nothing is saved here because generateSerialNumber
        // stays false; loginSuccess saves the values later. A stored MAC without a serial is
        // re-read as well.
        if (macAddress == null || serialNumber == null) {
            savedType = HARDWARE_NETWORK_MAC_ADDRESS_TYPE;
            serialNumberGenerateMethod = "1.3  hardwareInfo or simple serial Number (for launchers versions) to encryptMD5 or RandomGenerate";
            macAddress = UtilsCore.getMacAddress(isNewAlgorithmUsed);
            Log.d("MAC", "MAC " + macAddress);
            String androidId = UtilsCore.getAndroidId(context);

            if (generateSerialNumber) {
                serialNumber = UtilsCore.generateQuasiSerialNumber();
                savedSerialNumberType = "generateQuasiSerialNumber";
            } else {
                Context applicationContext = context.getApplicationContext();
                if (applicationContext instanceof AppTordanor && ((AppTordanor) applicationContext).isLauncher()) {
                    serialNumber = UtilsCore.getSerialForLauncher();
                    savedSerialNumberType = "getQuasiSerialNumberForLauncher";
                } else {
                    serialNumber = UtilsCore.getQuasiSerialFromHardware(androidId, macAddress);
                    savedSerialNumberType = "getQuasiSerialNumberFromHardware";
                }
                // Falls back to a generated serial and sets generateSerialNumber, so the new
                // identity is saved at the end of this method.
                if (serialNumber == null) {
                    serialNumber = UtilsCore.generateQuasiSerialNumber();
                    savedSerialNumberType = "generateQuasiSerialNumber";
                    generateSerialNumber = true;
                }
            }
            // serialNumber is non-null on every path here, so its hashCode can seed a generated
            // MAC.
            if (macAddress == null) {
                savedType = GENERATED_MAC_ADDRESS_TYPE;
                macAddress = UtilsCore.generateMacAddress(serialNumber.hashCode());
            }
        }

        Log.d("MAC", "MAC " + macAddress);
        loginData.setSerialNumber(serialNumber);
        loginData.setMacAddress(macAddress);
        loginData.setMacAddressType(savedType);
        loginData.setSerialNumberType(savedSerialNumberType);
        loginData.setProviderId(providerIdentifier);
        loginData.setVersionSerialNumberType(serialNumberGenerateMethod);
        loginData.setAlgorithmUsed(isNewAlgorithmUsed);
        loginData.setModel(Build.MODEL);

        // Non-TV devices get an auth code computed from the upper-cased serial and MAC plus the
        // current time in milliseconds; TV boxes send an empty string.
        if (!UtilsCore.isDeviseTVBox(context)) {
            String authCode = AuthUtil.getAuthCode(serialNumber.toUpperCase(), macAddress.toUpperCase(), System.currentTimeMillis());
            loginData.setAuthCode(authCode);
        } else {
            loginData.setAuthCode("");
        }

        if (generateSerialNumber) {
            UtilsCore.saveLoginCredentials(context, loginData);
        }

        return loginData;
    }

    /**
     * Public entry point with no previous data and no forced regeneration; it can still save
     * credentials if the serial falls back to a generated one.
     */
    public static LoginData getLoginData(Context context) {
        return LogInUtil.getLoginData(context, null, false);
    }

    /**
     * When the user data carries a toa value, this requests the terms text and returns true, which
     * leaves the next screen to toaResponse.
     */
    private boolean termsOfAgreementCheckIfNeeded(UserData userData) {
        boolean isTermsOfAgreementCheck = false;

        if (userData.getToa() != null) {
            isTermsOfAgreementCheck = true;
            // Request the terms of agreement text
            RequestEngine.getInstance(appTordanor).getToAMessage(toaResponse);
        }

        return isTermsOfAgreementCheck;
    }

    /**
     * Saves the loginData that was actually sent, plus the returned user data, before notifying
     * the observer. The main screen follows only when no terms screen is pending and
     * moveToMainMenu is true.
     */
    private void loginSuccess(UserData responseDate) {
        Log.d("TAG", "Success from InitActivity");
        UtilsCore.saveLoginCredentials(context, loginData);
        UtilsCore.saveUserData(context, responseDate);
        if (loginObserver != null) {
            loginObserver.onLoginSuccess();
        }

        if (!termsOfAgreementCheckIfNeeded(responseDate) && moveToMainMenu) {
            // Start first main menu screen
            UtilsCore.moveToMainScreen(context, appTordanor);
        }
    }

    /**
     * Three cases: no response shows the login error; HTTP 401, or a LoginResponseData body with
     * EC10 or EC12, triggers a retry; anything else shows the login error.
     */
    private void loginFailure(Throwable error, Response response) {
        if (response == null) {
            ErrorHandler.showErrorWithLogin(appTordanor, context, error, null);
        } else if (response.code() == 401 ||
                (response.body() != null &&
                        ((response.body() instanceof LoginResponseData &&
                                ((((LoginResponseData) response.body()).getErrorCodeEnum() != null && LoginResponseData.ErrorCode.EC10 == ((LoginResponseData) response.body()).getErrorCodeEnum()) ||
                                        LoginResponseData.ErrorCode.EC12 == ((LoginResponseData) response.body()).getErrorCodeEnum())
                        )))) {
            // While the serial algorithm in use is not 0, it switches through
            // trySerialAlgorithm(false) and logs in again with device data only. At 0 the strategy
            // resends its entered data, or a relogin error appears if there is no strategy.
            int usedSerialAlgorithm = UtilsCore.getUsedSerialAlgorithm(context);

            if (usedSerialAlgorithm != 0) {
                UtilsCore.trySerialAlgorithm(context, false);
                logIn();
            } else {
                if (loginStrategy == null) {
                    ErrorHandler.showErrorWithRelogin(appTordanor, context, error, response, null, true);
                } else {
                    loginStrategy.sendRequest();
                }
            }
        } else {
            Log.d("TAG", "Error from InitActivity");
            ErrorHandler.showErrorWithLogin(appTordanor, context, error, response);
        }
    }

    /**
     * Opens the init activity with no extras, as used after an OK link-code or credential answer.
     */
    private void startInit(Context context) {
        Intent intent = new Intent(context, appTordanor.getInitActivityClass());
        context.startActivity(intent);
    }

    private void startUsrPswInitWithSerialNumberRegenerate(Context context,
                                                           @NonNull LoginData.LoginDataWithUsrPsw loginDataWithUsrPsw) {
        startInit(context, loginDataWithUsrPsw, true);
    }

    private void startCodeInitWithSerialNumberRegenerate(Context context,
                                                         @NonNull LoginData.LoginDataWithCode loginDataWithCode) {
        startInit(context, loginDataWithCode, true);
    }

    /**
     * Used after EC03 for link-code logins; passes the link code, provider identifier and
     * regenerate flag to the init activity.
     */
    private void startInit(Context context,
                           @NonNull LoginData.LoginDataWithCode loginDataWithCode,
                           boolean isSerialNumberGenerate) {
        Intent intent = new Intent(context, appTordanor.getInitActivityClass());
        intent.putExtra(KEY_ENTERED_AUTH_LINK_CODE, loginDataWithCode.getLinkCode());
        intent.putExtra(KEY_ENTERED_PROVIDER_IDENTIFIER, loginDataWithCode.getProviderId());
        intent.putExtra(KEY_IS_SERIAL_NUMBER_GENERATE, isSerialNumberGenerate);
        context.startActivity(intent);
    }

    /**
     * Used after EC03 for username/password logins; passes the user name, password, provider
     * identifier and regenerate flag as extras.
     */
    private void startInit(Context context,
                           @NonNull LoginData.LoginDataWithUsrPsw loginDataWithUsrPsw,
                           boolean isSerialNumberGenerate) {
        Intent intent = new Intent(context, appTordanor.getInitActivityClass());
        intent.putExtra(KEY_ENTERED_AUTH_USR, loginDataWithUsrPsw.getUserName());
        intent.putExtra(KEY_ENTERED_AUTH_PSW, loginDataWithUsrPsw.getPassword());
        intent.putExtra(KEY_ENTERED_PROVIDER_IDENTIFIER, loginDataWithUsrPsw.getProviderId());
        intent.putExtra(KEY_IS_SERIAL_NUMBER_GENERATE, isSerialNumberGenerate);
        context.startActivity(intent);
    }

    /**
     * sendRequest resends the entered data after an unauthorized device login, startInit reopens
     * the init activity after EC03, and getLoginData supplies the data for relogin errors.
     */
    private interface LoginStrategy {
        void sendRequest();

        void startInit();

        LoginData getLoginData();
    }

    /**
     * Built from loginData when it is created, which is just after loginSimple refreshed that
     * field; its request answers go to codeCallBack.
     */
    private class LoginStrategyCode implements LoginStrategy {

        private LoginData.LoginDataWithCode loginDataWithCode;

        LoginStrategyCode(String linkCode, String providerIdentifier) {
            loginDataWithCode = new LoginData.LoginDataWithCode(loginData);
            loginDataWithCode.setLinkCode(linkCode);
            loginDataWithCode.setProviderId(providerIdentifier);
        }

        @Override
        public void sendRequest() {
            boolean isDpad = UtilsCore.isDeviseTVBox(context);
            RequestEngine.getInstance(appTordanor).postLinkCode(isDpad, loginDataWithCode, codeCallBack);
        }

        @Override
        public void startInit() {
            startCodeInitWithSerialNumberRegenerate(context, loginDataWithCode);
        }

        @Override
        public LoginData getLoginData() {
            return loginDataWithCode;
        }
    }

    /**
     * Built from the refreshed loginData like LoginStrategyCode, but carries the user name and
     * password instead of a link code.
     */
    private class LoginStrategyUsrPsw implements LoginStrategy {

        private LoginData.LoginDataWithUsrPsw loginDataWithUsrPsw;

        LoginStrategyUsrPsw(String userName, String password, String providerIdentifier) {
            loginDataWithUsrPsw = new LoginData.LoginDataWithUsrPsw(loginData);
            loginDataWithUsrPsw.setUserName(userName);
            loginDataWithUsrPsw.setPassword(password);
            loginDataWithUsrPsw.setProviderId(providerIdentifier);
        }

        @Override
        public void sendRequest() {
            boolean isDpad = UtilsCore.isDeviseTVBox(context);
            RequestEngine.getInstance(appTordanor).postUsrPsw(isDpad, loginDataWithUsrPsw, codeCallBack);
        }

        @Override
        public void startInit() {
            startUsrPswInitWithSerialNumberRegenerate(context, loginDataWithUsrPsw);
        }

        @Override
        public LoginData getLoginData() {
            return loginDataWithUsrPsw;
        }
    }

    /**
     * Wraps the security-code data prepared in logInWithSecurityCod so that codeCallBack can pass
     * it to relogin errors.
     */
    private class LoginStrategySecurityCode implements LoginStrategy {

        private LoginData.LoginDataWithSecurityCode loginDataWithSecurityCode;

        LoginStrategySecurityCode(LoginData.LoginDataWithSecurityCode loginDataWithSecurityCode) {
            this.loginDataWithSecurityCode = loginDataWithSecurityCode;
        }

        @Override
        public void sendRequest() {

        }

        @Override
        public void startInit() {

        }

        @Override
        public LoginData getLoginData() {
            return loginDataWithSecurityCode;
        }
    }
}
