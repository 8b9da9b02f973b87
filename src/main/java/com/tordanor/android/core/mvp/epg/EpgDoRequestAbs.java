/*
 * Fetches the programmes for one page of channel rows with a single server call. It collects the
 * page's channels from the adapter, asks RequestEngine for their EPG in the stored window, and
 * returns the channels from getCopy with the programmes attached. setDates and setAdapter must
 * come first, and the adapter is read again on every call.
 */
package com.tordanor.android.core.mvp.epg;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.network.TordanorServerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads one page of programmes synchronously: page p covers adapter positions p * limitOnPage up
 * to the next page. Subclasses decide what happens with the result.
 */
public abstract class EpgDoRequestAbs implements EpgDoRequest {
    /**
     * The window bounds are passed to getEpg unchanged; both are zero until setDates is called.
     */
    private long start;
    private long end;
    private ChannelsAdapter adapter;

    @Override
    public void setDates(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public void setAdapter(ChannelsAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * @return adapter position -> copy of the channel there, with its programmes of the window set
     * (an empty list when the server has none for it). Positions past the last row are left out.
     * @throws TordanorServerException when the server does not answer the request with success
     */
    @Override
    public Map<Integer, TVChannel> doRequest(AppTordanor appTordanor, int page, int limitOnPage) throws IOException, TordanorServerException {
        Map<Integer, TVChannel> pageChannels = new HashMap<>();
        List<Long> channelIds = new ArrayList<>();
        // The page's end is clamped to the row count. Example: with 45 rows and 20 per page, page
        // 2 covers rows 40 to 44, and page 3 gives an empty range.
        int last = Math.min((page + 1) * limitOnPage, adapter.getItemCount());
        for (int position = page * limitOnPage; position < last; position++) {
            TVChannel channel = adapter.getChannelByAdapterPosition(position);
            // Rows for which the adapter has no channel are skipped, so the result may have fewer
            // entries than the page has rows.
            if (channel != null) {
                pageChannels.put(position, channel);
                channelIds.add(channel.getId());
            }
        }
        // When the page holds no channels, no request is sent and the empty map is returned.
        if (channelIds.isEmpty()) {
            return pageChannels;
        }

        // The reply is keyed by channel id as decimal text, hence String.valueOf below.
        Map<String, List<Programme>> epg = RequestEngine.getInstance(appTordanor).getEpg(channelIds, start, end);
        for (Map.Entry<Integer, TVChannel> entry : pageChannels.entrySet()) {
            // The channel returned by getCopy, not the adapter's instance, gets the programmes and
            // replaces the map value.
            TVChannel channel = TVChannel.getCopy(entry.getValue());
            List<Programme> programmes = epg.get(String.valueOf(channel.getId()));
            channel.setAllChildrenList(programmes != null ? programmes : new ArrayList<Programme>());
            // Setting a value through the entry is allowed while iterating a HashMap because no
            // keys change.
            entry.setValue(channel);
        }
        return pageChannels;
    }
}
