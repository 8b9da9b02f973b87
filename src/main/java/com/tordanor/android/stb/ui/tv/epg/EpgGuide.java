package com.tordanor.android.stb.ui.tv.epg;

import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.stb.ui.tv.TVActivity;

import java.util.List;

/**
 * Programme guide: one row per channel with the programmes of a time block.
 */
public interface EpgGuide {

    /**
     * Fills the guide and returns the page holding the current channel's row.
     */
    int prepareGuide(TVActivity.ChannelSwitchListener channelSwitchListener, List<TVChannel> channels, long from, long till, long currentChannelId);

    void selectChannel(long channelId);

    /**
     * Told when the selection leaves the shown time block.
     */
    interface OnSelectedTimeChanged {
        /**
         * @param selectedTime a time inside the block to show
         * @param selectFirst  true selects the block's first programme (moving forward), false the
         *                     one on air or the last one (moving back)
         */
        void onSelectedTimeChanged(long selectedTime, boolean selectFirst);
    }
}
