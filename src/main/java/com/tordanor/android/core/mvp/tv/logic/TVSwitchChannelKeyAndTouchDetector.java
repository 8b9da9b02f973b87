/*
 * Contract of the input translator that is attached to a channel switcher presenter and detached
 * again by unbindPresenter.
 */
package com.tordanor.android.core.mvp.tv.logic;

import android.view.KeyEvent;

/**
 * Turns user input into calls on the TVChannelSwitcherPresenter it is bound to.
 */
public interface TVSwitchChannelKeyAndTouchDetector {

    void bindPresenter(TVChannelSwitcherPresenter presenter);

    void unbindPresenter();

    /**
     * @return true when the key switched or typed a channel
     */
    boolean onKeyUp(int keyCode, KeyEvent event);
}
