/*
 * Compound view for the guest login dialog. It inflates one layout into itself and keeps
 * references to its inputs and buttons. It holds a link-code part and a username-and-password
 * part; setDialogType shows one of them and remembers which. GuestActivity attaches listeners to
 * the returned views and reads their text to log in. It also reads isPinCode back when saving
 * state.
 */
package com.tordanor.android.mobile.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordanor.android.mobile.R;

public class GuestDialog extends LinearLayout {

    /**
     * Mode from the last setDialogType call; it is false until that call.
     */
    private boolean isPinCode;
    private View partLink;
    private View partUsrPsw;

    private View warningPart;
    private TextView warningText;

    private Button dialogLoginBtn;
    private Button dialogCloseBtn;
    private EditText editTextPsw;
    private EditText editTextUsr;
    private EditText editTextCode;

    private EditText editTextProviderIdCode;
    private EditText editTextProviderIdUsrPsw;

    /**
     * Each constructor calls initComponent after the superclass constructor, so the child views
     * exist however the view is created.
     */
    public GuestDialog(Context context) {
        super(context);
        initComponent(context);
    }

    public GuestDialog(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    public GuestDialog(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GuestDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent(context);
    }

    /**
     * Inflating with this view as root attaches the layout's children directly. The lookups must
     * follow the inflate call, or they would return null.
     */
    private void initComponent(Context context) {
        LayoutInflater.from(context).inflate(R.layout.mob_guest_dialog_layout, this);
        partLink = findViewById(R.id.guest_dialog_link_code_part);
        partUsrPsw = findViewById(R.id.guest_dialog_usr_psw_part);
        warningPart = findViewById(R.id.guest_warning_part);
        warningText = (TextView) findViewById(R.id.guest_warning_part_text);
        dialogLoginBtn = (Button) findViewById(R.id.guest_submit_btn);
        dialogCloseBtn = (Button) findViewById(R.id.guest_close_btn);
        editTextPsw = (EditText) findViewById(R.id.guest_password);
        editTextUsr = (EditText) findViewById(R.id.guest_username);
        editTextCode = (EditText) findViewById(R.id.guest_link_code);

        editTextProviderIdCode = (EditText) findViewById(R.id.guest_provider_identifier_code);
        editTextProviderIdUsrPsw = (EditText) findViewById(R.id.guest_provider_identifier_usrpsw);
    }

    /**
     * Sets both parts' visibility and the warning text from the mode. For example,
     * setDialogType(true, false) shows the link-code part, hides the username part and the
     * warning, and still sets the wrong-PIN text.
     */
    public void setDialogType(boolean isPinCode, boolean showWarning) {
        this.isPinCode = isPinCode;
        partLink.setVisibility(isPinCode ? View.VISIBLE : View.GONE);
        partUsrPsw.setVisibility(isPinCode ? View.GONE : View.VISIBLE);

        warningPart.setVisibility(!showWarning ? View.GONE : View.VISIBLE);

        warningText.setText(isPinCode ?
                getContext().getString(R.string.guest_wrong_pin_code_please_try_again) :
                getContext().getString(R.string.guest_wrong_user_name_and_password_please_try_again));
    }

    public boolean isPinCode() {
        return isPinCode;
    }

    /**
     * The getters return the same view instances each time, so listeners and text set by
     * GuestActivity stay in place between showings.
     */
    public Button getDialogCloseBtn() {
        return dialogCloseBtn;
    }

    public Button getDialogLoginBtn() {
        return dialogLoginBtn;
    }

    public EditText getEditTextPsw() {
        return editTextPsw;
    }

    public EditText getEditTextUsr() {
        return editTextUsr;
    }

    public EditText getEditTextCode() {
        return editTextCode;
    }

    public EditText getEditTextProviderIdCode() {
        return editTextProviderIdCode;
    }

    public EditText getEditTextProviderIdUsrPsw() {
        return editTextProviderIdUsrPsw;
    }
}
