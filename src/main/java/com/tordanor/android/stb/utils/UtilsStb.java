/*
 * Sorts remote-control key events into transport keys and all other keys.
 */
package com.tordanor.android.stb.utils;

import android.view.KeyEvent;

public class UtilsStb {

    /**
     * True for the remote's transport keys (play, pause, stop, rewind, fast forward, next,
     * previous, record).
     */
    public static boolean isMediaButtonKey(KeyEvent event) {
        // Only the key code is read, so a key's down and up events both count. Volume, channel,
        // D-pad and any unlisted key fall to default and give false.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return true;
            default:
                return false;
        }
    }
}
