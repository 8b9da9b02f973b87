/*
 * Shows the set-top box screen used after a login fails or cannot proceed. onCreate reads the
 * error details from the launching intent: the message, the response code, and markers for a wrong
 * link code, wrong user/password or wrong security code. It uses them to choose which panels are
 * visible: extra help for 401/EC10, a 503 notice, a security-code block, and the PIN versus
 * user/password choice buttons. Entered values go to LogInUtil through sendCode or the
 * security-code listeners, and refresh reopens the app's init activity. A background connection
 * check started in onCreate reports through onConnectionResult, which can reveal a no-connection
 * notice; onDestroy cancels that check.
 */
package com.tordanor.android.stb.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.data.LoginResponseData;
import com.tordanor.android.core.network.CheckConnectionAsyncTask;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.qatools.QAClickCounter;
import com.tordanor.android.core.ui.common.AppPainter;
import com.tordanor.android.core.utils.ErrorHandler;
import com.tordanor.android.core.utils.LogInUtil;
import com.tordanor.android.core.utils.MagicDevicesUtils;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.qatools.StbQAShowData;

public class GuestStbActivity extends FundStbActivity implements CheckConnectionAsyncTask.ConnectionResult {
    public static final int PERMISSION_RESULT = 200;
    public static final String TAG_LOGIN = "LOGIN";
    private View buttonsLayout;
    /**
     * Response code from the "wrong_response_code" extra; it is null when the extra is absent,
     * which is why each check on it below tests for null first.
     */
    private String ecCode;
    private EditText editCodePsw;
    private EditText editCodeUsr;
    private EditText editLinkCode;
    private EditText editProviderIdentifierLinkCode, editProviderIdentifierUsrPsw;
    private View inputsLayout;
    /**
     * Error text from the intent; showErrorText replaces null with "" before splitting it into
     * lines.
     */
    private String message;
    private View pinLayout;
    private QAClickCounter qaClickCounter;
    private EditText securityCodeEdit;
    private View tvNoServerConnection;
    private View usrpswLayout;
    /**
     * Non-null means the link code was rejected; an empty value selects the "empty code" wording
     * instead of echoing the code.
     */
    private String wrongCode;
    private String wrongSecurityCod;
    private String wrongUsrPsw;
    /**
     * Created with this activity as its result listener and started once in onCreate; an AsyncTask
     * instance can execute only once, so a new check needs a new activity.
     */
    private CheckConnectionAsyncTask asyncTaskForCheckServerConnection = new CheckConnectionAsyncTask(this);

    /**
     * The IME send action on the last form field submits like the submit button; other actions
     * return false so the default editor handling still runs.
     */
    TextView.OnEditorActionListener onEditorSubmitCode = new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean res = false;
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendCode();
                res = true;
            }
            return res;
        }
    };

    private View.OnClickListener submitCode = new View.OnClickListener() {
        @Override public void onClick(View view) {
            sendCode();
        }
    };
    /**
     * Opens the settings screen whose action UtilsCore supplies; startActivity throws when no
     * activity handles that action, so a toast is shown instead of crashing.
     */
    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            Intent intent = new Intent(UtilsCore.getSettingsIntentAction((AppTordanor) getApplication()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(GuestStbActivity.this, "Sorry, settings are not available", Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Restarts the login flow by opening the app's init activity; nothing here finishes this
     * activity.
     */
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            Intent intent = new Intent(GuestStbActivity.this, ((AppTordanor) getApplication()).getInitActivityClass());
            startActivity(intent);
        }
    };
    /**
     * Hides the choice buttons and shows the input area with only the link-code block, so sendCode
     * then takes the link-code branch.
     */
    private View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            buttonsLayout.setVisibility(View.GONE);
            inputsLayout.setVisibility(View.VISIBLE);
            pinLayout.setVisibility(View.VISIBLE);
            usrpswLayout.setVisibility(View.GONE);
            editLinkCode.requestFocus();
        }
    };
    /**
     * Shows the input area with only the user/password block, so sendCode then takes the
     * user/password branch.
     */
    View.OnClickListener usrPswClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            buttonsLayout.setVisibility(View.GONE);
            inputsLayout.setVisibility(View.VISIBLE);
            pinLayout.setVisibility(View.GONE);
            usrpswLayout.setVisibility(View.VISIBLE);
            editCodeUsr.requestFocus();
        }
    };
    /**
     * The security code is passed as typed, including an empty string, to a new LogInUtil.
     */
    View.OnClickListener onSecurityCodeSubmit = new View.OnClickListener() {
        @Override public void onClick(View v) {
            new LogInUtil((AppTordanor) getApplication(), GuestStbActivity.this).logInWithSecurityCod(securityCodeEdit.getText().toString());
        }
    };

    TextView.OnEditorActionListener onEditorSubmitSecurityCode = new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean res = false;
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                new LogInUtil((AppTordanor) getApplication(), GuestStbActivity.this).logInWithSecurityCod(securityCodeEdit.getText().toString());
                res = true;
            }
            return res;
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        View settingsMainBtn;
        ImageView pinMainBtn;
        ImageView usrpswMainBtn;
        View refreshMainBtn;
        View backBtn;
        View layout503;
        View additionalLayoutFor401;
        TextView text503LastHtmlString;

        // All extras are read before the layout is set, and any of them can be null.
        message = getIntent().getStringExtra("error_message");
        wrongCode = getIntent().getStringExtra("INTENT_PARAM_WRONG_CODE");
        wrongUsrPsw = getIntent().getStringExtra("INTENT_PARAM_WRONG_USR");
        ecCode = getIntent().getStringExtra("wrong_response_code");
        wrongSecurityCod = getIntent().getStringExtra("INTENT_PARAM_SECURITY_CODE");

        setContentView(R.layout.activity_guest_stb);

        ImageView imageView = (ImageView) findViewById(R.id.guest_icon);
        AppPainter.refreshLogo(this, imageView, R.drawable.ic_appicon_white);
        pinMainBtn = (ImageView) findViewById(R.id.guest_pin_btn);
        usrpswMainBtn = (ImageView) findViewById(R.id.guest_usrpsw_btn);
        buttonsLayout = findViewById(R.id.guest_buttons_layout);
        inputsLayout = findViewById(R.id.guest_input);
        pinLayout = findViewById(R.id.guest_link_code_layout);
        usrpswLayout = findViewById(R.id.guest_link_usrpsw_layout);
        layout503 = findViewById(R.id.guest_503);
        text503LastHtmlString = (TextView) findViewById(R.id.stb_guest_503_instruction_last_string);
        additionalLayoutFor401 = findViewById(R.id.guest_additional);

        // The extra help block appears only for response code 401 or EC10; otherwise it is hidden.
        if (ecCode != null && (ecCode.equals(LogInUtil.RESULT_CODE_401) || ecCode.equals(LoginResponseData.ErrorCode.EC10.getCode()))) {
            additionalLayoutFor401.setVisibility(View.VISIBLE);
        } else {
            additionalLayoutFor401.setVisibility(View.GONE);
        }

        // For 503, the last instruction line is HTML and is converted with Html.fromHtml before
        // display.
        if (ecCode != null && ecCode.equals(LogInUtil.RESULT_CODE_503)) {
            text503LastHtmlString.setText(Html.fromHtml(getString(R.string.stb_guest_503_instruction_5_minutes)));
            layout503.setVisibility(View.VISIBLE);
        } else {
            layout503.setVisibility(View.GONE);
        }

        // Short-circuit: when the subscription has expired or the device is locked (EC55, whose
        // text gives the remaining lock time), showWrongTypedCode is never called, so no
        // wrong-input message is set. Otherwise the general error text shows only when no
        // wrong-input message was shown.
        if (ErrorHandler.isSubscriptionExpired(ecCode) || LoginResponseData.ErrorCode.EC55.getCode().equals(ecCode)
                || !showWrongTypedCode()) {
            showErrorText();
        }

        // Device details are filled for every error case, independent of which message was shown.
        showMacAndSerial();

        editCodeUsr = (EditText) findViewById(R.id.guest_link_usr);
        editCodePsw = (EditText) findViewById(R.id.guest_link_psw);
        editLinkCode = (EditText) findViewById(R.id.guest_link_code);
        editProviderIdentifierLinkCode = (EditText) findViewById(R.id.guest_link_provider_identifier_linkcode);
        editProviderIdentifierUsrPsw = (EditText) findViewById(R.id.guest_link_provider_identifier_usrpsw);
        Button submitBtn = (Button) findViewById(R.id.guest_submit_btn);
        submitBtn.setOnClickListener(submitCode);

        // The send listener goes on whichever field ends the form. That is the provider identifier
        // field when the layout shows it; otherwise it is the password field, which is also given
        // the send action and flags that keep the keyboard from going full-screen. For example,
        // with the identifier field GONE, pressing send on the password field calls sendCode.
        if (editProviderIdentifierUsrPsw.getVisibility() == View.VISIBLE) {
            editProviderIdentifierUsrPsw.setOnEditorActionListener(onEditorSubmitCode);
        } else {
            editCodePsw.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            editCodePsw.setOnEditorActionListener(onEditorSubmitCode);
        }

        // The same rule applies to the link-code form: the provider identifier field is used when
        // it is visible, otherwise the link-code field.
        if (editProviderIdentifierLinkCode.getVisibility() == View.VISIBLE) {
            editProviderIdentifierLinkCode.setOnEditorActionListener(onEditorSubmitCode);
        } else {
            editLinkCode.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            editLinkCode.setOnEditorActionListener(onEditorSubmitCode);
        }
        tvNoServerConnection = findViewById(R.id.guest_no_network_connection);
        // This stays hidden unless the connection check reports failure.
        tvNoServerConnection.setVisibility(View.GONE);


        // The choice buttons are shown and wired only when there is no wrong security code, a
        // response code exists, and LogInUtil says credential fields are needed. Otherwise they
        // keep the layout's visibility and get no click listener.
        if (wrongSecurityCod == null) {
            if (ecCode != null && LogInUtil.isItNeededShowUserLoginCredentialsFieldsCheck(ecCode)) {
                pinMainBtn.setVisibility(View.VISIBLE);
                usrpswMainBtn.setVisibility(View.VISIBLE);
                pinMainBtn.setOnClickListener(pinClickListener);
                usrpswMainBtn.setOnClickListener(usrPswClickListener);
            }
        }
        // Checks the server URL from RequestEngine in the background; the outcome arrives in
        // onConnectionResult.
        asyncTaskForCheckServerConnection.execute(RequestEngine.getInstance((AppTordanor) getApplication()).getHttpUrl());

        refreshMainBtn = findViewById(R.id.guest_refresh_btn);
        if (refreshMainBtn != null) {
            refreshMainBtn.setOnClickListener(refreshClickListener);
            // Refresh takes initial focus so remote-control navigation starts there.
            refreshMainBtn.requestFocus();
        }

        View securityCodeLayout = findViewById(R.id.stb_guest_security_code_input_layout);
        securityCodeEdit = (EditText) findViewById(R.id.stb_guest_security_code_edit);
        securityCodeEdit.setOnEditorActionListener(onEditorSubmitSecurityCode);
        View securityCodeSubmit = findViewById(R.id.stb_guest_security_code_submit_btn);
        securityCodeSubmit.setOnClickListener(onSecurityCodeSubmit);
        View securityBlockRefreshButton = findViewById(R.id.stb_guest_security_code_refresh);
        securityBlockRefreshButton.setOnClickListener(refreshClickListener);

        // The security-code block shows for a wrong security code or for EC15. Refresh becomes
        // INVISIBLE rather than GONE, so it keeps its place in the layout. For EC15 without a
        // wrong-code marker, the choice buttons from the earlier check can still be visible.
        if (wrongSecurityCod != null || (ecCode != null && ecCode.equals(LoginResponseData.ErrorCode.EC15.getCode())))
        {
            securityCodeLayout.setVisibility(View.VISIBLE);
            if (refreshMainBtn != null)
                refreshMainBtn.setVisibility(View.INVISIBLE);

        }
        else
        {
            securityCodeLayout.setVisibility(View.GONE);
            if (refreshMainBtn != null)
                refreshMainBtn.setVisibility(View.VISIBLE);
        }

        settingsMainBtn = findViewById(R.id.guest_settings_btn);
        if (settingsMainBtn != null) {
            // The settings button is hidden when MagicDevicesUtils reports an Amazon device; it is
            // still wired, so it works wherever it is visible.
            settingsMainBtn.setVisibility(MagicDevicesUtils.isAmazon() ? View.GONE : View.VISIBLE);
            settingsMainBtn.setOnClickListener(settingsClickListener);
        }
        backBtn = findViewById(R.id.guest_back_btn);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    switchToButtonsLayout();
                }
            });
        }
        // onKeyUp feeds this counter.
        qaClickCounter = new QAClickCounter(new StbQAShowData());
    }

    /**
     * Only the outer layouts are toggled; which inner block (PIN or user/password) is visible is
     * left as it was until a choice button resets it.
     */
    private void switchToButtonsLayout() {
        buttonsLayout.setVisibility(View.VISIBLE);
        inputsLayout.setVisibility(View.GONE);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cancels the check, interrupting it if it is running, and drops the reference so the
        // destroyed activity no longer holds the task.
        asyncTaskForCheckServerConnection.cancel(true);
        asyncTaskForCheckServerConnection = null;
    }

    /**
     * The MENU key, or Ctrl+I, counts toward the QA counter and consumes the event; every other
     * key goes to the base class.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res;
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                || (event.getKeyCode() == KeyEvent.KEYCODE_I && event.isCtrlPressed())) {
            qaClickCounter.addCount((AppTordanor) getApplication(), this);
            res = true;
        } else {
            res = super.onKeyUp(keyCode, event);
        }
        return res;
    }

    /**
     * When the input area is open, back only returns to the choice buttons. Otherwise
     * RequestEngine restores its base URL before the activity is left.
     */
    @Override public void onBackPressed() {
        if (inputsLayout.getVisibility() == View.VISIBLE) {
            switchToButtonsLayout();
        } else {
            RequestEngine.getInstance((AppTordanor) getApplication()).returnBaseUrl((AppTordanor) getApplication());
            super.onBackPressed();
        }
    }

    /**
     * Fills the version, MAC, serial and provider identifier texts. Each null value is first
     * replaced by a placeholder string and then formatted, so a null serial shows as the
     * error_serial text holding the placeholder. Only the version view is null-checked; the MAC,
     * serial and provider views must exist in the layout.
     */
    private void showMacAndSerial() {

        TextView textMac = (TextView) findViewById(R.id.guest_mac);
        TextView textSerial = (TextView) findViewById(R.id.guest_serial);
        TextView textPid = (TextView) findViewById(R.id.guest_pid);
        TextView textVersion = (TextView) findViewById(R.id.guest_app_version);

        if (textVersion != null) {
            String ver = getString(com.tordanor.android.core.R.string.error_version, ((AppTordanor) getApplication()).getApplicationVersion());
            textVersion.setText(ver);
        }

        LoginData loginData = LogInUtil.getLoginData(getApplicationContext());
        String macAddress = loginData.getMacAddress();
        String serialNumber = loginData.getSerialNumber();
        String providerId = UtilsCore.getPrefsProviderIdentifier(getApplicationContext());

        if (macAddress == null)
            macAddress = getString(com.tordanor.android.core.R.string.error_null_mac_or_serial);

        if (serialNumber == null)
            serialNumber = getString(com.tordanor.android.core.R.string.error_null_mac_or_serial);

        if (providerId == null)
            providerId = getString(com.tordanor.android.core.R.string.error_null_mac_or_serial);

        macAddress = getString(com.tordanor.android.core.R.string.error_mac, macAddress);
        serialNumber = getString(com.tordanor.android.core.R.string.error_serial, serialNumber);
        providerId = getString(R.string.error_pid, providerId);

        textMac.setText(macAddress);
        textSerial.setText(serialNumber);

        // The provider identifier line appears only when the app reports isNoraGo.
        if (((AppTordanor) getApplication()).isNoraGo()) {
            textPid.setVisibility(View.VISIBLE);
            textPid.setText(providerId);
        } else
            textPid.setVisibility(View.GONE);

    }

    /**
     * Splits the message on newlines, converts each line from HTML, and appends a newline plus the
     * response code after every line. For example, "A\nB" with code "503" becomes "A\n503B\n503",
     * and a null message becomes "\n" followed by the code.
     */
    private void showErrorText() {
        TextView textError = (TextView) findViewById(R.id.guest_error_text);
        if (textError != null) {
            if (message == null) {
                message = "";
            }
            String[] messages = message.split("\n");

            SpannableStringBuilder htmlMessage = new SpannableStringBuilder();
            for (String line : messages) {
                Spanned spanned;

                // From Android N, the mode-taking overload is used because the one-argument
                // fromHtml is deprecated there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spanned = Html.fromHtml(line, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(line);
                }

                htmlMessage.append(spanned);
                htmlMessage.append("\n");
                htmlMessage.append(ecCode != null ? ecCode : "");
            }

            textError.setText(htmlMessage);
        }
    }

    /**
     * Shows a message only for the first non-null marker, checked in the order link code,
     * user/password, security code. It returns true when a message is shown; otherwise it hides
     * the view and returns false, which tells onCreate to show the general error text.
     */
    private boolean showWrongTypedCode() {
        boolean res;
        TextView mWrongTypedCode = (TextView) findViewById(R.id.guest_wrong_typed_code);
        mWrongTypedCode.setText("");
        if (wrongCode != null) {
            String mErrorCode;
            if (!wrongCode.isEmpty()) {
                mErrorCode = getString(com.tordanor.android.core.R.string.error_wrong_code, wrongCode);
            } else {
                mErrorCode = getString(com.tordanor.android.core.R.string.error_wrong_code_empty);
            }
            mWrongTypedCode.setText(mErrorCode);
            mWrongTypedCode.setVisibility(View.VISIBLE);
            res = true;
        } else if (wrongUsrPsw != null) {
            mWrongTypedCode.setText(getString(com.tordanor.android.core.R.string.error_wrong_username_password));
            mWrongTypedCode.setVisibility(View.VISIBLE);
            res = true;
        } else if (wrongSecurityCod != null) {
            String mErrorCode;
            if (!wrongSecurityCod.isEmpty()) {
                mErrorCode = getString(com.tordanor.android.core.R.string.error_wrong_code, wrongSecurityCod);
            } else {
                mErrorCode = getString(com.tordanor.android.core.R.string.error_wrong_code_empty);
            }
            mWrongTypedCode.setText(mErrorCode);
            mWrongTypedCode.setVisibility(View.VISIBLE);
            res = true;
        } else {
            mWrongTypedCode.setVisibility(View.GONE);
            res = false;
        }
        return res;
    }

    /**
     * The visible block decides the call: the link-code form sends null user and password, and the
     * user/password form sends a null link code. When neither block is visible, nothing is sent.
     */
    private void sendCode() {
        if (pinLayout.getVisibility() == View.VISIBLE) {
            new LogInUtil((AppTordanor) getApplication(), this).login(editLinkCode.getText().toString(), null, null, editProviderIdentifierLinkCode.getText().toString());
        } else if (usrpswLayout.getVisibility() == View.VISIBLE) {
            new LogInUtil((AppTordanor) getApplication(), this).login(null, editCodeUsr.getText().toString(), editCodePsw.getText().toString(), editProviderIdentifierUsrPsw.getText().toString());
        }
    }

    @Override public boolean isSplash() {
        return true;
    }

    /**
     * Only a failure changes the view; on success the notice stays hidden as onCreate left it.
     */
    @Override public void onConnectionResult(boolean result) {
        if ((!result) && (tvNoServerConnection != null)) {
            tvNoServerConnection.setVisibility(View.VISIBLE);
        }
    }
}
