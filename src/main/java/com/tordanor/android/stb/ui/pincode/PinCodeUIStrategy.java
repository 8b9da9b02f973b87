/*
 * Declares the PIN entry UI contract: inflate the layout, prepare the fields, handle key-up, and
 * read, clear or unfocus the entered PIN.
 */
package com.tordanor.android.stb.ui.pincode;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public interface PinCodeUIStrategy {

    View inflatePinCodeLayout(Context context, ViewGroup pinCodeContainer);

    void preparePinCodeTVs(float textSize);

    boolean onKeyUp(int keyCode, KeyEvent event);

    String getEnteredPinCode();

    void resetPinCode();

    void resetPinViewFocus();
}
