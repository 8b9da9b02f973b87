/*
 * Screen contract of the EPG grid: it is told of an empty reply or given the channel rows along
 * with the time window to draw.
 */
package com.tordanor.android.core.mvp.epg;

import com.tordanor.android.core.GlobView;
import com.tordanor.android.core.data.TVChannel;

import java.util.List;

public interface EpgView extends GlobView {

    void onEmptyResponse();

    /**
     * The channels of the guide and its time window [from, till] in epoch milliseconds.
     */
    void mediaObjectsLoaded(List<TVChannel> channels, long from, long till);
}
