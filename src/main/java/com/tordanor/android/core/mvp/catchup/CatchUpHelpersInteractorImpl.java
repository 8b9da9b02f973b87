/*
 * Loads the catch-up entries for one channel through RequestEngine and forwards the outcome to
 * finishedListener. The request carries a header value that UtilsCore builds from the channel id.
 * When the list comes back empty, the channel id is recovered from the response through
 * UtilsCore.getChannelIdFromXRequestIdHeader.
 */
package com.tordanor.android.core.mvp.catchup;

import android.util.Log;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.network.OnResponseListener;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.network.RetrofitMigrationCallback;
import com.tordanor.android.core.utils.UtilsCore;

import java.util.List;

import retrofit2.Response;

public class CatchUpHelpersInteractorImpl implements CatchUpHelpersInteractor {
    private final RetrofitMigrationCallback<List<CatchupHelper>> catchUpCallBack = new RetrofitMigrationCallback<List<CatchupHelper>>() {
        @Override
        public OnResponseListener getOnResponseListener() {
            // Returns null, unlike the channels interactor, so this callback supplies no
            // OnResponseListener.
            return null;
        }

        @Override
        public void success(final List<CatchupHelper> catchupHelpers, final Response response) {
            if (catchupHelpers != null && !catchupHelpers.isEmpty()) {
                // The id is taken from the first entry only; the ids of the other entries are not
                // checked.
                long channelId = catchupHelpers.get(0).getChannelId();
                finishedListener.onChannelsLoadFinished(catchupHelpers, channelId);
            } else {
                // With no entries there is no id to read from the body, so it is taken from the
                // response headers; response must be non-null here because its headers are read.
                Log.d("CatchUpHelperInteractor", "success channelId= "
                        + UtilsCore.getChannelIdFromXRequestIdHeader(response) + "\n" + "response.headers().get(\"X-Request-ID\")"
                        + response.headers().get("X-Request-ID"));
                finishedListener.onEmptyResponse(UtilsCore.getChannelIdFromXRequestIdHeader(response));
            }
        }

        @Override
        public void failure(final Throwable throwable, final Response error) {
            if (throwable != null)
                finishedListener.onError(throwable);
            if (error != null)
                finishedListener.onUnsuccessful(error);
        }
    };

    private CatchUpHelpersInteractor.OnLoadFinished finishedListener;

    public CatchUpHelpersInteractorImpl(OnLoadFinished finishedListener) {
        this.finishedListener = finishedListener;
    }

    @Override
    public void getCatchUps(AppTordanor app, long id) {
        // The header value derived from id travels with the request so that an empty reply can
        // still be tied back to this channel.
        RequestEngine.getInstance(app).getCatchUps(id, catchUpCallBack, UtilsCore.getXRequestIdHeader(id));
    }
}
