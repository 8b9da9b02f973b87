/*
 * Callbacks the TV presenter uses to deliver categories, a category's channels, grid programmes
 * and the empty-reply case; the error and announcement callbacks come from the inherited GlobView.
 */
package com.tordanor.android.core.mvp.tv.mvp;

import com.tordanor.android.core.GlobView;
import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;

import java.util.List;
import java.util.Map;

public interface TVView extends GlobView {

    void categoriesLoaded(List<Category> categories);

    void onEmptyResponse();

    /**
     * @param epgMap channel id -> its programmes
     */
    void epgForChannelLoaded(Map<String, List<Programme>> epgMap);

    /**
     * The channels of the requested category.
     */
    void mediaObjectsLoaded(List<TVChannel> channels);
}
