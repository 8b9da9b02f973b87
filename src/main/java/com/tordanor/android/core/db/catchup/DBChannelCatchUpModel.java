/*
 * Pairs a watched catch-up with a display name that may be null, as built by the catch-up DB
 * query.
 */
package com.tordanor.android.core.db.catchup;

import android.support.annotation.Nullable;

import com.tordanor.android.core.data.CatchupHelper;

/**
 * A watched catch-up with the name of its channel, null when the channel is not stored.
 */
public class DBChannelCatchUpModel {
    @Nullable
    private final String channelName;
    private final CatchupHelper catchupHelper;

    /**
     * Package-private, so only the catch-up DB code creates these.
     */
    DBChannelCatchUpModel(@Nullable String channelName, CatchupHelper catchupHelper) {
        this.channelName = channelName;
        this.catchupHelper = catchupHelper;
    }

    @Nullable
    public String getChannelName() {
        return channelName;
    }

    public CatchupHelper getCatchupHelper() {
        return catchupHelper;
    }
}
