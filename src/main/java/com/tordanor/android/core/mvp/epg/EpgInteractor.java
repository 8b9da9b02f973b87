/*
 * Contract for paging EPG data. startPagination takes one page or a list of pages, unSubscribe
 * stops the running load, and getStart and getEnd give the time window the requests cover.
 */
package com.tordanor.android.core.mvp.epg;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.db.channels.DBChannelModel;
import com.tordanor.android.core.network.OnResponseListener;

import java.util.List;

import retrofit2.Response;

public interface EpgInteractor {

    void startPagination(AppTordanor app, int page);

    void startPagination(AppTordanor app,List<Integer> pages);

    void unSubscribe();

    List<DBChannelModel> getAllChannelsFromTV(AppTordanor app);

    long getStart();

    long getEnd();

    /**
     * Adds these failure callbacks on top of OnResponseListener.
     */
    interface OnLoadFinished extends OnResponseListener {

        void onError(Throwable e);

        void onEmptyResponse();

        void onUnsuccessful(Response errorResponse);
    }
}
