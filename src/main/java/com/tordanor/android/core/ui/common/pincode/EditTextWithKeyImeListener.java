/*
 * A host installs one KeyPreImeListener with setKeyPreImeListener. onKeyPreIme offers each key to
 * that listener and falls back to EditText's own handling only when no listener is set or the
 * listener returns false.
 */
package com.tordanor.android.core.ui.common.pincode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that lets a listener see keys before the input method does.
 */
public class EditTextWithKeyImeListener extends EditText {

    public interface KeyPreImeListener {
        /**
         * @return true if the key is consumed
         */
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    /**
     * Holds a single listener: setting a new one replaces the old one, and null removes it.
     */
    private KeyPreImeListener keyPreImeListener;

    public EditTextWithKeyImeListener(Context context) {
        super(context);
    }

    /**
     * The AttributeSet constructor is the one that layout inflation uses.
     */
    public EditTextWithKeyImeListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithKeyImeListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Short-circuit evaluation means a consumed key never reaches super; for example, a BACK
        // key consumed here is not passed on to the input method.
        return (keyPreImeListener != null && keyPreImeListener.onKeyPreIme(keyCode, event))
                || super.onKeyPreIme(keyCode, event);
    }
}
