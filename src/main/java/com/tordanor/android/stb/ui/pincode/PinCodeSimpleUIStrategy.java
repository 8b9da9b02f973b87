/*
 * Builds a PIN entry from an inflated layout of up to four EditText fields and turns
 * remote-control keys into digits. Each field's key listener writes the pressed digit into that
 * field on key-up. The shared text watcher then either submits through PinCodeLogic, once the
 * joined text reaches PIN_NUMBER_COUNT characters, or moves focus to the first empty field.
 * inflatePinCodeLayout must run first, because it fills editTextsList, which every other method
 * reads. preparePinCodeTVs must run before typing, because it attaches the listeners.
 */
package com.tordanor.android.stb.ui.pincode;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordanor.android.core.ui.common.pincode.PinCodeLogic;
import com.tordanor.android.core.ui.common.pincode.PinCodeUtils;
import com.tordanor.android.stb.R;

import java.util.ArrayList;

public class PinCodeSimpleUIStrategy implements PinCodeUIStrategy {
    private PinCodeLogic pinCodeLogic;
    /**
     * Fields in on-screen order, and the order matters: getEnteredPinCode joins them in this order
     * and findEmptyPinCodeTV returns the first empty one by index. It stays null until
     * inflatePinCodeLayout runs.
     */
    private ArrayList<View> editTextsList;
    /**
     * Kept apart from the list so resetPinCode can reach the first field directly.
     */
    private EditText pinCodeTv1;

    PinCodeSimpleUIStrategy(PinCodeLogic pinCodeLogic) {
        this.pinCodeLogic = pinCodeLogic;
    }

    @Override
    public View inflatePinCodeLayout(Context context, ViewGroup viewGroup) {
        // With a non-null root, LayoutInflater attaches the layout to viewGroup and returns
        // viewGroup itself, so the lookups below search the whole container.
        View mainView = LayoutInflater.from(context).inflate(R.layout.stb_pincode_layout, viewGroup);
        pinCodeTv1 = (EditText) mainView.findViewById(R.id.pin_code_tv_1);
        EditText pinCodeTv2 = (EditText) mainView.findViewById(R.id.pin_code_tv_2);
        EditText pinCodeTv3 = (EditText) mainView.findViewById(R.id.pin_code_tv_3);
        EditText pinCodeTv4 = (EditText) mainView.findViewById(R.id.pin_code_tv_4);

        // The first field is added without a null check, while the other three are optional; a
        // layout with fewer fields gives a shorter list and so a shorter PIN.
        editTextsList = new ArrayList<>(PinCodeLayout.PIN_NUMBER_COUNT);
        editTextsList.add(pinCodeTv1);
        if (pinCodeTv2 != null)
            editTextsList.add(pinCodeTv2);
        if (pinCodeTv3 != null)
            editTextsList.add(pinCodeTv3);
        if (pinCodeTv4 != null)
            editTextsList.add(pinCodeTv4);

        return mainView;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("PINCODE", " onKeyUp " + keyCode);
        // Enter and D-pad center submit whatever is entered so far. Returning true marks left and
        // right as handled too, so the caller does not process them further.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                pinCodeLogic.pinCodeEntered();
                // falls through: the key is consumed as well
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String getEnteredPinCode() {
        // Empty fields add nothing, so the length equals the number of filled fields; for example
        // "1","2","","" gives "12".
        StringBuilder pinCodeBuilder = new StringBuilder(PinCodeLayout.PIN_NUMBER_COUNT);
        for (View pinCodeTV : editTextsList) {
            pinCodeBuilder.append(((TextView) pinCodeTV).getText());
        }
        return pinCodeBuilder.toString();
    }

    @Override
    public void resetPinCode() {
        pinCodeTv1.findFocus();
        // Once preparePinCodeTVs has attached the watcher, each setText here fires
        // afterTextChanged once.
        for (View pinCodeTV : editTextsList) {
            ((TextView) pinCodeTV).setText("");
        }
    }

    @Override
    public void resetPinViewFocus() {
        for (View view : editTextsList) {
            view.clearFocus();
        }
    }

    @Override
    public void preparePinCodeTVs(float pinCodeTextSize) {
        // The list must not be empty. Only the first field's type is checked, and the loop then
        // casts every entry to TextView.
        View eTextView = editTextsList.get(0);

        if (eTextView instanceof TextView) {
            // A single transformation instance is shared by all fields.
            PinCodeUtils.AsteriskPasswordTransformationMethod passwordTransformationMethod = new PinCodeUtils.AsteriskPasswordTransformationMethod();

            for (View view : editTextsList) {
                // Without this call, digit keys are not intercepted and the watcher never runs, so
                // no automatic submit or focus move happens.
                view.setOnKeyListener(numbersKeyListener);
                ((TextView) view).setTransformationMethod(passwordTransformationMethod);
                ((TextView) view).addTextChangedListener(textWatcher);
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, pinCodeTextSize);
            }
        }
    }

    /**
     * Returns the index of the first TextView with empty text, or -1 when every field is filled
     * (non-TextView entries are skipped).
     */
    private int findEmptyPinCodeTV() {
        for (int index = 0; index < editTextsList.size(); index++) {
            View view = editTextsList.get(index);
            if (view instanceof TextView) {
                if (TextUtils.isEmpty(((TextView) view).getText()))
                    return index;
            }
        }

        return -1;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d("PINCODE", " afterTextChanged");
            String currentEnteredPinCode = getEnteredPinCode();
            // Four characters submits the PIN. Otherwise focus jumps to the first empty field, if
            // any, which moves the cursor forward after each digit and back to the start after a
            // reset.
            if (currentEnteredPinCode != null && currentEnteredPinCode.length() == PinCodeLayout.PIN_NUMBER_COUNT) {
                pinCodeLogic.pinCodeEntered();
            } else {
                int emptyIndex = findEmptyPinCodeTV();
                if (emptyIndex != -1) {
                    View editableTV = editTextsList.get(emptyIndex);
                    editableTV.requestFocus();
                }
            }
        }
    };

    /**
     * Key-up of a digit key replaces the field's whole text with that single digit, so a filled
     * field is overwritten rather than appended to; the setText then triggers textWatcher.
     * Non-digit keys return false and get default handling.
     */
    private View.OnKeyListener numbersKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.d("PINCODE", " numbersKeyListener v.isFocused()" + v.isFocused());
            // Passing this check is not enough for a view that is a TextView but not an EditText:
            // the cast below would still throw ClassCastException.
            if (!(v instanceof TextView))
                throw new ClassCastException("this view does not extend the TextView ");

            int action = event.getAction();
            if (action == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_0:
                        ((EditText) v).setText("0");
                        return true;
                    case KeyEvent.KEYCODE_1:
                        ((EditText) v).setText("1");
                        return true;
                    case KeyEvent.KEYCODE_2:
                        ((EditText) v).setText("2");
                        return true;
                    case KeyEvent.KEYCODE_3:
                        ((EditText) v).setText("3");
                        return true;
                    case KeyEvent.KEYCODE_4:
                        ((EditText) v).setText("4");
                        return true;
                    case KeyEvent.KEYCODE_5:
                        ((EditText) v).setText("5");
                        return true;
                    case KeyEvent.KEYCODE_6:
                        ((EditText) v).setText("6");
                        return true;
                    case KeyEvent.KEYCODE_7:
                        ((EditText) v).setText("7");
                        return true;
                    case KeyEvent.KEYCODE_8:
                        ((EditText) v).setText("8");
                        return true;
                    case KeyEvent.KEYCODE_9:
                        ((EditText) v).setText("9");
                        return true;
                    default:
                        return false;
                }
            } else {
                // Digit key-down and other actions are consumed, so the field's own key handling
                // never inserts the character a second time; only the up event writes the digit.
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
                        return true;
                    default:
                        return false;
                }
            }
        }
    };
}
