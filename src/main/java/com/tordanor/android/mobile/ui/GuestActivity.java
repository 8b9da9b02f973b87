/*
 * Builds a guest screen from the error details in the launching intent: the HTML message, the
 * response code and any rejected link code, username, password or security code. The response code
 * decides which panels are visible. A GuestDialog inside an AlertDialog takes a link code or a
 * username and password, while an inline field takes a security code. Every submission goes
 * through a new LogInUtil. A CheckConnectionAsyncTask started in onCreate reports back through
 * onConnectionResult. If the dialog is open when state is saved, its inputs are stored and it is
 * dismissed, and onCreate reopens it from those values.
 */
package com.tordanor.android.mobile.ui;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.data.LoginResponseData;
import com.tordanor.android.core.network.CheckConnectionAsyncTask;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.qatools.QAClickCounter;
import com.tordanor.android.core.ui.common.AppPainter;
import com.tordanor.android.core.utils.ErrorHandler;
import com.tordanor.android.core.utils.LogInUtil;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.mobile.R;
import com.tordanor.android.mobile.qatools.MobQAShowData;

public class GuestActivity extends FundActivity implements CheckConnectionAsyncTask.ConnectionResult  {

    public static final String TAG_LOGIN = "LOGIN";
    public static final int PERMISSION_RESULT = 200;
    public static final String SAVE_INSTANCE_STATE_CODE = "saved_linkcode";
    public static final String SAVE_INSTANCE_STATE_PSW = "saved_password";
    public static final String SAVE_INSTANCE_STATE_USR = "saved_username";
    /**
     * Created with this activity as its ConnectionResult and executed once in onCreate; each
     * activity instance gets its own task.
     */
    private CheckConnectionAsyncTask asyncTaskForCheckServerConnection = new CheckConnectionAsyncTask(this);

    /**
     * Rejected values used to prefill the dialog. They come from intent extras, and saved state
     * overrides them on recreation.
     */
    @Nullable
    private String wrongUsr;
    @Nullable
    private String wrongPsw;
    @Nullable
    private String wrongCode;
    /**
     * Response code that selects the 401, 503, credential-button and security-code panels and is
     * appended to the error text.
     */
    @Nullable
    private String ecCode;
    @Nullable
    private String message;

    /**
     * Built once in onCreate around guestDialog and reused for every showing, so the same
     * GuestDialog views stay attached.
     */
    private AlertDialog alertDialog;
    private GuestDialog guestDialog;
    private View tvNoServerConnection;
    private QAClickCounter qaClickCounter;

    private EditText securityCodeView;

    /**
     * Each tap on the logo is passed to the counter created at the end of onCreate.
     */
    OnClickListener onQAIconClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            qaClickCounter.addCount(((AppTordanor) getApplication()), GuestActivity.this);
        }
    };

    /**
     * Consumes only the IME send action, submitting the link-code form; other actions return false
     * so default handling runs.
     */
    TextView.OnEditorActionListener onEditorSubmitCode = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendCode(true);
                return true;
            }
            return false;
        }
    };

    /**
     * The same as onEditorSubmitCode, but it submits the username and password form.
     */
    TextView.OnEditorActionListener onEditorSubmitPsw = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendCode(false);
                return true;
            }
            return false;
        }
    };

    OnClickListener onPincodeSubmit = new OnClickListener() {
        @Override
        public void onClick(View v) {
            sendCode(true);
        }
    };
    OnClickListener onUsrPswSubmit = new OnClickListener() {
        @Override
        public void onClick(View v) {
            sendCode(false);
        }
    };
    /**
     * Sends whatever the security code field holds, through a new LogInUtil on each tap.
     */
    OnClickListener onSecurityCodeSubmit = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new LogInUtil((AppTordanor) getApplication(), GuestActivity.this).
                    logInWithSecurityCod(securityCodeView.getText().toString());
        }
    };

    TextView.OnEditorActionListener onEditorSubmitSecurityCode = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                new LogInUtil((AppTordanor) getApplication(), GuestActivity.this).
                        logInWithSecurityCod(securityCodeView.getText().toString());
                return true;
            }
            return false;
        }
    };

    /**
     * Closes the dialog without sending anything; the entered text stays in the GuestDialog
     * fields.
     */
    OnClickListener onCloseDialogClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        }
    };
    OnClickListener onPinCodeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showInputDialog(true, false);
        }
    };
    OnClickListener onUsrPswClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showInputDialog(false, false);
        }
    };

    /**
     * Runs in this order: read the extras, override them from saved state, inflate the layout,
     * show panels, then start the connection check. The dialog must exist before
     * showWrongTypedDialog uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isRestoredFromSavedInstanceState = false;

        message = getIntent().getStringExtra("error_message");
        wrongCode = getIntent().getStringExtra("INTENT_PARAM_WRONG_CODE");
        wrongUsr = getIntent().getStringExtra("INTENT_PARAM_WRONG_USR");
        wrongPsw = getIntent().getStringExtra("INTENT_PARAM_WRONG_PSW");
        ecCode = getIntent().getStringExtra("wrong_response_code");
        String wrongSecurityCod = getIntent().getStringExtra("INTENT_PARAM_SECURITY_CODE");

        // Saved link code takes priority. If it is present, username and password are cleared, so
        // the link-code dialog reopens. Otherwise, saved username or password clear the link code.
        // Any saved value marks the dialog as restored, so it reopens without its warning.
        if (savedInstanceState != null) {
            String savedCode = savedInstanceState.getString(SAVE_INSTANCE_STATE_CODE);
            if (savedCode != null) {
                wrongCode = savedCode;
                wrongPsw = null;
                wrongUsr = null;
                isRestoredFromSavedInstanceState = true;
            } else {
                String savedUsr = savedInstanceState.getString(SAVE_INSTANCE_STATE_USR);
                String savedPsw = savedInstanceState.getString(SAVE_INSTANCE_STATE_PSW);
                if (savedPsw != null) {
                    wrongPsw = savedPsw;
                    wrongCode = null;
                    isRestoredFromSavedInstanceState = true;
                }
                if (savedUsr != null) {
                    wrongUsr = savedUsr;
                    wrongCode = null;
                    isRestoredFromSavedInstanceState = true;
                }
            }
        }

        setContentView(R.layout.activity_guest);

        ImageView imageView = (ImageView) findViewById(R.id.guest_icon);
        imageView.setOnClickListener(onQAIconClickListener);
        AppPainter.refreshInitLogo(this, imageView, R.drawable.ic_appicon_color);

        // Shown only for LogInUtil.RESULT_CODE_401 or the EC10 code; any other or missing code
        // hides it.
        View additionalLayoutFor401 = findViewById(R.id.guest_additional);
        if (ecCode != null && (ecCode.equals(LogInUtil.RESULT_CODE_401) || ecCode.equals(LoginResponseData.ErrorCode.EC10.getCode()))) {
            additionalLayoutFor401.setVisibility(View.VISIBLE);
        } else {
            additionalLayoutFor401.setVisibility(View.GONE);
        }

        View layout503 = findViewById(R.id.guest_503);
        View layoutDefault = findViewById(R.id.guest_default_error);

        securityCodeView = (EditText) findViewById(R.id.mobile_guest_security_code_edit_field);
        securityCodeView.setOnEditorActionListener(onEditorSubmitSecurityCode);
        View securityCodeContainer = findViewById(R.id.mob_guest_security_code_container);
        View securityWrongCodeMessage = findViewById(R.id.mob_guest_bad_credentials_warning_container);
        // The warning inside the security-code panel always reads the wrong-security-code message.
        TextView wrongSecurityText = (TextView) securityWrongCodeMessage.findViewById(R.id.guest_warning_part_text);
        wrongSecurityText.setText(getString(R.string.mob_guest_wrong_security_code_please_try_again));
        View submitBtnContainer = findViewById(R.id.guest_submit_btn_container);
        View submitBtn = findViewById(R.id.guest_submit_btn);
        submitBtn.setOnClickListener(onSecurityCodeSubmit);

        View buttonsLayout = findViewById(R.id.guest_buttons);
        final View showPinCode = findViewById(R.id.guest_pincode_button);
        View showUsrPsw = findViewById(R.id.guest_usrpsw_button);
        View showPinCodeLabel = findViewById(R.id.guest_pincode_label);
        View showUsrPswLabel = findViewById(R.id.guest_usrpsw_label);

        showPinCode.setOnClickListener(onPinCodeClickListener);
        showPinCodeLabel.setOnClickListener(onPinCodeClickListener);
        showUsrPsw.setOnClickListener(onUsrPswClickListener);
        showUsrPswLabel.setOnClickListener(onUsrPswClickListener);

        // The dialog must be built before showWrongTypedDialog below, because showInputDialog
        // writes into its fields.
        guestDialog = new GuestDialog(this);
        createAlertDialog(guestDialog);

        // When ErrorHandler.isSubscriptionExpired(ecCode) is true, the flag is false, so a
        // reopened dialog shows its warning even after recreation.
        showWrongTypedDialog(!ErrorHandler.isSubscriptionExpired(ecCode) && isRestoredFromSavedInstanceState);
        showMacAndSerial();
        showErrorText();
        show503Error(layout503, layoutDefault);

        tvNoServerConnection = findViewById(R.id.guest_no_network_connection);
        tvNoServerConnection.setVisibility(View.GONE);

        // The login-choice buttons appear only when there was no security-code error and LogInUtil
        // accepts ecCode. They take focus so key navigation starts on them.
        if (wrongSecurityCod == null && ecCode != null && LogInUtil.isItNeededShowUserLoginCredentialsFieldsCheck(ecCode)) {
            buttonsLayout.setVisibility(View.VISIBLE);
            buttonsLayout.requestFocus();
        } else {
            buttonsLayout.setVisibility(View.GONE);
        }

        // The security-code panel appears for a rejected security code or for the EC15 code. Its
        // warning appears only in the first case.
        if (wrongSecurityCod != null ||
                (ecCode != null && ecCode.equals(LoginResponseData.ErrorCode.EC15.getCode()))) {
            securityCodeContainer.setVisibility(View.VISIBLE);
            submitBtnContainer.setVisibility(View.VISIBLE);
            if (wrongSecurityCod != null) {
                // The rejected code is prefilled only on a fresh start, so a recreated activity
                // does not overwrite the field's current text.
                if (savedInstanceState == null) {
                    securityCodeView.setText(wrongSecurityCod);
                }
                securityWrongCodeMessage.setVisibility(View.VISIBLE);
            } else {
                securityWrongCodeMessage.setVisibility(View.GONE);
            }
        } else {
            securityCodeContainer.setVisibility(View.GONE);
            submitBtnContainer.setVisibility(View.GONE);
        }

        // Checks the RequestEngine's current HTTP URL in the background; the result arrives in
        // onConnectionResult.
        asyncTaskForCheckServerConnection.execute(RequestEngine.getInstance(((AppTordanor) getApplication())).getHttpUrl());

        // The refresh button is optional in the layout. Tapping it restarts initialisation through
        // InitMobileActivity.
        View tryAgainBtn = findViewById(R.id.guest_refresh_btn);
        if (tryAgainBtn != null) {
            tryAgainBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    InitMobileActivity.startInit(GuestActivity.this);
                }
            });
        }

        qaClickCounter = new QAClickCounter(new MobQAShowData());
    }

    /**
     * Exactly one of the two layouts is visible. For example, ecCode equal to
     * LogInUtil.RESULT_CODE_503 shows layout503 and hides layoutDefault, while a null code shows
     * the default layout.
     */
    public void show503Error(View layout503, View layoutDefault) {
        if (ecCode != null && ecCode.equals(LogInUtil.RESULT_CODE_503)) {
            layout503.setVisibility(View.VISIBLE);
            layoutDefault.setVisibility(View.GONE);
        } else {
            layout503.setVisibility(View.GONE);
            layoutDefault.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the dialog in alertDialog as well as returning it, so callers may ignore the return
     * value.
     */
    private AlertDialog createAlertDialog(GuestDialog guestDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(guestDialog);
        alertDialog = builder.create();
        return alertDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption allowed stops a check that is still running when the screen
        // goes away.
        asyncTaskForCheckServerConnection.cancel(true);
        asyncTaskForCheckServerConnection = null;
    }

    /**
     * Enter or D-pad centre anywhere on the screen restarts initialisation and consumes the key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            InitMobileActivity.startInit(this);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling and tells the RequestEngine to return to its base
        // URL.
        RequestEngine.getInstance((AppTordanor) getApplication()).returnBaseUrl((AppTordanor) getApplication());
    }

    /**
     * A null MAC, serial or provider identifier is replaced by a placeholder string before being
     * formatted into its labelled resource string. The version view is optional, but the other
     * three views are assumed to exist.
     */
    private void showMacAndSerial() {
        TextView textMac = (TextView) findViewById(R.id.guest_mac);
        TextView textSerial = (TextView) findViewById(R.id.guest_serial);
        TextView textPid = (TextView) findViewById(R.id.guest_pid);
        TextView textVersion = (TextView) findViewById(R.id.guest_app_version);
        if (textVersion != null) {
            String ver = getString(R.string.error_version, ((AppTordanor) getApplication()).getApplicationVersion());
            textVersion.setText(ver);
        }
        LoginData loginData = LogInUtil.getLoginData(getApplicationContext());
        String macAddress = loginData.getMacAddress();
        String serialNumber = loginData.getSerialNumber();
        String providerId = UtilsCore.getPrefsProviderIdentifier(getApplicationContext());
        if (macAddress == null) {
            macAddress = getString(R.string.error_null_mac_or_serial);
        }
        if (serialNumber == null) {
            serialNumber = getString(R.string.error_null_mac_or_serial);
        }
        if (providerId == null) {
            providerId = getString(com.tordanor.android.core.R.string.error_null_mac_or_serial);
        }

        macAddress = getString(R.string.error_mac, macAddress);
        serialNumber = getString(R.string.error_serial, serialNumber);
        providerId = getString(R.string.error_pid, providerId);

        textMac.setText(macAddress);
        textSerial.setText(serialNumber);
        textPid.setText(providerId);
    }

    /**
     * Converts each newline-separated line of the message from HTML and appends it. A single
     * newline follows the whole message, and then ecCode or nothing. For example, message "Login
     * failed" with ecCode "401" renders "Login failed" on one line and "401" on the next.
     */
    private void showErrorText() {
        TextView textError = (TextView) findViewById(R.id.guest_error_text);
        if (textError != null) {
            SpannableStringBuilder htmlMessage = new SpannableStringBuilder();
            if (message != null) {
                String[] messages = message.split("\n");
                for (String message : messages) {
                    Spanned spanned;
                    // The overload that takes flags exists only from API 24, so older devices use
                    // the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        spanned = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        spanned = Html.fromHtml(message);
                    }
                    htmlMessage.append(spanned);
                }
                htmlMessage.append("\n");
            }
            htmlMessage.append(ecCode != null ? ecCode : "");
            textError.setText(htmlMessage);
        }
    }

    /**
     * A rejected link code wins over username and password; the latter reopen the dialog only when
     * both are non-null. The warning shows unless the values came from saved state.
     */
    private void showWrongTypedDialog(boolean isRestored) {
        if (wrongCode != null) {
            showInputDialog(true, !isRestored);
        } else if (wrongUsr != null && wrongPsw != null) {
            showInputDialog(false, !isRestored);
        }
    }

    /**
     * Link-code login sends the code with its provider identifier and null username and password.
     * The other mode sends null as the code. The dialog is closed after the call whatever its
     * outcome.
     */
    private void sendCode(boolean pinCode) {
        if (pinCode) {
            new LogInUtil((AppTordanor) getApplication(), GuestActivity.this).
                    login(guestDialog.getEditTextCode().getText().toString(),
                            null,
                            null,
                            guestDialog.getEditTextProviderIdCode().getText().toString());
        } else {
            new LogInUtil((AppTordanor) getApplication(), GuestActivity.this).
                    login(null,
                            guestDialog.getEditTextUsr().getText().toString(),
                            guestDialog.getEditTextPsw().getText().toString(),
                            guestDialog.getEditTextProviderIdUsrPsw().getText().toString());
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
        }

    }

    /**
     * Switches the dialog mode, rebinds the close and submit buttons, and refills every field from
     * the current rejected values. The dialog is created if it is missing.
     */
    private void showInputDialog(boolean pinCode, boolean showWarning) {
        guestDialog.setDialogType(pinCode, showWarning);

        guestDialog.getDialogCloseBtn().setOnClickListener(onCloseDialogClick);
        guestDialog.getDialogLoginBtn().setOnClickListener(pinCode ? onPincodeSubmit : onUsrPswSubmit);

        guestDialog.getEditTextCode().setText(wrongCode);
        // When the provider-identifier field for link codes is hidden, the code field itself gets
        // the send action. Otherwise the send listener goes on the provider-identifier field, the
        // last input in that form.
        if (guestDialog.getEditTextProviderIdCode().getVisibility() != View.VISIBLE) {
            guestDialog.getEditTextCode().setImeOptions(EditorInfo.IME_ACTION_SEND);
            guestDialog.getEditTextCode().setOnEditorActionListener(onEditorSubmitCode);
        } else {
            guestDialog.getEditTextProviderIdCode().setOnEditorActionListener(onEditorSubmitCode);
        }

        guestDialog.getEditTextUsr().setText(wrongUsr);
        guestDialog.getEditTextPsw().setText(wrongPsw);
        // The provider-identifier code field's visibility also decides whether the password field
        // or the username-form provider-identifier field gets the send listener.
        if (guestDialog.getEditTextProviderIdCode().getVisibility() != View.VISIBLE) {
            guestDialog.getEditTextPsw().setImeOptions(EditorInfo.IME_ACTION_SEND);
            guestDialog.getEditTextPsw().setOnEditorActionListener(onEditorSubmitPsw);
        } else {
            guestDialog.getEditTextProviderIdUsrPsw().setOnEditorActionListener(onEditorSubmitPsw);
        }

        if (alertDialog == null) {
            alertDialog = createAlertDialog(guestDialog);
        }
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only an open dialog is saved. The inactive mode's keys are written as null, so onCreate's
     * getString calls return null for them and choose the right branch.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG_LOGIN, "AlertDialog " + alertDialog.isShowing() +
                " code " + guestDialog.getEditTextCode().getText().toString() +
                " usr " + guestDialog.getEditTextUsr().getText().toString());
        if (alertDialog.isShowing()) {

            if (guestDialog.isPinCode()) {
                outState.putString(SAVE_INSTANCE_STATE_CODE, guestDialog.getEditTextCode().getText().toString());
                outState.putString(SAVE_INSTANCE_STATE_USR, null);
                outState.putString(SAVE_INSTANCE_STATE_PSW, null);
            } else {
                outState.putString(SAVE_INSTANCE_STATE_CODE, null);
                outState.putString(SAVE_INSTANCE_STATE_USR, guestDialog.getEditTextUsr().getText().toString());
                outState.putString(SAVE_INSTANCE_STATE_PSW, guestDialog.getEditTextPsw().getText().toString());
            }
            // Dismissed here so the dialog does not outlive this activity instance; onCreate
            // reopens it from the saved values.
            alertDialog.dismiss();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isSplash() {
        return true;
    }

    /**
     * Only a failure changes the view: the no-connection notice is shown and never hidden again by
     * this callback.
     */
    @Override
    public void onConnectionResult(boolean isNetworkOk) {
        if (!isNetworkOk && tvNoServerConnection != null) {
            tvNoServerConnection.setVisibility(View.VISIBLE);
        }
    }
}
