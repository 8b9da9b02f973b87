/*
 * Turns a failed network call into a launch of the app's error screen, or sometimes into a retried
 * login or a server redirect. showErrorWithRelogin is the dispatcher. A Response that arrived with
 * an HTTP success status is mapped by the server error code inside its LoginResponseData body. An
 * HTTP failure status is mapped by status code. A bare Throwable gets a generic message. Most
 * branches end in showErrorActivity, which packs the message, failed credentials, code and
 * optional lock period into Intent extras and starts the activity class supplied by AppTordanor.
 * The class keeps no state of its own.
 */
package com.tordanor.android.core.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.R;
import com.tordanor.android.core.data.Announcement;
import com.tordanor.android.core.data.AnnouncementList;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.data.LoginResponseData;
import com.tordanor.android.core.data.PayLoadType;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.network.TordanorServerException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ErrorHandler {

    /**
     * Keys for the extras that showErrorActivity puts on the error Intent. Only the key matching
     * the LoginData subtype is set, so at most one credential group is present.
     */
    public static final String INTENT_PARAM_WRONG_CODE = "INTENT_PARAM_WRONG_CODE";
    public static final String INTENT_PARAM_WRONG_USR = "INTENT_PARAM_WRONG_USR";
    public static final String INTENT_PARAM_WRONG_PSW = "INTENT_PARAM_WRONG_PSW";
    public static final String INTENT_PARAM_SECURITY_CODE = "INTENT_PARAM_SECURITY_CODE";
    public static final String INTENT_PARAM_ERROR_MESSAGE = "error_message";
    public static final String INTENT_PARAM_RESPONSE_CODE = "wrong_response_code";
    /**
     * Private key, so code that reads the lock period must repeat the same literal. The value
     * stored under it is a count of seconds taken from the EC55 payload.
     */
    private static final String INTENT_PARAM_TIME_STOP_PERIOD = "TIME_STOP_PERIOD";

    /**
     * Passes -1 as the period, which showErrorActivity treats as absent, so no lock-period extra
     * is added.
     */
    private static void showErrorActivity(AppTordanor appTordanor, Context context, String errorMessage, @Nullable LoginData loginData, String responseCode) {
        showErrorActivity(appTordanor, context, errorMessage, loginData, responseCode, -1);
    }

    private static void showErrorActivity(AppTordanor appTordanor, Context context, String errorMessage, @Nullable LoginData loginData, String responseCode, long timePeriod) {
        Intent intentError = new Intent(context, appTordanor.getErrorActivityClass());
        // With no network, the server-derived message, credentials and code are all discarded, so
        // the screen shows only the colored no-connection text whatever the caller passed.
        if (!UtilsCore.isNetworkAvailable(context)) {
            errorMessage = UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_no_network_connection),
                    appTordanor.getErrorTextColor());
            loginData = null;
            responseCode = null;
        }

        // A null message adds no extra; an empty string is still added.
        if (errorMessage != null) intentError.putExtra(INTENT_PARAM_ERROR_MESSAGE, errorMessage);
        if (loginData != null) {
            // Subtypes other than these three add no credential extras, so the login data is
            // dropped silently.
            if (loginData instanceof LoginData.LoginDataWithCode) {
                intentError.putExtra(INTENT_PARAM_WRONG_CODE, ((LoginData.LoginDataWithCode) loginData).getLinkCode());
            } else if (loginData instanceof LoginData.LoginDataWithUsrPsw) {
                intentError.putExtra(INTENT_PARAM_WRONG_USR, ((LoginData.LoginDataWithUsrPsw) loginData).getUserName());
                intentError.putExtra(INTENT_PARAM_WRONG_PSW, ((LoginData.LoginDataWithUsrPsw) loginData).getPassword());
            } else if (loginData instanceof LoginData.LoginDataWithSecurityCode) {
                intentError.putExtra(INTENT_PARAM_SECURITY_CODE, ((LoginData.LoginDataWithSecurityCode) loginData).getSecurityCode());
            }
        }
        if (responseCode != null) {
            intentError.putExtra(INTENT_PARAM_RESPONSE_CODE, responseCode);
        }
        // Zero is still sent, so a zero lock period differs from a missing one (-1).
        if (timePeriod >= 0) intentError.putExtra(INTENT_PARAM_TIME_STOP_PERIOD, timePeriod);
        // NEW_TASK lets this start from a non-Activity context. Together with CLEAR_TASK it also
        // removes the existing activities of the task, so back navigation cannot return to the
        // failed screen.
        intentError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intentError);
    }

    /**
     * True only when the response status equals the status value of the ERROR constant; data
     * itself must be non-null.
     */
    public static <T extends LoginResponseData> boolean internalErrorCheck(T data) {
        return LoginResponseData.ResponseStatus.ERROR.getStatusValue().equals(data.getStatus());
    }

    public static void showSimpleError(AppTordanor appTordanor, Context context) {
        // Unlike the other paths, the generic text here is passed without formHtmlColoredString
        // wrapping.
        showErrorActivity(appTordanor, context, context.getString(R.string.error_text_error), null, null);
    }

    /**
     * The caller supplies a ready message, usually already HTML-colored; no credentials or
     * response code are attached.
     */
    static void showSimpleError(AppTordanor appTordanor, Context context, String errorMessage) {
        showErrorActivity(appTordanor, context, errorMessage, null, null);
    }

    /**
     * Public entry that carries no login data and has isRelogin false, so a 401 or 403 response
     * starts a fresh login instead of showing an error.
     */
    public static void showNetworkError(AppTordanor appTordanor, Context context, @Nullable Throwable retrofitError, @Nullable Response errorResponse) {
        showErrorWithLogin(appTordanor, context, retrofitError, errorResponse);
    }

    static void showErrorWithLogin(AppTordanor appTordanor, Context context, @Nullable Throwable retrofitError, @Nullable Response errorResponse) {
        showErrorWithRelogin(appTordanor, context, retrofitError, errorResponse, null, false);
    }

    private static void showSimpleNetworkErrorWithoutRelogin(AppTordanor appTordanor, Context context, String errorMes, Response response) {
        // The response must be non-null, since its status code becomes the response-code extra as
        // a string, for example "503".
        showErrorActivity(appTordanor, context, errorMes, null, String.valueOf(response.code()));
    }

    public static void showNoPidError(AppTordanor appTordanor, Context context) {
        // Sends the ERROR_NO_PID code as the response-code extra so the error screen can tell this
        // case apart.
        showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_no_pid), appTordanor.getErrorTextColor()),
                null, LoginResponseData.ErrorCode.ERROR_NO_PID.getCode());
    }

    static void showErrorWithRelogin(AppTordanor appTordanor, Context context, @Nullable Throwable retrofitError, @Nullable Response errorResponse, LoginData loginData, boolean isRelogin) {
        Log.d("LogInUtil", " handle Error before GuestActivity");
        // A Response wins over a Throwable when both are given. When both are null, nothing is
        // shown. isSuccessful covers codes 200 to 299, where the server answered but may still
        // report an error code in the body.
        if (errorResponse != null) {
            if (errorResponse.isSuccessful()) {
                handleSuccessfulResponses(appTordanor, context, errorResponse, loginData);
            } else {
                handleUnsuccessfulResponses(appTordanor, context, errorResponse, loginData, isRelogin);
            }
        } else if (retrofitError != null) {
            showThrowableError(appTordanor, context, retrofitError);
        }
    }

    private static void handleUnsuccessfulResponses(AppTordanor appTordanor, Context context, @NonNull Response errorResponse, LoginData loginData, boolean isItRelogin) {
        StringBuilder somethingWrongErrorMessage;
        // The body is closed without being read, which releases the connection. Messages below
        // therefore use only the status code and reason phrase.
        ResponseBody errorBody = errorResponse.errorBody();
        if (errorBody != null) {
            errorBody.close();
        }
        int responseCode = errorResponse.code();
        String responseErrorCode = Integer.toString(responseCode);
        // Runs before the switch, so the server switch can happen even on branches that then show
        // an error screen.
        resetServerUrlToSEPAIfNeeded(appTordanor, isItRelogin, responseErrorCode);
        switch (responseCode) {
            case 401:
            case 403:
                // On a relogin attempt a second auth failure shows the EC10 text with the failed
                // credentials; otherwise a new login is started and no error screen appears here.
                if (isItRelogin) {
                    showErrorActivity(appTordanor, context,
                            UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec10), appTordanor.getErrorTextColor()),
                            loginData, String.valueOf(responseCode));
                } else {
                    new LogInUtil(appTordanor, context).logIn(true);
                }
                break;
            case 404:
                // The message is the colored generic text, a newline, the code, then the reason
                // phrase with no separator. For 404 "Not Found" it ends "\n404Not Found\n 404
                // Error".
                somethingWrongErrorMessage = buildSomethingWentWrongErrorMessage(context, appTordanor, errorResponse);
                somethingWrongErrorMessage.append(errorResponse.message()).append("\n 404 Error");
                showSimpleError(appTordanor, context, UtilsCore.formHtmlColoredString(somethingWrongErrorMessage.toString(), appTordanor.getErrorTextColor()));
                break;
            case 500:
                somethingWrongErrorMessage = buildSomethingWentWrongErrorMessage(context, appTordanor, errorResponse);
                somethingWrongErrorMessage.append(errorResponse.message()).append("\n 500 Error");
                showSimpleError(appTordanor, context, UtilsCore.formHtmlColoredString(somethingWrongErrorMessage.toString(), appTordanor.getErrorTextColor()));

                break;
            case 502:
                // 502 alone uses the try-again wording; the tail is built the same way as 404 and
                // 500.
                somethingWrongErrorMessage = buildSomethingWentWrongTryAgainErrorMessage(context, appTordanor, errorResponse);
                somethingWrongErrorMessage.append(errorResponse.message()).append("\n 502 Error");
                showSimpleError(appTordanor, context, UtilsCore.formHtmlColoredString(somethingWrongErrorMessage.toString(), appTordanor.getErrorTextColor()));
                break;
            case 503:
                // An empty, non-null message is still put as an extra, with "503" as the response
                // code.
                showSimpleNetworkErrorWithoutRelogin(appTordanor, context, "", errorResponse);
                break;
            default:
                // Other codes get the generic text, code and reason phrase but no trailing "Error"
                // suffix.
                somethingWrongErrorMessage = buildSomethingWentWrongErrorMessage(context, appTordanor, errorResponse);
                somethingWrongErrorMessage.append(errorResponse.message());
                showSimpleError(appTordanor, context, UtilsCore.formHtmlColoredString(somethingWrongErrorMessage.toString(), appTordanor.getErrorTextColor()));
                break;
        }
    }

    private static void resetServerUrlToSEPAIfNeeded(AppTordanor appTordanor, boolean isItRelogin, String responseErrorCode) {
        // Acts only when isNoraGo holds, the credentials-field check on the code passes, and the
        // code is not RESULT_CODE_401 unless this is a relogin. Callers from the
        // successful-response path pass true, so the 401 exclusion never applies there. The app's
        // current server URL, with one trailing slash removed, is handed to
        // RequestEngine.redirect.
        if (appTordanor.isNoraGo() && (!LogInUtil.RESULT_CODE_401.equals(responseErrorCode) || isItRelogin) && LogInUtil.isItNeededShowUserLoginCredentialsFieldsCheck(responseErrorCode)) {
            String newSeverLink = appTordanor.getServerUrl();
            if (newSeverLink.endsWith("/"))
                newSeverLink = newSeverLink.substring(0, newSeverLink.length() - 1);
            Log.d("LogInUtil", "new irl = " + newSeverLink);
            RequestEngine.getInstance(appTordanor).redirect(appTordanor, newSeverLink);
        }
    }

    /**
     * Returns a builder rather than a string so callers can append the reason phrase and suffix.
     * It already holds the colored try-again text, a newline and the status code.
     */
    private static StringBuilder buildSomethingWentWrongTryAgainErrorMessage(Context context, AppTordanor appTordanor, Response errorResponse) {
        StringBuilder stBuilder = new StringBuilder(UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_error_try_again_or_call),
                appTordanor.getErrorTextColor()));
        stBuilder.append("\n").append(errorResponse.code());
        return stBuilder;
    }

    /**
     * Same layout as the try-again variant but starts from the generic error text.
     */
    private static StringBuilder buildSomethingWentWrongErrorMessage(Context context, AppTordanor appTordanor, Response errorResponse) {
        StringBuilder stBuilder = new StringBuilder(UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_error),
                appTordanor.getErrorTextColor()));
        stBuilder.append("\n").append(errorResponse.code());
        return stBuilder;
    }

    private static void handleSuccessfulResponses(AppTordanor appTordanor, Context context, @NonNull Response errorResponse, LoginData loginData) {
        Log.d("LogInUtil", "GuestActivity handleSuccessfulResponses");
        // Only bodies of type LoginResponseData carry an error code; any other body, including
        // null, falls to showUnknownError without credentials.
        if (errorResponse.body() instanceof LoginResponseData) {
            LoginResponseData echoResponse = (LoginResponseData) errorResponse.body();
            LoginResponseData.ErrorCode errorCode = echoResponse.getErrorCodeEnum();
            // The server error code, not the HTTP status, is checked here, and the call always
            // counts as a relogin.
            resetServerUrlToSEPAIfNeeded(appTordanor, true, errorCode.getCode());
            StringBuilder builder = new StringBuilder();
            long stopTimePeriod;
            switch (errorCode) {
                case EC04:
                    showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec04), appTordanor.getErrorTextColor()),
                            loginData, errorCode.getCode());
                    break;
                case EC05:
                    showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec05), appTordanor.getErrorTextColor()),
                            loginData, errorCode.getCode());
                    break;
                case EC06:
                    showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec06), appTordanor.getErrorTextColor()),
                            loginData, errorCode.getCode());
                    break;
                case EC07:
                    showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec07), appTordanor.getErrorTextColor()),
                            loginData, errorCode.getCode());
                    break;

                case EC50:
                    showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec50), appTordanor.getErrorTextColor()),
                            loginData, errorCode.getCode());
                    break;
                case EC55:
                    long hours = 0;
                    long minutes = 0;
                    long seconds = 0;

                    // Splits the remaining lock seconds into hours, minutes and seconds. For 3725
                    // s: hours 1, minutes 62-60=2, seconds 3725-3600-120=5, giving the hours
                    // format. For 125 s: 0 h, 2 m, 5 s, giving the minutes format.
                    PayLoadType payloadType = echoResponse.getPayload();
                    stopTimePeriod = -1;
                    if (payloadType != null) {
                        stopTimePeriod = payloadType.getRemainsLockSeconds();
                        hours = TimeUnit.SECONDS.toHours(stopTimePeriod);
                        minutes = TimeUnit.SECONDS.toMinutes(stopTimePeriod) - TimeUnit.HOURS.toMinutes(hours);
                        seconds = stopTimePeriod - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
                    }
                    String tempStr;
                    if (hours > 0) {
                        tempStr = String.format(context.getString(R.string.error_text_ec55_with_hours), hours, minutes, seconds);
                    } else if (minutes > 0) {
                        tempStr = String.format(context.getString(R.string.error_text_ec55_with_minutes), minutes, seconds);
                    } else if (stopTimePeriod >= 0) {
                        tempStr = String.format(context.getString(R.string.error_text_ec55), seconds);
                    } else {
                        tempStr = context.getString(R.string.error_text_ec55_default);
                    }

                    showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(tempStr, appTordanor.getErrorTextColor()),
                            loginData, errorCode.getCode(), stopTimePeriod);
                    break;
                case EC10:
                    showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec10), appTordanor.getErrorTextColor()),
                            loginData, errorCode.getCode());
                    break;

                case EC11:
                    Log.d("LogInUtil", "EC11 Device is disabled.");
                    // Only the first announcement is used. Its subject is substituted with the
                    // tokens and colored. Its message is substituted but left uncolored. Each part
                    // is followed by a newline.
                    AnnouncementList announcementList = echoResponse.getPayload() != null ? echoResponse.getPayload().getAnnouncementList() : null;
                    if (announcementList != null) {
                        Map<String, String> tokens = announcementList.getTokens();
                        List<Announcement> listAnnouns = announcementList.getAnnouncements();

                        if (listAnnouns != null && !listAnnouns.isEmpty()) {
                            Announcement announcement = listAnnouns.get(0);
                            if (announcement != null) {
                                String subject = announcement.getSubject();
                                String message = announcement.getMessage();
                                if (subject != null) {
                                    subject = UtilsCore.formAnnouncementMessageHtmlString(subject, tokens);
                                    subject = UtilsCore.formHtmlColoredString(subject, appTordanor.getErrorTextColor());
                                    builder.append(subject).append("\n");
                                }
                                if (message != null) {
                                    message = UtilsCore.formAnnouncementMessageHtmlString(message, tokens);
                                    builder.append(message).append("\n");
                                }
                            }
                        }
                    }
                    // When there is no payload, no announcements, or both fields are null, the
                    // EC12 text is used instead.
                    if (builder.length() == 0) {
                        builder.append(UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec12), appTordanor.getErrorTextColor())).append("\n");
                    }
                    showErrorActivity(appTordanor, context, builder.toString(), loginData, errorCode.getCode());
                    break;
                case EC12:
                    Log.d("LogInUtil", "EC12 Device hasn't Subscriber assigned");
                    // The trailing newline matches the EC11 fallback layout.
                    showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec12), appTordanor.getErrorTextColor()) + "\n", loginData, errorCode.getCode());
                    break;
                case EC13: {
                    // The redirect URL comes from the nested payload; a null or empty URL falls to
                    // the generic error.
                    String newSeverLlink = echoResponse.getPayload() != null && echoResponse.getPayload().getRedirectPayload() != null
                            ? echoResponse.getPayload().getRedirectPayload().getRedirectUrl() : null;
                    if (newSeverLlink != null && !newSeverLlink.isEmpty()) {
                        if (newSeverLlink.endsWith("/"))
                            newSeverLlink = newSeverLlink.substring(0, newSeverLlink.length() - 1);
                        Log.d("LogInUtil", "new irl = " + newSeverLlink);

                        // Login is retried with loginEc13 only when redirect reports success; no
                        // error screen is shown on this branch.
                        boolean worksFine = RequestEngine.getInstance(appTordanor).redirect(appTordanor, newSeverLlink);
                        if (worksFine) {
                            LogInUtil logInUtil = new LogInUtil(appTordanor, context);
                            logInUtil.loginEc13();
                        }

                    } else {
                        // The HTTP code and server error code are appended directly after the
                        // colored text with no separator.
                        showSimpleError(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_error), appTordanor.getErrorTextColor())
                                + errorResponse.code() + echoResponse.getErrorCode());
                    }
                }
                break;
                case EC14: {
                    // EC14 shows the generic text with the server error code but, unlike most
                    // codes, without credentials or a response-code extra.
                    showSimpleError(appTordanor, context,
                            UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_error), appTordanor.getErrorTextColor())
                            + echoResponse.getErrorCode());

                }
                break;
                case EC15: {
                    showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec15), appTordanor.getErrorTextColor()),
                            loginData, errorCode.getCode());
                }
                break;

                case EC21:
                    showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec21), appTordanor.getErrorTextColor()),
                            loginData, errorCode.getCode());
                    break;
                case EC300:
                    showErrorActivity(appTordanor, context, UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_ec300), appTordanor.getErrorTextColor()),
                            loginData, errorCode.getCode());
                    break;
                default:
                    showUnknownError(appTordanor, context, errorResponse, echoResponse);
                    break;
            }
        } else {
            showUnknownError(appTordanor, context, errorResponse, null);
        }
    }


    /**
     * Builds the colored generic text, a newline, the status code and the reason phrase. The
     * server error code is added on a new line only when a body was parsed.
     */
    private static void showUnknownError(AppTordanor appTordanor, Context context, @NonNull Response errorResponse, LoginResponseData echoResponse) {
        StringBuilder errorBuilder = new StringBuilder();
        errorBuilder.append(UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_error), appTordanor.getErrorTextColor()))
                .append("\n")
                .append(errorResponse.code())
                .append(errorResponse.message());
        if (echoResponse != null) {
            errorBuilder.append("\n").append(echoResponse.getErrorCode());
        }
        showSimpleError(appTordanor, context, errorBuilder.toString());

    }

    public static void showThrowableError(AppTordanor appTordanor, Context context, Throwable throwable) {
        StringBuilder errorBuilder = new StringBuilder();
        // Every throwable is reported to Crashlytics and printed before the message is built.
        Crashlytics.logException(throwable);
        throwable.printStackTrace();
        errorBuilder.append(UtilsCore.formHtmlColoredString(context.getString(R.string.error_text_error), appTordanor.getErrorTextColor()));

        // For server exceptions the HTTP code of the wrapped response is appended straight after
        // the colored text.
        if (throwable instanceof TordanorServerException) {
            TordanorServerException tordanorServerException = (TordanorServerException) throwable;
            errorBuilder.append(tordanorServerException.errorResponse.code());
        }

        // Every throwable that is not an SSL handshake failure, server exceptions included, ends
        // with the literal "Runtime Exception".
        if (throwable instanceof SSLHandshakeException) {
            errorBuilder.append(context.getString(R.string.error_ssl_handshake));
        } else {
            errorBuilder.append("Runtime Exception");
        }
        showSimpleError(appTordanor, context, errorBuilder.toString());
    }

    /**
     * Compares the given string with the EC11 code string; the EC11 branch above handles
     * announcements for a disabled device.
     */
    public static boolean isSubscriptionExpired(String errorCode) {
        return LoginResponseData.ErrorCode.EC11.getCode().equals(errorCode);
    }
}
