/*
 * Pin entry for devices whose soft keyboard cannot be used, built on a single EditText from a
 * dedicated layout. preparePinCodeTVs masks the field with asterisks, limits it to
 * PIN_NUMBER_COUNT characters and attaches a key listener that appends digits on key-up, so digits
 * come from remote or hardware keys. PinCodeLogic.pinCodeEntered is reached two ways: through
 * onKeyUp on center or enter, which PinCodeLayout forwards, and through the pre-IME listener once
 * four characters are present. inflatePinCodeLayout must run first, because every other method
 * uses the field it looks up.
 */
package com.tordanor.android.stb.ui.pincode;

import android.content.Context;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordanor.android.core.ui.common.pincode.EditTextWithKeyImeListener;
import com.tordanor.android.core.ui.common.pincode.PinCodeLogic;
import com.tordanor.android.core.ui.common.pincode.PinCodeUtils;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;

/**
 * Some smart(mean :)) TV-boxes came without any accessible soft (touch) keyboards.
 * So we should to create UI for such devices
 */

public class PinCodeMeanUIStrategy
        implements PinCodeUIStrategy {
    private PinCodeLogic pinCodeLogic;
    private EditText pinCodeTv;


    PinCodeMeanUIStrategy(PinCodeLogic pinCodeLogic) {
        this.pinCodeLogic = pinCodeLogic;
    }

    @Override
    public View inflatePinCodeLayout(Context context, ViewGroup rootLayout) {
        // With rootLayout as the parent, inflate attaches the views to it and returns rootLayout
        // itself, so findViewById searches the whole pin layout.
        View layout = LayoutInflater.from(context).inflate(R.layout.stb_pincode_layout_for_magic_devices, rootLayout);

        pinCodeTv = (EditText) layout.findViewById(R.id.pin_code_tv_1);
        // The pre-IME listener is installed only when the layout supplies the custom EditText
        // subclass; a plain EditText gets no automatic submit and no back-key handling.
        if (pinCodeTv instanceof EditTextWithKeyImeListener) {
            ((EditTextWithKeyImeListener) pinCodeTv).setKeyPreImeListener(new EditTextWithKeyImeListener.KeyPreImeListener() {
                @Override
                public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                    boolean is_event_handled;
                    Log.d("PINCODE", "onKeyPreIme ");
                    String currentTextPinCode = getEnteredPinCode();
                    // This check comes before the back-key branch, so with four characters any
                    // key-up, back included, submits instead of hiding the keyboard. Example: the
                    // field holds 1234 and back is released, so pinCodeEntered runs.
                    if (currentTextPinCode != null && currentTextPinCode.length() == PinCodeLayout.PIN_NUMBER_COUNT && event.getAction() == KeyEvent.ACTION_UP) {
                        is_event_handled = true;
                        pinCodeLogic.pinCodeEntered();
                    } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        //hide keyboard
                        is_event_handled = UtilsCore.hideKeyboard(pinCodeTv);
                    } else {
                        is_event_handled = false;
                    }
                    return is_event_handled;
                }
            });
        }

        return layout;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean eventHandled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Runs no matter how many digits have been entered.
                pinCodeLogic.pinCodeEntered();
                // fall through: confirming the pin code also consumes the key
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left and right return true, so PinCodeLayout does not pass them on to
                // FrameLayout.
                eventHandled = true;
                break;
        }
        return eventHandled;
    }

    @Override
    public String getEnteredPinCode() {
        // Returns the raw digits; the asterisk transformation only changes what is drawn.
        return pinCodeTv.getText().toString();
    }

    @Override
    public void resetPinCode() {
        pinCodeTv.findFocus();
        pinCodeTv.setText("");
    }

    @Override
    public void resetPinViewFocus() {
        pinCodeTv.clearFocus();
    }

    @Override
    public void preparePinCodeTVs(float pinCodeTextSize) {
        // The length filter also applies to setText, so a fifth digit appended by the key listener
        // is cut off. Example: 1234 plus 5 becomes 12345, which the filter trims back to 1234.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(PinCodeLayout.PIN_NUMBER_COUNT);

        PinCodeUtils.AsteriskPasswordTransformationMethod transformation = new PinCodeUtils.AsteriskPasswordTransformationMethod();

        pinCodeTv.setTransformationMethod(transformation);
        pinCodeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, pinCodeTextSize);
        pinCodeTv.setFilters(fArray);

        // Replaces any listener set by an earlier call; this method also runs again from
        // onMeasure, so every setting is reapplied with the new text size.
        pinCodeTv.setOnKeyListener(numbersKeyListenerForSingleTV);
        pinCodeTv.requestFocus();
    }

    private View.OnKeyListener numbersKeyListenerForSingleTV = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.d("PINCODE", " numbersKeyListenerForSingleTV");
            boolean isEventHandled = false;
            if (v instanceof TextView) {
                // Digits come only from the release event, and the builder starts from the current
                // text, so each digit is appended at the end whatever the cursor position.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    StringBuilder text = new StringBuilder(((TextView) v).getText());
                    boolean isAppend = false;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_0: {
                            isAppend = true;
                            text.append("0");
                            break;
                        }
                        case KeyEvent.KEYCODE_1: {
                            isAppend = true;
                            text.append("1");
                            break;
                        }
                        case KeyEvent.KEYCODE_2: {
                            isAppend = true;
                            text.append("2");
                            break;
                        }
                        case KeyEvent.KEYCODE_3: {
                            isAppend = true;
                            text.append("3");
                            break;
                        }
                        case KeyEvent.KEYCODE_4: {
                            isAppend = true;
                            text.append("4");
                            break;
                        }
                        case KeyEvent.KEYCODE_5: {
                            isAppend = true;
                            text.append("5");
                            break;
                        }
                        case KeyEvent.KEYCODE_6: {
                            isAppend = true;
                            text.append("6");
                            break;
                        }
                        case KeyEvent.KEYCODE_7: {
                            isAppend = true;
                            text.append("7");
                            break;
                        }
                        case KeyEvent.KEYCODE_8: {
                            isAppend = true;
                            text.append("8");
                            break;
                        }
                        case KeyEvent.KEYCODE_9: {
                            isAppend = true;
                            text.append("9");
                            break;
                        }
                    }
                    // Keys other than 0-9 leave the event unconsumed, so the field's default
                    // handling still gets them.
                    if (isAppend) {
                        ((TextView) v).setText(text.toString());
                        isEventHandled = true;
                    }
                } else {
                    // Events other than key-up are consumed for digit keys so the EditText's own
                    // key handling does not insert the digit as well; other keys pass through.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_0:
                        case KeyEvent.KEYCODE_1:
                        case KeyEvent.KEYCODE_2:
                        case KeyEvent.KEYCODE_3:
                        case KeyEvent.KEYCODE_4:
                        case KeyEvent.KEYCODE_5:
                        case KeyEvent.KEYCODE_6:
                        case KeyEvent.KEYCODE_7:
                        case KeyEvent.KEYCODE_8:
                        case KeyEvent.KEYCODE_9:
                            isEventHandled = true;
                    }
                }
            } else {
                throw new ClassCastException("this view does not extend the TextView ");
            }
            return isEventHandled;
        }
    };
}
