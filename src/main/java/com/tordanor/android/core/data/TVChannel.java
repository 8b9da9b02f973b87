/*
 * Live channel with logos, rewind settings, a lock flag, a stream URL and an order, plus a
 * programme list that starts null and is filled later. Identity is the channel id alone: equals
 * and hashCode ignore every other field, so a refreshed or copied channel is the same key in sets
 * and maps as the stale one. getCopy gives a copy whose list can be changed without touching the
 * original's list.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Live TV channel. Its programmes arrive separately (null until set). Two channels are equal when
 * their ids are.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TVChannel extends Channel {
    private int channelNumber;
    private String bigLogoUrl;
    private String smallLogoUrl;
    /**
     * Whether rewind is allowed at all; rewindWindow gives how far back it reaches.
     */
    private boolean liveRewind;
    /**
     * Seconds back from live that can be rewound.
     */
    private long rewindWindow;
    private boolean locked;
    private String url;
    private OrderType orderType;
    /**
     * Null means not loaded yet, while an empty list means loaded with no programmes.
     */
    private List<Programme> programmes;

    /**
     * A copy with its own programme list, so changes to the list do not reach the original.
     */
    public static TVChannel getCopy(TVChannel channel) {
        TVChannel copy = new TVChannel();
        copy.setId(channel.getId());
        copy.setName(channel.getName());
        copy.channelNumber = channel.channelNumber;
        copy.bigLogoUrl = channel.bigLogoUrl;
        copy.smallLogoUrl = channel.smallLogoUrl;
        copy.liveRewind = channel.liveRewind;
        copy.rewindWindow = channel.rewindWindow;
        copy.locked = channel.locked;
        copy.url = channel.url;
        copy.orderType = channel.orderType;
        // The list is new but the Programme objects in it are shared, so editing one programme
        // still shows in the original.
        copy.programmes = channel.programmes == null ? null : new ArrayList<>(channel.programmes);
        return copy;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getBigLogoUrl() {
        return bigLogoUrl;
    }

    public void setBigLogoUrl(String bigLogoUrl) {
        this.bigLogoUrl = bigLogoUrl;
    }

    public String getSmallLogoUrl() {
        return smallLogoUrl;
    }

    public void setSmallLogoUrl(String smallLogoUrl) {
        this.smallLogoUrl = smallLogoUrl;
    }

    public boolean isLiveRewind() {
        return liveRewind;
    }

    public void setLiveRewind(boolean liveRewind) {
        this.liveRewind = liveRewind;
    }

    public long getRewindWindow() {
        return rewindWindow;
    }

    public void setRewindWindow(long rewindWindow) {
        this.rewindWindow = rewindWindow;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public List<Programme> getAllChildrenList() {
        return programmes;
    }

    public void setAllChildrenList(List<Programme> programmes) {
        this.programmes = programmes;
    }

    public boolean isChildItemsLoaded() {
        return programmes != null;
    }

    @Override
    public boolean equals(Object o) {
        // Matches by id only, so a subclass instance with the same id is also equal.
        return this == o || (o instanceof TVChannel && ((TVChannel) o).getId() == getId());
    }

    @Override
    public int hashCode() {
        // Same mixing as Long.hashCode: id 5 gives 5, while id 4294967297 gives 4294967297 ^ 1 =
        // 4294967296, which casts to 0.
        return (int) (getId() ^ (getId() >>> 32));
    }
}
