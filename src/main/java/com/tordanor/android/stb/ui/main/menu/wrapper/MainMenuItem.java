package com.tordanor.android.stb.ui.main.menu.wrapper;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;

import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.catchups.start.CatchUpActivity;
import com.tordanor.android.stb.ui.tv.TVActivity;
import com.tordanor.android.stb.ui.vod.start.VodActivity;

/**
 * Each constant pairs a menu name string, an icon, the activity to open, a main page view id and
 * an optional extra value. A null activity means the item gets no click listener, and a page id of
 * View.NO_ID means it gets no focus listener (see MainMenuItemsWrapper).
 */
public enum MainMenuItem {

    TV(R.string.tv_item_id, R.drawable.stb_tv_item_icon, TVActivity.class, R.id.main_page_tv, null),
    VOD(R.string.vod_item_id, R.drawable.stb_vod_item_icon, VodActivity.class, R.id.main_page_vod, null),
    RADIO(R.string.radio_item_id, R.drawable.stb_radio_item_icon, null, View.NO_ID, null),
    CATCHUP(R.string.catch_up_item_id, R.drawable.stb_catch_up_item_icon, CatchUpActivity.class, R.id.main_page_catchup, null),
    /**
     * EPG opens the same activity as TV. The RUN_EPG value is sent under ADDITIONAL_INTENT so
     * TVActivity can tell the two apart.
     */
    EPG(R.string.epg_item_id, R.drawable.stb_epg_item_icon, TVActivity.class, R.id.main_page_epg, MainMenuItem.RUN_EPG),
    APPS(R.string.apps_item_id, R.drawable.stb_apps_item_icon, null, R.id.main_page_apps, null),
    INFO(R.string.info_item_id, R.drawable.stb_info_item_icon, null, R.id.main_page_info, null),
    SETTINGS(R.string.settings_item_id, R.drawable.stb_settings_item_icon, null, R.id.main_page_settings, null);

    public static final String ADDITIONAL_INTENT = "additional_intent";
    public static final String RUN_EPG = "run_epg";

    @DrawableRes
    int iconId;
    @IdRes
    private int mainPageId;
    @StringRes
    private int nameId;
    Class<? extends Activity> activityClass;
    String intentParamValue;
    /**
     * Both listeners stay null until MainMenuItemsWrapper.preloadImages assigns them. Enum
     * constants are shared, so each later preload replaces them for every user.
     */
    @Nullable
    View.OnClickListener onClickListener;
    View.OnFocusChangeListener onFocusChangeListener;

    /**
     * The argument order differs from the field order: name, icon, activity, page id, extra.
     */
    MainMenuItem(int nameId, @IdRes int iconId, Class<? extends Activity> activityClass, int mainPageId, String intentParamValue) {
        this.nameId = nameId;
        this.iconId = iconId;
        this.activityClass = activityClass;
        this.mainPageId = mainPageId;
        this.intentParamValue = intentParamValue;
    }

    @DrawableRes
    public int getIconId() {
        return iconId;
    }

    @StringRes
    public int getNameId() {
        return nameId;
    }

    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    @Nullable
    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public View.OnFocusChangeListener getOnFocusChangeListener() {
        return onFocusChangeListener;
    }

    /**
     * Compares the localized text of each nameId with itemMenu and returns the first match.
     * Returns null when nothing matches, including when itemMenu is null.
     */
    public static MainMenuItem getBottomNavigationItemByItemMenuIDName(@NonNull Context context, String itemMenu) {
        for (MainMenuItem item : MainMenuItem.values()) {
            if (context.getString(item.nameId).equals(itemMenu)) {
                return item;
            }
        }
        return null;
    }

    public int getMainPageId() {
        return mainPageId;
    }
}
