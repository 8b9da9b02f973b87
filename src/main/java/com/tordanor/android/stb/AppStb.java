/*
 * Set-top-box application class: reports its build flavour and gives AppTordanor InitStbActivity
 * for startup, GuestStbActivity for errors and MainMenuActivity as the main screen. All three
 * getters return fixed class literals.
 */
package com.tordanor.android.stb;

import android.app.Activity;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.stb.ui.GuestStbActivity;
import com.tordanor.android.stb.ui.InitStbActivity;
import com.tordanor.android.stb.ui.main.menu.MainMenuActivity;

public class AppStb extends AppTordanor {

    @Override
    protected String getBuildFlavor() {
        return BuildConfig.FLAVOR;
    }

    @Override
    public Class<? extends Activity> getInitActivityClass() {
        return InitStbActivity.class;
    }

    @Override
    public Class<? extends Activity> getErrorActivityClass() {
        return GuestStbActivity.class;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MainMenuActivity.class;
    }
}
