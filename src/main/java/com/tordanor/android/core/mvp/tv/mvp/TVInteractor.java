/*
 * Contract of the TV data layer: it loads categories, a category's full channel list and paged
 * programmes, and reports every outcome to one OnLoadFinished listener. unSubscribe stops the
 * programme paging. Because OnLoadFinished extends OnResponseListener, the same listener can also
 * be handed to the network layer.
 */
package com.tordanor.android.core.mvp.tv.mvp;

import android.util.Pair;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.mvp.epg.ChannelsAdapter;
import com.tordanor.android.core.network.OnResponseListener;
import com.tordanor.android.core.ui.common.pagination.DataLoader;

import java.util.List;
import java.util.Map;

import retrofit2.Response;

public interface TVInteractor {

    void loadCategories(AppTordanor app);

    /**
     * Loads every channel of the category; with the database, also writes them to the channel table.
     */
    void loadMediaObjects(AppTordanor app, long categoryId);

    /**
     * Loads the programmes of the adapter's channels page by page, starting with the given pages;
     * each loaded page goes to the adapter and to onEpgLoaded.
     */
    void startEpgPagination(AppTordanor app, DataLoader dataLoader, ChannelsAdapter channelsAdapter, int itemsOnPage, List<Integer> pages);

    void unSubscribe();

    /**
     * One listener receives all outcomes; an empty reply, an unsuccessful reply and a thrown error
     * each have their own call.
     */
    interface OnLoadFinished extends OnResponseListener {

        void onEmptyResponse();

        void onUnsuccessful(Response errorResponse);

        void onError(Throwable e);

        /**
         * Receives the category's channels gathered over all of its pages, in server order.
         */
        void onMediaObjectsFinished(List<TVChannel> tvChannelList);

        /**
         * Category id and the ids of its channels, in their order.
         */
        void onListChannelIdForCategoryLoaded(Pair<Long, List<Long>> listForCategory);

        void onCategoriesLoadFinished(List<Category> categoryList);

        /**
         * @param epgMap channel id -> its programmes
         */
        void onEpgLoaded(Map<String, List<Programme>> epgMap);

        /**
         * The channel table now holds the last loaded channels.
         */
        void onSynchronizeDataBaseChannels();
    }
}
