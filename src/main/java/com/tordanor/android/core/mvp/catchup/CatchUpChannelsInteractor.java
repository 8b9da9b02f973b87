/*
 * Contract for loading catch-up channels: getCatchUpChannels starts a request, and the nested
 * listener reports a channel list, an empty result, a thrown error or an unsuccessful response.
 */
package com.tordanor.android.core.mvp.catchup;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.network.OnResponseListener;

import java.util.List;

import retrofit2.Response;

public interface CatchUpChannelsInteractor {

    void getCatchUpChannels(AppTordanor app);

    interface OnLoadFinished extends OnResponseListener {
        void onChannelsLoadFinished(List<TVChannel> channels);

        void onEmptyResponse();

        void onError(Throwable t);

        void onUnsuccessful(Response response);
    }
}
