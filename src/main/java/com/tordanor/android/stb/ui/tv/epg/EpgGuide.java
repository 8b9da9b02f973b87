package com.tordanor.android.stb.ui.tv.epg;

/**
 * Callbacks between the programme guide (EpgQuickChannelSelection) and its rows.
 */
public interface EpgGuide {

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
