/*
 * Splash screen for the mobile app: onCreate shows the layout and paints the startup logo,
 * prepares the database, then hands login to LogInUtil. doLogin chooses between a credential login
 * driven by intent extras and the default logIn(true). startInit starts the screen from any
 * context with no extras, which always takes the default path.
 */
package com.tordanor.android.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.db.DBHelper;
import com.tordanor.android.core.ui.common.AppPainter;
import com.tordanor.android.core.utils.LogInUtil;
import com.tordanor.android.mobile.R;

/**
 * Startup screen: prepares the database, then logs in.
 */
public class InitMobileActivity extends FundActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_mobile);
        ImageView imageViewIcon = (ImageView) findViewById(R.id.init_mobile_icon);
        AppPainter.refreshInitLogo(this, imageViewIcon, R.drawable.ic_appicon_color);
        Log.d("Init", "InitMobileActivity onCreate");

        // Runs before any login that may need the database.
        DBHelper.getInstance(getApplicationContext()).prepare();
        doLogin();
    }

    /**
     * Extras start a credential login only when they hold both username and password, or a link
     * code; everything else falls back to logIn(true).
     */
    private void doLogin() {
        Bundle extras = getIntent().getExtras();
        LogInUtil logInUtil = new LogInUtil((AppTordanor) getApplication(), this);
        if (extras != null && ((extras.containsKey(LogInUtil.KEY_ENTERED_AUTH_USR) && extras.containsKey(LogInUtil.KEY_ENTERED_AUTH_PSW))
                || extras.containsKey(LogInUtil.KEY_ENTERED_AUTH_LINK_CODE))) {
            // Bundle.getString yields null for an absent key, so a link-code-only intent passes
            // null usr and psw, and a username-and-password intent passes a null link code; the
            // provider identifier may be null in either case.
            String usr = extras.getString(LogInUtil.KEY_ENTERED_AUTH_USR);
            String psw = extras.getString(LogInUtil.KEY_ENTERED_AUTH_PSW);
            String linkCode = extras.getString(LogInUtil.KEY_ENTERED_AUTH_LINK_CODE);
            String providerIdentifier = extras.getString(LogInUtil.KEY_ENTERED_PROVIDER_IDENTIFIER);
            // The regenerate flag defaults to false, so only an extra explicitly set to true takes
            // the serial-number path.
            if (extras.getBoolean(LogInUtil.KEY_IS_SERIAL_NUMBER_GENERATE, false)) {
                logInUtil.loginWithSerialNumberRegenerate(linkCode, usr, psw, providerIdentifier);
            } else {
                logInUtil.login(linkCode, usr, psw, providerIdentifier);
            }
        } else {
            logInUtil.logIn(true);
        }
    }

    public static void startInit(Context context) {
        context.startActivity(new Intent(context, InitMobileActivity.class));
    }

    @Override
    public boolean isSplash() {
        return true;
    }
}
