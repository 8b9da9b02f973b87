/*
 * Presenter contract for catch-up lists: a view is attached through a setter and can be checked
 * for, and the loads fetch the channels or one channel's catch-ups.
 */
package com.tordanor.android.core.mvp.catchup;

public interface CatchUpListPresenter {

    void setCatchUpListView(CatchUpListView catchUpListView);

    void onDestroy();

    boolean hasCatchUpUListView();

    /**
     * Loads the channels that have catch-ups.
     */
    void getCatchUpChannels();

    /**
     * Loads the catch-ups of one channel.
     */
    void getCatchUps(long id);
}
