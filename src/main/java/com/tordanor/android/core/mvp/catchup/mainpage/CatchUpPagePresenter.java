/*
 * Presenter contract of the catch-up main page; its only request is the list of recently watched
 * catch-ups.
 */
package com.tordanor.android.core.mvp.catchup.mainpage;

import com.tordanor.android.core.AppTordanor;

public interface CatchUpPagePresenter {

    /**
     * Reads the last watched catch-ups; the result reaches the view on the main thread.
     */
    void getLastWatchedCatchUp(AppTordanor app);
}
