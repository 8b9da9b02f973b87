/*
 * Maps key-up events to switcher calls while a presenter is bound, and returns whether it used the
 * key so the caller can handle the rest. Digits from the main row and from the numeric keypad both
 * type a number, and up and down keys change channel.
 */
package com.tordanor.android.core.mvp.tv.logic;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

/**
 * Remote control keys: digits type a channel number, ENTER commits a typed number, up and down
 * (D-pad or channel keys) switch to the next and the previous channel.
 */
public class TVSwitchChannelKeyAndTouchDetectorImpl implements TVSwitchChannelKeyAndTouchDetector {
    /**
     * Null until bindPresenter and after unbindPresenter; while it is null, every key is declined.
     */
    @Nullable
    private TVChannelSwitcherPresenter presenter;

    /**
     * The key map does not depend on the context; the constructor takes it as TVActivity creates
     * the detector.
     */
    public TVSwitchChannelKeyAndTouchDetectorImpl(Context context) {
    }

    @Override
    public void bindPresenter(TVChannelSwitcherPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void unbindPresenter() {
        presenter = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (presenter == null) {
            return false;
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Key codes for 0 to 9 are consecutive, so subtracting KEYCODE_0 gives the digit:
            // KEYCODE_7 minus KEYCODE_0 is 7.
            presenter.typeChannelNumberDigit(keyCode - KeyEvent.KEYCODE_0);
            return true;
        }
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            // The keypad digit codes are consecutive too, and give the same digits.
            presenter.typeChannelNumberDigit(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
            return true;
        }
        switch (keyCode) {
            // Up moves to the next channel in list order and down to the previous one; the
            // presenter wraps at both ends.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                presenter.switchToNextChannel();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                presenter.switchToPreviousChannel();
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Without a typed number ENTER is left to the activity.
                if (presenter.isTyping()) {
                    presenter.switchChannelByTypedNumber();
                    return true;
                }
                return false;
            // Every other key returns false and is left to the caller.
            default:
                return false;
        }
    }
}
