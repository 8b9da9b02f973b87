/*
 * Keeps the ordered channel rows that a list or grid shows, and answers lookups by position and by
 * id. setChannels replaces the whole list, while updateChannels swaps in single rows that are
 * loaded later. Every method locks the instance, so a lookup never sees a list that is half
 * replaced.
 */
package com.tordanor.android.core.mvp.tv;

import android.support.annotation.Nullable;

import com.tordanor.android.core.data.TVChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Channels by adapter position. Pages of channels with programmes are merged into the list as
 * they arrive; page requests read it from a background thread, hence the synchronisation.
 */
public class ChannelStorage {
    /**
     * An index in this list is the adapter position; the list is only read or changed under the
     * instance lock.
     */
    private final List<TVChannel> channels = new ArrayList<>();

    /**
     * @return the channel at the position, or null outside the list
     */
    @Nullable
    public synchronized TVChannel getChannel(int position) {
        if (position < 0 || position >= channels.size()) {
            return null;
        }
        return channels.get(position);
    }

    public synchronized int getChannelsSize() {
        return channels.size();
    }

    /**
     * Replaces the rows of a loaded page. A row is only replaced by the same channel, so a page
     * loaded for a list that has since been replaced changes nothing.
     */
    public synchronized void updateChannels(Map<Integer, TVChannel> pageChannels) {
        for (Map.Entry<Integer, TVChannel> entry : pageChannels.entrySet()) {
            int position = entry.getKey();
            TVChannel channel = entry.getValue();
            // Example: if a page for rows 0 to 19 arrives after row 5 has come to hold a channel
            // with another id, the stored row 5 is kept; positions past the end are ignored.
            if (position >= 0 && position < channels.size() && channels.get(position).getId() == channel.getId()) {
                channels.set(position, channel);
            }
        }
    }

    public synchronized void setChannels(@Nullable List<TVChannel> channelList) {
        // Clearing and refilling in one locked call means readers never see an empty list in
        // between; a null argument leaves the storage empty.
        channels.clear();
        if (channelList != null) {
            channels.addAll(channelList);
        }
    }

    /**
     * @return the position of the channel with this id, or -1
     */
    public synchronized int findChannelById(long channelId) {
        // Linear scan in row order; if ids repeat, the first match wins.
        for (int position = 0; position < channels.size(); position++) {
            if (channels.get(position).getId() == channelId) {
                return position;
            }
        }
        return -1;
    }

    @Nullable
    public synchronized TVChannel getChannelById(long channelId) {
        int position = findChannelById(channelId);
        // Both calls hold the same reentrant lock, so the position is still valid when it is read.
        return position != -1 ? channels.get(position) : null;
    }

    /**
     * @return the position of the channel (channels are equal by id), or -1
     */
    public synchronized int getAdapterPositionBtChannel(TVChannel channel) {
        // Uses indexOf, so the match follows TVChannel's equals.
        return channels.indexOf(channel);
    }
}
