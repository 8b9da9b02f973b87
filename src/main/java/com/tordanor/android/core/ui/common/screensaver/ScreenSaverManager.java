/*
 * Covers the activity with a black view after ten idle minutes. One delayed runnable on the main
 * looper is the countdown. planScreenSaver arms it, anyEvent removes the cover and rearms only
 * while planned, and cancelScreenSaver disarms it and removes the cover. A non-null
 * screenSaverView means the cover is attached.
 */
package com.tordanor.android.core.ui.common.screensaver;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

/**
 * After SCREEN_SAVER_DELAY_MS without input, covers the activity with a black full-screen view.
 */
public class ScreenSaverManager implements ScreenSaverStrategy {
    private static final long SCREEN_SAVER_DELAY_MS = 10 * 60 * 1000;
    private static final float SCREEN_SAVER_ELEVATION = 1000f;

    private final Activity activity;
    private final Handler handler;
    private View screenSaverView;
    private boolean planned;

    private final Runnable showScreenSaverRunnable = new Runnable() {
        @Override
        public void run() {
            showScreenSaver();
        }
    };

    public ScreenSaverManager(Activity activity) {
        this.activity = activity;
        // The main looper makes the runnable touch views on the UI thread.
        this.handler = new Handler(activity.getMainLooper());
    }

    @Override
    public void anyEvent() {
        hideScreenSaver();
        // Input while not planned only removes the cover and never starts a countdown.
        if (planned) {
            restartCountdown();
        }
    }

    @Override
    public void planScreenSaver() {
        planned = true;
        restartCountdown();
    }

    @Override
    public void cancelScreenSaver() {
        planned = false;
        handler.removeCallbacks(showScreenSaverRunnable);
        hideScreenSaver();
    }

    private void restartCountdown() {
        // Removing first keeps at most one pending show, so each event pushes the deadline back by
        // a full delay.
        handler.removeCallbacks(showScreenSaverRunnable);
        handler.postDelayed(showScreenSaverRunnable, SCREEN_SAVER_DELAY_MS);
    }

    private void showScreenSaver() {
        // A second run while the cover is shown adds no second cover.
        if (screenSaverView == null) {
            screenSaverView = new View(activity);
            screenSaverView.setBackgroundColor(Color.BLACK);
            // Raised above views that have their own elevation, such as buttons.
            ViewCompat.setElevation(screenSaverView, SCREEN_SAVER_ELEVATION);
            activity.addContentView(screenSaverView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void hideScreenSaver() {
        if (screenSaverView != null) {
            ((ViewGroup) screenSaverView.getParent()).removeView(screenSaverView);
            // Cleared so that the next show builds and attaches a fresh view.
            screenSaverView = null;
        }
    }
}
