/*
 * Shows the set-top box startup screen and starts login. It prepares the database, then either
 * checks for a newer APK, when the app does not use TMS, or logs in directly. UpdateUtils reports
 * back through the VersionListener callbacks. A strictly newer version code opens the update
 * dialog, while an equal or older version, an ignore, or an error acknowledged with OK all lead to
 * doLogin. doLogin resends credentials carried in intent extras, or else starts a plain login.
 */
package com.tordanor.android.stb.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StyleRes;
import android.util.Log;
import android.widget.ImageView;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.ApkOutput;
import com.tordanor.android.core.db.DBHelper;
import com.tordanor.android.core.ui.common.AppPainter;
import com.tordanor.android.core.utils.LogInUtil;
import com.tordanor.android.core.utils.UpdateUtils;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;

public class InitStbActivity extends FundStbActivity implements UpdateUtils.VersionListener {

    ImageView imageViewIcon;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_stb);
        imageViewIcon = (ImageView) findViewById(R.id.init_icon);
        AppPainter.refreshInitLogo(this, imageViewIcon, R.drawable.ic_appicon_color);

        Log.d("Init", "InitStbActivity onCreate");
        Log.i("SCREEN ", " Density - " + UtilsCore.getDensityName(this) + " Size " + UtilsCore.getScreenSize(this));

        DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
        // The database is prepared before either the update check or login can run.
        dbHelper.prepare();
        if (!((AppTordanor) getApplication()).isUseTMS()) {
            UpdateUtils.checkNewVersion((AppTordanor) getApplication(), this, this, this, R.style.StbUpdateDialog);
        } else {
            doLogin();
        }
    }

    private void doLogin() {
        if (getIntent().getExtras() != null) {
            // Credentials from extras are used when both user and password keys exist, or when a
            // link-code key exists. The other values can still be null; for example, with only a
            // link code, user and password are passed as null.
            if ((getIntent().getExtras().containsKey("KEY_ENTERED_AUTH_USR") &&
                    getIntent().getExtras().containsKey("KEY_ENTERED_AUTH_PSW")) ||
                    getIntent().getExtras().containsKey("KEY_ENTERED_AUTH_LINK_CODE")) {

                final String usr = getIntent().getStringExtra("KEY_ENTERED_AUTH_USR");
                final String psw = getIntent().getStringExtra("KEY_ENTERED_AUTH_PSW");
                final String linkCode = getIntent().getStringExtra("KEY_ENTERED_AUTH_LINK_CODE");
                final String providerIdentifier = getIntent().getStringExtra("KEY_ENTERED_PROVIDER_IDENTIFIER");
                final boolean isSerialNumberGenerate = getIntent().getBooleanExtra("KEY_IS_SERIAL_NUMBER_GENERATE", false);

                // The KEY_IS_SERIAL_NUMBER_GENERATE extra, false by default, selects the
                // serial-number regenerate variant of the login.
                if (isSerialNumberGenerate){
                    new LogInUtil((AppTordanor) getApplication(), InitStbActivity.this).loginWithSerialNumberRegenerate(linkCode, usr, psw, providerIdentifier);
                } else{
                    new LogInUtil((AppTordanor) getApplication(), InitStbActivity.this).login(linkCode, usr, psw, providerIdentifier);
                }

            } else
                new LogInUtil((AppTordanor) getApplication(), InitStbActivity.this).logIn(true);
        } else {
            new LogInUtil((AppTordanor) getApplication(), InitStbActivity.this).logIn(true);
        }
    }


    @Override protected void onStart() {
        super.onStart();
        Log.d("Init", "InitStbActivity onStart");
    }

    /**
     * Starts this activity from any context, with no extras, so doLogin takes the plain login
     * path.
     */
    public static void startInit(Context context) {
        Intent intent = new Intent(context, InitStbActivity.class);
        context.startActivity(intent);
    }

    @Override public boolean isSplash() {
        return true;
    }

    @Override public void onAvailableVersionInfoState(ApkOutput apkOutput, @StyleRes int themeDialogId) {
        // The update dialog opens only when the offered version code is strictly greater than the
        // installed one; an equal code goes straight to login.
        if (apkOutput.getApkInfo().getVersionCode() > ((AppTordanor) getApplication()).getApplicationVersionCode()) {
            UpdateUtils.showUpdateDialog((AppTordanor) getApplication(), this, this, apkOutput.getPath(), apkOutput.getApkInfo().getVersionName(), themeDialogId);
        } else {
            doLogin();
        }
    }

    @Override public void onIgnore() {
        doLogin();
    }

    @Override public void onError(String errorText) {
        // No dialog is built while the activity is finishing, since showing one on a finishing
        // window can fail; in that case doLogin is not reached either.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(InitStbActivity.this, R.style.StbUpdateDialog);

            builder.setTitle(errorText);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    doLogin();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
}
