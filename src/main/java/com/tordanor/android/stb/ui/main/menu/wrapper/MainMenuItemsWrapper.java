/*
 * Builds and caches the main menu from a string array of enum constant names, keeping only the
 * items the user's data enables. preloadImages fills all the shared static state: the ordered list
 * of approved names, a name-to-icon map, and the click and focus listeners stored on the
 * MainMenuItem constants. It must run before any lookup here, because approvedItems is null until
 * then. The position lookups map between a constant and its index in the approved list, and
 * runActivity starts an item's activity with its optional extra.
 */
package com.tordanor.android.stb.ui.main.menu.wrapper;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.Log;
import android.view.View;

import com.tordanor.android.core.data.UserData;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.main.menu.pages.MainPagesVisibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMenuItemsWrapper {

    /**
     * Approved names in the order of the resource array; every position used by the lookup methods
     * is an index into this list.
     */
    private static List<String> approvedItems;
    /**
     * Keyed by constant name; a later preloadImages call adds or overwrites entries but never
     * removes one.
     */
    private static Map<String, VectorDrawableCompat> vectorDrawableCompat = new HashMap<>();

    public static void preloadImages(Context context, MainPagesVisibility mainPagesLayout) {
        String[] bottomItems = context.getResources().getStringArray(R.array.stb_bottom_bar_menu);
        // A fresh list on each call, so the approved set reflects only the latest user data.
        approvedItems = new ArrayList<>(bottomItems.length);
        UserData userData = UtilsCore.getUserData(context);
        for (String item : bottomItems) {
            // valueOf throws IllegalArgumentException if an array entry is not an exact constant
            // name.
            MainMenuItem menuItem = MainMenuItem.valueOf(item);
            if (isItemEnabled(menuItem, userData)) {
                vectorDrawableCompat.put(item, VectorDrawableCompat.create(context.getResources(), menuItem.getIconId(), null));
                approvedItems.add(item);
                menuItem.onClickListener = createOnClickListener(context, menuItem);
                Log.d("REF", " onFocusChangeListener " + menuItem.name());
                menuItem.onFocusChangeListener = creteOnFocusListener(mainPagesLayout, menuItem);
                Log.d("REF", " onFocusChangeListener " + menuItem.onFocusChangeListener);
            }
        }
    }

    public static VectorDrawableCompat getVectorDrawable(String item) {
        return vectorDrawableCompat.get(item);
    }

    public static void runActivity(Context context, MainMenuItem menuItem) {
        Intent intent = new Intent(context, menuItem.activityClass);
        if (menuItem.intentParamValue != null) {
            intent.putExtra(MainMenuItem.ADDITIONAL_INTENT, menuItem.intentParamValue);
        }
        context.startActivity(intent);
    }

    private static boolean isItemEnabled(MainMenuItem item, UserData userData) {
        // Items with no user flag (APPS, INFO, SETTINGS) match no case and stay enabled.
        boolean result = true;
        switch (item) {
            case TV:
                result = userData.isTvEnabled();
                break;
            case VOD:
                result = userData.isVodEnabled();
                break;
            case CATCHUP:
                result = userData.isCatchupEnabled();
                break;
            case EPG:
                result = userData.isEpgEnabled();
                break;
            case RADIO:
                result = userData.isRadioEnabled();
                break;
        }
        return result;
    }

    @Nullable
    private static View.OnClickListener createOnClickListener(final Context context, final MainMenuItem menuItem) {
        // Items with no activity (RADIO, APPS, INFO, SETTINGS) get a null listener.
        return menuItem.activityClass != null
                ? v -> runActivity(context, menuItem)
                : null;
    }

    public static boolean isMenuItemApproved(@NonNull MainMenuItem item) {
        boolean result = false;
        for (String name : approvedItems) {
            if (name.equals(item.name())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static int getMenuItemCurrentPosition(MainMenuItem item) {
        // Stays -1 when the item is not approved. Example: an array of TV, VOD, RADIO with VOD
        // disabled gives approved TV, RADIO, so RADIO is at 1 and VOD at -1.
        int result = -1;
        for (int i = 0; i < approvedItemLength(); i++) {
            if (approvedItems.get(i).equals(item.name())) {
                result = i;
                break;
            }
        }
        return result;
    }

    public static MainMenuItem getMenuItemByPosition(int position) {
        // Inverse of getMenuItemCurrentPosition; a position outside 0 to approvedItemLength()-1
        // throws IndexOutOfBoundsException.
        return MainMenuItem.valueOf(approvedItems.get(position));
    }

    @Nullable
    private static View.OnFocusChangeListener creteOnFocusListener(MainPagesVisibility mainPagesLayout, MainMenuItem mainMenuItem) {
        // A page id of View.NO_ID (RADIO) marks an item with no main page, so it gets no focus listener.
        return (mainMenuItem.getMainPageId() != View.NO_ID)
                ? (v, hasFocus) -> {
            Log.d("REF", " onFocusChange ");
            // Forwards both focus gain and focus loss, with the item's page id, to the pages
            // layout.
            mainPagesLayout.onFocusedPage(mainMenuItem.getMainPageId(), hasFocus);
        }
                : null;
    }

    public static int approvedItemLength() {
        return approvedItems.size();
    }
}
