/*
 * Declares one callback that receives a page id resource and whether its item gained or lost
 * focus.
 */
package com.tordanor.android.stb.ui.main.menu.pages;

import android.support.annotation.IdRes;

/**
 * Shows the main page that belongs to the focused bottom-bar item.
 */
public interface MainPagesVisibility {

    void onFocusedPage(@IdRes int mainPageId, boolean hasFocus);
}
