package com.tordanor.android.stb.ui.tv;

/**
 * A player whose speed can be managed: normal play, or a rewind / fast-forward speed mode.
 */
public interface PlayerManagable {

    /**
     * Told when the player's speed mode changes.
     */
    interface SpeedModeChangingListener {
        /**
         * @param speed 0 for normal play; negative rewinds and positive fast-forwards at |speed|
         *              times real time
         */
        void onSpeedModeChanged(int speed);
    }
}
