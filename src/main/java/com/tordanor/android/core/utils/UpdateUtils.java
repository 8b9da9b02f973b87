/*
 * Runs the in-app update in two steps. checkNewVersion asks RequestEngine for the latest APK
 * description and passes it, or an error text, to a VersionListener. The listener compares
 * versions and, when there is a newer one, calls showUpdateDialog. That dialog either opens the
 * APK URL through an ACTION_VIEW intent or reports onIgnore, and a failure to open goes to
 * onError.
 */
package com.tordanor.android.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.R;
import com.tordanor.android.core.data.ApkOutput;
import com.tordanor.android.core.network.OnResponseListener;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.network.RetrofitMigrationCallback;

import okhttp3.HttpUrl;
import retrofit2.Response;

/**
 * In-app update: asks the server for the latest APK and offers it to the user.
 */
public class UpdateUtils {

    /**
     * The theme id passes through unchanged so the listener can hand it to showUpdateDialog.
     */
    public interface VersionListener {
        /**
         * The server's latest version; the listener compares it with the installed one.
         */
        void onAvailableVersionInfoState(ApkOutput apkOutput, @StyleRes int themeDialogId);

        void onIgnore();

        void onError(String errorText);
    }

    /**
     * Nothing is reported once the activity is finishing.
     */
    public static void checkNewVersion(AppTordanor appTordanor, final Context context, final Activity activity,
                                       final VersionListener listener, @StyleRes final int themeDialogId) {
        RequestEngine.getInstance(appTordanor).getLatestVersion(new RetrofitMigrationCallback<ApkOutput>() {
            @Override
            public OnResponseListener getOnResponseListener() {
                return null;
            }

            @Override
            public void success(ApkOutput apkOutput, Response response) {
                // The answer may arrive after the user has left; skipping it keeps dialogs and
                // error texts off a finishing activity.
                if (activity.isFinishing()) return;
                // A response without APK info is reported as the same check error as a failed
                // request.
                if (apkOutput != null && apkOutput.getApkInfo() != null) {
                    listener.onAvailableVersionInfoState(apkOutput, themeDialogId);
                } else {
                    listener.onError(context.getString(R.string.update_check_error));
                }
            }

            @Override
            public void failure(@Nullable Throwable error, @Nullable Response response) {
                if (activity.isFinishing()) return;
                listener.onError(context.getString(R.string.update_check_error));
            }
        });
    }

    /**
     * Update opens the APK (path resolved against the server URL) for download and install;
     * Ignore goes on through listener.onIgnore().
     */
    public static void showUpdateDialog(final AppTordanor appTordanor, final Activity activity, final VersionListener listener,
                                        final String apkPath, String versionName, @StyleRes int themeDialogId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeDialogId);
        builder.setTitle(activity.getString(R.string.update_dialog_title, versionName));
        // Back and outside taps cannot close the dialog, so the user must choose Update or Ignore.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.update_dialog_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // resolve reads apkPath relative to the server base URL: a full URL stays as it
                // is, and a path starting with a slash replaces the base path.
                HttpUrl apkUrl = RequestEngine.getInstance(appTordanor).getHttpUrl().resolve(apkPath);
                // resolve returns null for a path it cannot parse, and the raw path is then tried
                // as the URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl != null ? apkUrl.toString() : apkPath));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    listener.onError(activity.getString(R.string.update_download_error));
                }
            }
        });
        builder.setNegativeButton(R.string.update_dialog_ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog is dismissed first, then control goes back to the caller's flow.
                listener.onIgnore();
            }
        });
        builder.create().show();
    }
}
