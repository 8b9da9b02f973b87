/*
 * Lowest base for set-top-box screens. It paints the window background before the framework
 * creates the activity. It keeps the window in immersive full screen on creation and on every
 * focus gain unless a subclass returns false from isFullScreenNecessary. It applies the user
 * timezone on each resume. As a Picasso Target it puts a loaded bitmap, or the error drawable on
 * failure, directly onto the window background.
 */
package com.tordanor.android.stb.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.tordanor.android.core.ui.common.AppPainter;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public abstract class FundStbActivity extends AppCompatActivity implements Target {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate and passes this activity both as context and as the Picasso
        // target, with the bundled drawable as the default.
        AppPainter.refreshActivityBackground(this, this, R.drawable.stb_default_bg);
        super.onCreate(savedInstanceState);
        if (isFullScreenNecessary()) {
            setFullScreenDecorView();
        }
    }

    @SuppressLint("InlinedApi")
    protected void setFullScreenDecorView() {
        // Flags are re-applied from onWindowFocusChanged on every focus gain, so hidden navigation
        // returns after it has been shown again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    protected boolean isFullScreenNecessary() {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("BaseStbActivity", getLocalClassName() + "onWindowFocusChanged +  hasFocus= " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isFullScreenNecessary()) {
            setFullScreenDecorView();
        }
    }

    @Override
    protected void onResume() {
        // Timezone is applied before super.onResume, so subclass resume code already sees it.
        UtilsCore.setAppUserTimezone(UtilsCore.getTimeZone(this));
        super.onResume();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        getWindow().setBackgroundDrawable(errorDrawable);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Drawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
        getWindow().setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Placeholder is ignored; the current background stays until the load succeeds or fails.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    /**
     * BaseStbActivity returns false; the flag is exposed through the GlobView contract.
     */
    public abstract boolean isSplash();
}
