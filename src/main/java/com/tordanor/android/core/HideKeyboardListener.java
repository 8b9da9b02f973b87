/*
 * Single callback that asks its owner to hide the soft keyboard.
 */
package com.tordanor.android.core;

/**
 * Asked to hide the soft keyboard, e.g. when a search field loses its purpose.
 */
public interface HideKeyboardListener {

    void onKeyboardHide();
}
