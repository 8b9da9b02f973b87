/*
 * Fetches announcements through the shared RequestEngine and passes a successful result to the
 * view given at construction. One callback instance serves every request, and it reads the view
 * field only when a reply arrives. That is why onDestroy only has to clear the field to stop late
 * replies from reaching a destroyed screen. Failures never reach the view.
 */
package com.tordanor.android.core.mvp.announcement;

import android.support.annotation.Nullable;
import android.util.Log;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.AnnouncementList;
import com.tordanor.android.core.network.OnResponseListener;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.network.RetrofitMigrationCallback;

import retrofit2.Response;

/**
 * Results that arrive after onDestroy are dropped.
 */
public class AnnouncePresenterImpl implements AnnouncePresenter {
    /**
     * Set once by the constructor and cleared by onDestroy; every use checks for null because
     * replies can still arrive afterwards.
     */
    @Nullable
    private AnnounceView view;

    /**
     * Supplies no OnResponseListener, so the announcement flag on this very reply does not ask for
     * the announcements again.
     */
    private final RetrofitMigrationCallback<AnnouncementList> announcementsCallback = new RetrofitMigrationCallback<AnnouncementList>() {
        @Override
        public OnResponseListener getOnResponseListener() {
            return null;
        }

        @Override
        public void success(AnnouncementList announcements, Response response) {
            if (view != null) {
                view.showAnnouncements(announcements);
            }
        }

        @Override
        public void failure(Throwable throwable, Response error) {
            // Announcements are not essential, so a failure is only logged.
            Log.w("AnnouncePresenter", "announcements failed: " + (error != null ? error.code() : throwable));
        }
    };

    public AnnouncePresenterImpl(AnnounceView view) {
        this.view = view;
    }

    @Override
    public void getAnnouncements(AppTordanor app) {
        // Each call starts a new request with the same callback, so overlapping calls each reach
        // the view when they succeed.
        RequestEngine.getInstance(app).getAnnouncements(announcementsCallback);
    }

    @Override
    public void onDestroy() {
        view = null;
    }
}
