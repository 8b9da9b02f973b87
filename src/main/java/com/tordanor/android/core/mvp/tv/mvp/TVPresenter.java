/*
 * Contract of the TV screen's presenter: a view is bound, categories and a category's channels are
 * requested, the grid's programmes are paged and watch history is stored, with replies reaching
 * the view through TVView callbacks.
 */
package com.tordanor.android.core.mvp.tv.mvp;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.mvp.epg.EpgPresenter;

import java.util.Date;
import java.util.List;

public interface TVPresenter {

    /**
     * In TVPresenterImpl this replaces any earlier view, so callbacks arriving after it go to the
     * new one.
     */
    void onBind(TVView view);

    void loadCategories();

    /**
     * In TVPresenterImpl the id goes to the interactor's loadMediaObjects, and the channels return
     * through TVView.mediaObjectsLoaded.
     */
    void loadMediaItems(long categoryId);

    /**
     * The observer is told when the channel table has been written, and is destroyed with this
     * presenter.
     */
    void addObserver(EpgPresenter observer);

    /**
     * Loads the programmes of the channel grid, starting with the given pages.
     */
    void startPagination(AppTordanor app, List<Integer> pages);

    /**
     * Stores that the channel was watched from from to till.
     */
    void saveWatchedChannel(TVChannel channel, Date from, Date till);

    void onDestroy();
}
