/*
 * Applies branding values read through UtilsCore to activities and views: a background image URL,
 * a logo URL and a background colour string. Each public method first reads its value. When the
 * value is null or empty it does nothing, except the activity background, which loads the default
 * drawable. Images are fetched with Picasso. The colour is parsed with Color.parseColor and reused
 * in three places: as a status bar tint, as a checked tint for bottom navigation, and as a
 * selected-state rounded background.
 */
package com.tordanor.android.core.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.design.widget.BottomNavigationView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.tordanor.android.core.utils.UtilsCore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class AppPainter {

    /**
     * The float literal widens to a double, so the stored delta is about -0.10000000149 rather
     * than exactly -0.1.
     */
    private static double APP_PAINTER_DARKER_DELTA_FOR_COLOR = -0.1f;

    public static void refreshActivityBackground(Activity activityForPicasso, Target target, @DrawableRes int defaultDrawableRes) {
        String bgUrl = UtilsCore.getBackgroundUrl(activityForPicasso);
        if (bgUrl != null && !bgUrl.isEmpty()) {
            // The image is resized to the display's pixel size, for example 1080x1920 on such a
            // screen, and the default drawable is shown if the download fails.
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            activityForPicasso.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Picasso.with(activityForPicasso)
                    .load(bgUrl)
                    .resize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                    .error(defaultDrawableRes)
                    .into(target);
        } else {
            // Without a URL the default drawable still goes through Picasso into the same target,
            // so the target is the single place the background gets applied.
            Picasso.with(activityForPicasso)
                    .load(defaultDrawableRes)
                    .into(target);
        }
    }

    /**
     * With no logo URL the view keeps whatever image it already has; defaultDrawableRes is only
     * the error image.
     */
    public static void refreshLogo(Context context, ImageView imageView, @DrawableRes int defaultDrawableRes) {
        String logoUrl = UtilsCore.getLogoUrl(context);
        if (logoUrl != null && !logoUrl.isEmpty()) {
            // measure(0, 0) uses UNSPECIFIED specs, so the height comes from the view's own
            // content before layout. A width of 0 in resize keeps the aspect ratio from that
            // height, and onlyScaleDown stops smaller images from being enlarged.
            imageView.measure(0, 0);
            Picasso.with(context)
                    .load(logoUrl)
                    .resize(0, imageView.getMeasuredHeight())
                    .onlyScaleDown()
                    .error(defaultDrawableRes)
                    .into(imageView);
        }
    }

    public static void refreshInitLogo(Context context, ImageView imageView, @DrawableRes int defaultDrawableRes) {
        String logoUrl = UtilsCore.getLogoUrl(context);
        if (logoUrl != null && !logoUrl.isEmpty()) {
            // fit() defers the load until the ImageView has bounds and scales to them, so no
            // manual measure is needed; centerInside keeps the whole logo visible.
            Picasso.with(context)
                    .load(logoUrl)
                    .fit()
                    .centerInside()
                    .error(defaultDrawableRes)
                    .into(imageView);
        }
    }

    public static void refreshMobileLogo(Context context, ImageView imageView, @DrawableRes int defaultDrawableRes) {
        String logoUrl = UtilsCore.getLogoUrl(context);
        if (logoUrl != null && !logoUrl.isEmpty()) {
            // Same measuring as refreshLogo, but the width is fixed and Picasso derives the
            // height; without onlyScaleDown, smaller images may be scaled up.
            imageView.measure(0, 0);
            Picasso.with(context)
                    .load(logoUrl)
                    .resize(imageView.getMeasuredWidth(), 0)
                    .error(defaultDrawableRes)
                    .into(imageView);
        }
    }

    public static void refreshViewBackgroundColor(Context context, View view) {
        String colorStr = UtilsCore.getBackgroundColor(context);
        if (colorStr != null && !colorStr.isEmpty()) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such
            // as "#12345", and nothing here catches it.
            int color = Color.parseColor(colorStr);
            view.setBackgroundColor(color);
        }
    }

    public static void refreshWindowStatusBarColor(Context context, Activity activity) {
        // setStatusBarColor exists only from API 21, so on older devices this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String colorStr = UtilsCore.getBackgroundColor(context);
            if (colorStr != null && !colorStr.isEmpty()) {
                int color = Color.parseColor(colorStr);
                color = UtilsCore.changeColorBrightness(color, APP_PAINTER_DARKER_DELTA_FOR_COLOR);

                activity.getWindow().setStatusBarColor(color);
            }
        }
    }

    public static void refreshBottomNavigationViewColors(Context context, BottomNavigationView bottomNavigationView,
                                                         @ColorRes int defaultColorRes) {
        String colorStr = UtilsCore.getBackgroundColor(context);
        if (colorStr != null && !colorStr.isEmpty()) {
            int defColor;
            // The themed getColor overload exists from API 23; older releases use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                defColor = context.getResources().getColor(defaultColorRes, context.getTheme());
            } else {
                defColor = context.getResources().getColor(defaultColorRes);
            }
            int selColor = Color.parseColor(colorStr);

            // A state list uses the first row whose states all match. Checked items get the server
            // colour, and the empty row matches everything else, so the row order matters.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{
                            selColor,
                            defColor
                    }
            );

            bottomNavigationView.setItemIconTintList(colorStateList);
            bottomNavigationView.setItemTextColor(colorStateList);
        }
    }

    private static GradientDrawable createRectangleDrawable(Context context, @ColorInt int colorBg, @DimenRes int radiusDp) {
        // getDimension returns pixels for the current density; for example, 4dp becomes 12px at
        // density 3.
        float rad = context.getResources().getDimension(radiusDp);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(rad);

        shape.setColor(colorBg);

        return shape;
    }

    public static void refreshDrawableSelector(Context context, View viewWithSelector,
                                               @ColorInt int defColorInt,
                                               @DimenRes int radiusDp) {
        String colorStr = UtilsCore.getBackgroundColor(context);
        if (colorStr != null && !colorStr.isEmpty()) {
            int selColor = Color.parseColor(colorStr);

            GradientDrawable gradientDrawableDefBg = createRectangleDrawable(context, defColorInt, radiusDp);
            GradientDrawable gradientDrawableSelBg = createRectangleDrawable(context, selColor, radiusDp);

            // The selected state is added before the catch-all empty state; in the other order the
            // default shape would match every state.
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{android.R.attr.state_selected}, gradientDrawableSelBg);
            selector.addState(new int[]{}, gradientDrawableDefBg);

            viewWithSelector.setBackground(selector);
        }
    }
}
