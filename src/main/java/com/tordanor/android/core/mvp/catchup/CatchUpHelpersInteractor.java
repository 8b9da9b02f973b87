/*
 * Contract for loading the catch-up entries of one channel by id; the listener gets the entries or
 * an empty result, both tagged with the channel id, or a thrown error or unsuccessful response.
 */
package com.tordanor.android.core.mvp.catchup;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.network.OnResponseListener;

import java.util.List;

import retrofit2.Response;

public interface CatchUpHelpersInteractor {

    void getCatchUps(AppTordanor appTordanor, long id);

    interface OnLoadFinished extends OnResponseListener {
        void onChannelsLoadFinished(List<CatchupHelper> catchUps, long channelId);

        void onEmptyResponse(long channelId);

        void onError(Throwable t);

        void onUnsuccessful(Response response);
    }
}
