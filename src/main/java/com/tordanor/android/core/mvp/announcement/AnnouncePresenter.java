/*
 * Contract for loading announcements with the app's context, and for releasing the view when the
 * screen goes away.
 */
package com.tordanor.android.core.mvp.announcement;

import com.tordanor.android.core.AppTordanor;

public interface AnnouncePresenter {

    /**
     * Loads the announcements and hands them to the view.
     */
    void getAnnouncements(AppTordanor app);

    void onDestroy();
}
