/*
 * Shared application base of the programs. Subclasses name their flavour and their start, error
 * and main screens. This class reads build switches and the server URL from resources, reads the
 * version from the package manager, and keeps the catch-up upload flag for the current process. It
 * also implements the broadcast side of AppTordanorDBUploadable, aiming each broadcast at a single
 * receiver class of its own package.
 */
package com.tordanor.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tordanor.android.launcher.LauncherAppErrorHandler;

/**
 * Application base of both programs: build flags, version, server URL and the screens each program
 * uses for start-up, errors and its main menu.
 */
public abstract class AppTordanor extends Application implements AppTordanorDBUploadable {

    /**
     * Compared with getBuildFlavor() to tell the FLAVOR_NORA_GO build apart from the others.
     */
    private static final String FLAVOR_NORA_GO = "norago";
    private static final String ERROR_TEXT_COLOR = "#FF5252";

    /**
     * Volatile, so a write from one thread is seen by reads on others; a new process always starts
     * with it false.
     */
    private volatile boolean catchUpsUploaded;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any screen of the program is created, so the handler is
        // in place from the start.
        LauncherAppErrorHandler.install(this);
    }

    /**
     * The product flavour of the program's BuildConfig.
     */
    protected abstract String getBuildFlavor();

    public abstract Class<? extends Activity> getInitActivityClass();

    public abstract Class<? extends Activity> getErrorActivityClass();

    /**
     * The first screen after a successful login.
     */
    public abstract Class<? extends Activity> getMainActivityClass();

    public boolean isNoraGo() {
        // Calling equals on the constant means a null flavour returns false instead of throwing.
        return FLAVOR_NORA_GO.equals(getBuildFlavor());
    }

    public boolean isUseTMS() {
        // These switches come from boolean resources, so each build gets its value from its own
        // resource files.
        return getResources().getBoolean(R.bool.is_use_tms);
    }

    public boolean isLauncher() {
        return getResources().getBoolean(R.bool.is_launcher);
    }

    /**
     * True: the TV player is Exo2PlayerView, false: DefPlayerView.
     */
    public boolean isUseExoPlayer() {
        return getResources().getBoolean(R.bool.use_exo_player);
    }

    public String getServerUrl() {
        return getString(R.string.server_url);
    }

    public String getErrorTextColor() {
        return ERROR_TEXT_COLOR;
    }

    public String getApplicationVersion() {
        return getPackageInfo().versionName;
    }

    public int getApplicationVersionCode() {
        return getPackageInfo().versionCode;
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The program always finds its own package.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isCatchUpsUploaded() {
        return catchUpsUploaded;
    }

    @Override
    public void setCatchUpsUploaded(boolean catchUpsUploaded) {
        this.catchUpsUploaded = catchUpsUploaded;
    }

    /**
     * Sends the action to one receiver of this package only.
     */
    @Override
    public void sendBroadcast(String receiverClassName, String action, Bundle extras) {
        Intent intent = new Intent(action);
        // The explicit component limits delivery to the named receiver class inside this package
        // instead of any receiver matching the action.
        intent.setComponent(new ComponentName(getPackageName(), receiverClassName));
        intent.putExtras(extras);
        sendBroadcast(intent);
    }
}
