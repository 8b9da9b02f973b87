/*
 * Shared base for set-top-box screens that wires a screen-saver strategy and an announcement
 * presenter into the activity lifecycle. Every key, key-shortcut, touch and generic-motion
 * dispatch calls anyEvent on the strategy. The saver is planned on resume and cancelled on pause.
 * Dispatch also swallows media-button keys and, when the application reports itself as launcher,
 * turns the menu key into a jump to the main screen. The last pin-code success time is reset on
 * creation (unless the intent opts out), on restart, and on a resume while isOnPauseBackground is
 * set. The presenter reports back through showAnnouncements, onError or onUnsuccessful.
 */
package com.tordanor.android.stb.ui;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.GlobView;
import com.tordanor.android.core.data.AnnouncementList;
import com.tordanor.android.core.mvp.announcement.AnnouncePresenter;
import com.tordanor.android.core.mvp.announcement.AnnouncePresenterImpl;
import com.tordanor.android.core.mvp.announcement.AnnounceView;
import com.tordanor.android.core.ui.common.announcement.AnnounceActivity;
import com.tordanor.android.core.ui.common.pincode.PinCodeUtils;
import com.tordanor.android.core.ui.common.screensaver.ScreenSaverManager;
import com.tordanor.android.core.ui.common.screensaver.ScreenSaverStrategy;
import com.tordanor.android.core.utils.ErrorHandler;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.utils.UtilsStb;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public abstract class BaseStbActivity extends FundStbActivity implements GlobView, AnnounceView {
    /**
     * Intent extra read only on a fresh start; when it is absent the default is true, so the
     * pin-code timer is reset unless the caller passes false.
     */
    public static final String ARG_KEY_NEED_RESET_PIN_CODE_TIMER = "ARG_KEY_NEED_RESET_PIN_CODE_TIMER";
    protected AnnouncePresenter announcePresenter;
    private ScreenSaverStrategy screenSaverManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BaseStbActivity", "onCreate Bundle=" + savedInstanceState + getLocalClassName());
        // Must be assigned here because all four dispatch methods and onResume/onPause dereference
        // it without a null check.
        screenSaverManager = createScreenSaverManager();
        announcePresenter = new AnnouncePresenterImpl(this);

        // When restoring from saved state the extra is skipped, so the reset always happens.
        boolean isNeedResetLastTime = true;
        if (savedInstanceState == null) {
            isNeedResetLastTime = getIntent().getBooleanExtra(ARG_KEY_NEED_RESET_PIN_CODE_TIMER, true);
        }
        if (isNeedResetLastTime) {
            PinCodeUtils.resetLastSuccessTime();
        }
    }

    /**
     * Package-private factory so a class in this package can supply another strategy; it is called
     * once, from onCreate.
     */
    ScreenSaverStrategy createScreenSaverManager() {
        return new ScreenSaverManager(this);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(final KeyEvent event) {
        Log.d("BaseStbActivity", "dispatchKeyShortcutEvent +  event= " + event);
        screenSaverManager.anyEvent();
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        screenSaverManager.anyEvent();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(final MotionEvent event) {
        Log.d("BaseStbActivity", "dispatchGenericMotionEvent +  event= " + event);
        screenSaverManager.anyEvent();
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        Log.d("BaseStbActivity", "dispatchKeyEvent +  event= " + event);
        screenSaverManager.anyEvent();
        boolean consumed;

        // Both ACTION_DOWN and ACTION_UP are consumed so neither reaches super, but only the down
        // event navigates, so one press moves to the main screen once.
        if (((event.getKeyCode() == KeyEvent.KEYCODE_MENU) && ((AppTordanor) getApplication()).isLauncher())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                UtilsCore.moveToMainScreen(this, (AppTordanor) getApplication());
            }
            consumed = true;
        } else {
            consumed = super.dispatchKeyEvent(event);
        }

        return consumed;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("BaseStbActivity", "onRestart()" + getLocalClassName());
        PinCodeUtils.resetLastSuccessTime();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("BaseStbActivity", "onStart()" + getLocalClassName() + isOnPauseBackground);

    }

    /**
     * Read and cleared in onResume and cleared again in onStop; a pin-code reset on resume happens
     * only if something sets it true after the last clear.
     */
    protected boolean isOnPauseBackground;

    @Override
    protected void onResume() {
        Log.d("BaseStbActivity", "onResume()1 " + getLocalClassName() + isOnPauseBackground);
        // Planned on every resume and paired with cancelScreenSaver in onPause, so the saver is
        // never pending while the screen is paused.
        screenSaverManager.planScreenSaver();
        super.onResume();

        if (isOnPauseBackground) {
            PinCodeUtils.resetLastSuccessTime();
            Log.d("BaseStbActivity", "onResume() isOnPauseBackground");
        }

        // Cleared after the check so one background pause causes a single reset.
        isOnPauseBackground = false;
    }


    @Override
    protected void onPause() {
        Log.d("BaseStbActivity", "onPause() " + getLocalClassName());
        super.onPause();
        screenSaverManager.cancelScreenSaver();
    }

    @Override
    protected void onStop() {
        Log.d("BaseStbActivity", "onStop() " + getLocalClassName() + isOnPauseBackground);
        super.onStop();
        isOnPauseBackground = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d("BaseStbActivity", "onBackPressed() " + getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        Log.d("BaseStbActivity", "onDestroy() " + getLocalClassName());
        // Presenter is released before the activity is torn down by super.
        announcePresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean consumed;
        Log.d("BaseStbActivity", "onKeyUp()");

        // Media-button keys are consumed on both up and down, so the default activity handling
        // never sees them.
        if (UtilsStb.isMediaButtonKey(event)) {
            consumed = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            consumed = true;
            Log.d("BaseStbActivity", "onKeyUp() keyCode == KeyEvent.KEYCODE_MENU");
        } else {
            consumed = super.onKeyUp(keyCode, event);
        }
        return consumed;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean consumed;

        if (UtilsStb.isMediaButtonKey(event)) {
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    public void getAnnouncement() {
        announcePresenter.getAnnouncements((AppTordanor) getApplication());
    }

    @Override
    public void onError(Throwable throwable) {
        ErrorHandler.showThrowableError((AppTordanor) this.getApplication(), this, throwable);
    }

    @Override
    public void onUnsuccessful(Response response) {
        // The error body is printed to stderr and closed in finally even when reading throws; the
        // error dialog is shown in every case.
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                System.err.print(errorBody.string());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                errorBody.close();
            }
        }
        ErrorHandler.showNetworkError((AppTordanor) this.getApplication(), this, null, response);
    }

    @Override
    public void showAnnouncements(AnnouncementList announcements) {
        // A null list or an empty list opens nothing; only a non-empty list starts
        // AnnounceActivity.
        if (announcements != null && announcements.getAnnouncements() != null && announcements.getAnnouncements().size() > 0) {
            AnnounceActivity.showAnnouncements(this, announcements);
        }
    }

    protected abstract ServiceConnection getStatisticServiceConnection();

    @Override
    public boolean isSplash() {
        return false;
    }
}
