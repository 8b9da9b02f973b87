/*
 * Adapts Retrofit's onResponse and onFailure to a success/failure pair, so every RequestEngine
 * request reports in one shape and checks the announcement header on any reply that arrives.
 */
package com.tordanor.android.core.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit 2 callback in the success/failure form. A 2xx reply goes to success; any other reply
 * goes to failure with a null throwable, and a transport failure with a null response. An
 * announcement flag on the reply reaches the listener first.
 */
public abstract class RetrofitMigrationCallback<T> implements Callback<T> {
    private static final String HEADER_ANNOUNCEMENT = "X-Announcement";

    /**
     * May return null, and the announcement header is then ignored.
     */
    public abstract OnResponseListener getOnResponseListener();

    public abstract void success(T body, Response response);

    public abstract void failure(Throwable throwable, Response response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        OnResponseListener listener = getOnResponseListener();
        // Only the exact lowercase value "true" fires the listener; a missing header or "TRUE"
        // does not. The check runs before the status test, so error replies can fire it too.
        if (listener != null && "true".equals(response.headers().get(HEADER_ANNOUNCEMENT))) {
            listener.onAnnouncement();
        }
        if (response.isSuccessful()) {
            success(response.body(), response);
        } else {
            // The Response is passed on so the subclass can read the status code and the error
            // body.
            failure(null, response);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        failure(t, null);
    }
}
