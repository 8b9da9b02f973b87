/*
 * A FrameLayout that shows a masked pin entry field with warning and wrong-pin messages, and acts
 * as the view side of PinCodeLogic. At construction it reads style attributes and then picks a UI
 * strategy from the device issue set: the single-field strategy for devices flagged with the
 * keyboard input issue, the simple one otherwise. Input, reset, focus and the entered text are
 * delegated to that strategy. PinCodeLogic is built with this view and uses the PinCodeView
 * methods to show or hide the layout and the wrong-pin message.
 */
package com.tordanor.android.stb.ui.pincode;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tordanor.android.core.data.Issues;
import com.tordanor.android.core.data.MediaObject;
import com.tordanor.android.core.ui.common.pincode.PinCodeLogic;
import com.tordanor.android.core.ui.common.pincode.PinCodeUtils;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;

import java.util.Set;

public class PinCodeLayout
        extends FrameLayout
        implements PinCodeLogic.PinCodeView {
    /**
     * Pin length; the single-field strategy uses it as the field's length filter and its submit
     * threshold, and onMeasure divides the width by it.
     */
    public static final int PIN_NUMBER_COUNT = 4;

    private TextView incorrectTv;
    private boolean isAnimated;
    private boolean isResetSuccessTime;
    private float pinCodeTextSize;
    private PinCodeLogic pinCodeLogic;
    private PinCodeUIStrategy pinCodeUIStrategy;
    private float warningTextSize;
    private static final int PIN_CODE_ANIMATION_DURATION = 400;
    private static final int WIDTH_RATIO = 1;
    private static final int HEIGHT_RATIO = 1;
   
    /**
     * With no attributes, obtainStyleAttributes reads nothing but the default warning size. The
     * pin size stays 0 and both flags stay false; onMeasure then works out the pin text size.
     */
    public PinCodeLayout(Context context) {
        super(context);
        // Must run before initComponent, which reads the sizes and the flag this sets.
        obtainStyleAttributes(null, 0, 0);
        initComponent(context);
    }

    public PinCodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        obtainStyleAttributes(attrs, 0, 0);
        initComponent(context);
    }

    public PinCodeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainStyleAttributes(attrs, defStyleAttr, 0);
        initComponent(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PinCodeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        obtainStyleAttributes(attrs, defStyleAttr, defStyleRes);
        initComponent(context);
    }

    private void initComponent(Context context) {
        Set<String> currentIssues = UtilsCore.getDevicesIssues(getContext());
        // A null issue set counts as no issues, so the simple strategy is chosen.
        boolean isMagicDevices = currentIssues != null && currentIssues.contains(Issues.INPUT_KEYBOARD_IS_MEAN.getIssuesDescription());
        pinCodeLogic = new PinCodeLogic(this);
        if (isMagicDevices) {
            pinCodeUIStrategy = new PinCodeMeanUIStrategy(pinCodeLogic);
        } else {
            pinCodeUIStrategy = new PinCodeSimpleUIStrategy(pinCodeLogic);
        }

        // The strategy inflates its layout into this view; the warning and incorrect-message views
        // looked up below must exist in whichever layout it inflates.
        pinCodeUIStrategy.inflatePinCodeLayout(context, this);

        TextView warningTv = (TextView) findViewById(R.id.pin_code_warning);
        warningTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, warningTextSize);

        incorrectTv = (TextView) findViewById(R.id.pin_code_incorrect_password_tv);
        incorrectTv.setVisibility(INVISIBLE);
        incorrectTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, warningTextSize);

        if (isResetSuccessTime) {
            PinCodeUtils.resetLastSuccessTime();
        }
        // Passes 0 when no attributes were given; onMeasure then computes a real size and calls
        // this again.
        pinCodeUIStrategy.preparePinCodeTVs(pinCodeTextSize);
    }

    private void obtainStyleAttributes(AttributeSet attrs, int defStyle, int defStyleRes) {
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.StbPinCodeLayout,
                    defStyle, defStyleRes);
            try {
                // Attributes that are missing fall back to the shared dimension resources and to
                // false flags.
                warningTextSize = a.getDimension(R.styleable.StbPinCodeLayout_text_warning_size, getContext().getResources().getDimension(R.dimen.stb_main_font_size));
                isAnimated = a.getBoolean(R.styleable.StbPinCodeLayout_animation, false);
                isResetSuccessTime = a.getBoolean(R.styleable.StbPinCodeLayout_reset_success_time, false);
                pinCodeTextSize = a.getDimension(R.styleable.StbPinCodeLayout_text_pin_code_size, getContext().getResources().getDimension(R.dimen.stb_pin_code_text_size));
            } catch (Exception e) {
                // If reading fails, the fields keep the values they already had (0 or false), and
                // the finally block still recycles the TypedArray.
                Crashlytics.logException(e);
                e.printStackTrace();
            } finally {
                a.recycle();
            }
        } else {
            warningTextSize = getContext().getResources().getDimension(R.dimen.stb_main_font_size);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only a measure pass that finds a zero size computes it; once set, the size is kept even
        // if the width changes.
        if (pinCodeTextSize == 0) {
            // Width is divided by 1 * 4 * (1 * 2) = 8 in integer math. Example: 640 px gives 80,
            // which the next lines cap at the stb_pin_code_text_size dimension, so the smaller of
            // the two is used. A width of 0 leaves the size at 0, so it is computed again on the
            // next measure.
            int pinCodeTextSizeMeasured = MeasureSpec.getSize(widthMeasureSpec) / (WIDTH_RATIO * PIN_NUMBER_COUNT * (HEIGHT_RATIO * 2));
            pinCodeTextSize = getContext().getResources().getDimension(R.dimen.stb_pin_code_text_size);
            pinCodeTextSize = pinCodeTextSizeMeasured > pinCodeTextSize ? pinCodeTextSize : pinCodeTextSizeMeasured;
            Log.d("PINCODE", "pinCodeTextSize onMeasure = " + pinCodeTextSize + "//widthMeasureSpec/" + widthMeasureSpec + "//heightMeasureSpec/" + heightMeasureSpec);
            pinCodeUIStrategy.preparePinCodeTVs(pinCodeTextSize);
        }
        Log.d("PINCODE", "pinCodeTextSize onMeasure = " + pinCodeTextSize + "//pinCodeTv1.getMeasuredWidth()/");
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) {
            // Any hide, including showLayout(false), also drops the soft keyboard.
            UtilsCore.hideKeyboard(this);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("PINCODE", " " + event);
        // The strategy sees the key first; only keys it leaves unconsumed reach FrameLayout.
        return pinCodeUIStrategy.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void addPinCodeClient(PinCodeLogic.PinCodeClient pinCodeClient) {
        pinCodeLogic.addPinCodeClient(pinCodeClient);
    }

    @Override
    public void resetPinCode() {
        pinCodeUIStrategy.resetPinCode();
    }

    @Override
    public void resetFocus() {
        pinCodeUIStrategy.resetPinViewFocus();
        clearFocus();
    }

    @Override
    public void showPinCode(final MediaObject mediaObject) {
        // The media object is not used; showing always clears an earlier wrong-pin message and
        // empties the entered pin.
        incorrectTv.setVisibility(INVISIBLE);
        showLayout(true);
        resetPinCode();
    }

    @Override
    public void showLayout(boolean show) {
        Log.d("ANIM", "showLayout " + show);
        if (isAnimated) {
            if (show) {
                Log.d("ANIM", "show ");
                setVisibility(VISIBLE);
            } else {
                Log.d("ANIM", "hide ");
                setVisibility(GONE);
            }
        } else {
            setVisibility(show ? VISIBLE : GONE);
            Log.d("PinCodeLayout", "8888 findFocus()= " + findFocus() + hasFocus());
        }
    }

    @Override
    public void showLayoutWithIncorrectPinCodeMessage() {
         if (incorrectTv != null)
             incorrectTv.setVisibility(VISIBLE);
    }

    @Override
    public String getEnteredPinCode() {
        return pinCodeUIStrategy.getEnteredPinCode();
    }

    @Override
    public Context getApplicationContext() {
        // Gives PinCodeLogic the application context rather than the view's own context.
        return getContext().getApplicationContext();
    }
}
