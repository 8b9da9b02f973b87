/*
 * Configures a paging request before it runs: the time window to ask programmes for, and the
 * adapter whose rows choose the channels.
 */
package com.tordanor.android.core.mvp.epg;

import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.ui.common.pagination.engine.PaginationEngine;

import java.util.Map;

/**
 * Page request for the programmes of a ChannelsAdapter's channels in a time window.
 */
public interface EpgDoRequest extends PaginationEngine.DoRequest<Map<Integer, TVChannel>> {

    /**
     * Time window in epoch milliseconds.
     */
    void setDates(long start, long end);

    /**
     * The adapter is read each time a page is requested, so it must be set before paging starts.
     */
    void setAdapter(ChannelsAdapter adapter);
}
