/*
 * Holds one channel read from the channels table, built only by the channel DB code.
 */
package com.tordanor.android.core.db.channels;

import com.tordanor.android.core.data.TVChannel;

/**
 * A row of the channels table.
 */
public class DBChannelModel {
    private final TVChannel channel;

    DBChannelModel(TVChannel channel) {
        this.channel = channel;
    }

    public TVChannel getChannel() {
        return channel;
    }
}
