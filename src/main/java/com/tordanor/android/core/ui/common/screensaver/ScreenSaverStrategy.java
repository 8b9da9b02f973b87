/*
 * Contract for an idle screen saver covering input events, arming and disarming;
 * ScreenSaverManager implements it with a ten-minute timer.
 */
package com.tordanor.android.core.ui.common.screensaver;

public interface ScreenSaverStrategy {

    /**
     * User input: removes a shown screen saver and restarts the countdown if one is planned.
     */
    void anyEvent();

    /**
     * Starts the idle countdown.
     */
    void planScreenSaver();

    /**
     * Stops the countdown and removes a shown screen saver.
     */
    void cancelScreenSaver();
}
