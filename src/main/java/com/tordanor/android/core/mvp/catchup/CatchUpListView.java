/*
 * Screen contract for catch-up lists: it receives the channels that have catch-ups and, per
 * channel, catch-ups grouped by date, with separate calls for empty replies.
 */
package com.tordanor.android.core.mvp.catchup;

import com.tordanor.android.core.GlobView;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.TVChannel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public interface CatchUpListView extends GlobView {

    void onEmptyChannelsResponse();

    /**
     * Carries the channel id because empty replies for different channels arrive through this one
     * call.
     */
    void onEmptyCatchUpsResponse(long channelId);

    /**
     * Creates the view's CatchUpListPresenter.
     */
    void catchUpListPresenterCreate();

    void setChannels(List<TVChannel> channels);

    /**
     * The catch-ups of channelId grouped by their date.
     */
    void setCatchUps(HashMap<Date, ArrayList<CatchupHelper>> catchUpMap, long channelId);
}
