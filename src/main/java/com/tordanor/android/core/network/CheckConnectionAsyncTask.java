/*
 * Checks in the background whether the server in the first given URL can be reached, then hands
 * the result to a ConnectionResult callback on the UI thread once the task finishes.
 */
package com.tordanor.android.core.network;

import android.os.AsyncTask;

import com.tordanor.android.core.utils.UtilsCore;

import okhttp3.HttpUrl;

public class CheckConnectionAsyncTask extends AsyncTask<HttpUrl, Void, Boolean> {

    private ConnectionResult connectionResult;

    public CheckConnectionAsyncTask(ConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
    }

    @Override
    protected Boolean doInBackground(HttpUrl... params) {
        // The full-URL check runs only when the host check returns false; only params[0] is read,
        // so execute needs at least one HttpUrl.
        return UtilsCore.isSuccessfulServerPing(params[0].host()) || UtilsCore.isServerConnection(params[0].url());
    }

    @Override
    protected void onPostExecute(Boolean isPingSuccessful) {
        super.onPostExecute(isPingSuccessful);
        connectionResult.onConnectionResult(isPingSuccessful);
    }

    public interface ConnectionResult {
        void onConnectionResult(boolean isPingSuccessful);
    }
}
