/*
 * Set-top-box main screen. onCreate fills the account line, builds one bottom-bar item per
 * approved MainMenuItem in the wrapper's position order and focuses the first; each item's focus
 * listener marks it selected and forwards to the item's own listener. onFocusedPage shows the page
 * with a given id. onResume asks CatchUpPagePresenter for the last watched catch-ups when CATCHUP
 * is approved, and the anonymous CatchUpPageView turns the result into rows.
 */
package com.tordanor.android.stb.ui.main.menu;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.UserData;
import com.tordanor.android.core.db.DBPendingRequestEngine;
import com.tordanor.android.core.db.catchup.DBChannelCatchUpModel;
import com.tordanor.android.core.mvp.catchup.mainpage.CatchUpPagePresenter;
import com.tordanor.android.core.mvp.catchup.mainpage.CatchUpPagePresenterImpl;
import com.tordanor.android.core.mvp.catchup.mainpage.CatchUpPageView;
import com.tordanor.android.core.ui.common.AppPainter;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.BaseStbActivity;
import com.tordanor.android.stb.ui.main.menu.pages.MainPagesVisibility;
import com.tordanor.android.stb.ui.main.menu.wrapper.MainMenuItem;
import com.tordanor.android.stb.ui.main.menu.wrapper.MainMenuItemsWrapper;

import java.util.Date;
import java.util.List;

/**
 * The STB main screen: a bottom bar of the items the subscriber may use and, above it, the main
 * page of the focused item.
 */
public class MainMenuActivity extends BaseStbActivity implements MainPagesVisibility {
    private ViewGroup mainPages;
    private ViewGroup lastWatchedList;
    private TextView lastWatchedEmpty;
    private CatchUpPagePresenter catchUpPagePresenter;

    /**
     * Passed to the presenter when it is created; results arrive here as a DB queue item whose
     * result is the list of catch-up models.
     */
    private final CatchUpPageView catchUpPageView = new CatchUpPageView() {
        @Override
        public void OnLoaded(DBPendingRequestEngine.DBQueueItem<List<DBChannelCatchUpModel>> dbChannelModelList) {
            // The result list drives both the rows and the empty-state text.
            showLastWatchedCatchUps(dbChannelModelList.getResult());
        }

        @Override
        public void onError(Throwable throwable) {
            // A failed read leaves the page with its empty state.
            Log.e("MainMenuActivity", "last watched catch-ups", throwable);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_stb);
        mainPages = findViewById(R.id.main_pages);
        lastWatchedList = findViewById(R.id.main_page_catchup_list);
        lastWatchedEmpty = findViewById(R.id.main_page_catchup_empty);
        // The user data is read once here, so the info line shows subscriber name and account
        // number as they were at creation.
        UserData userData = UtilsCore.getUserData(this);
        ((TextView) findViewById(R.id.main_page_info_text)).setText(getString(R.string.main_page_info_text,
                userData.getSubscriberName(), userData.getAccountNumber()));
        // Created in onCreate, so it exists before onResume asks it for data.
        catchUpPagePresenter = new CatchUpPagePresenterImpl(catchUpPageView);

        // Images are preloaded before the items below ask the wrapper for their vector drawables.
        MainMenuItemsWrapper.preloadImages(this, this);
        ViewGroup bottomBar = findViewById(R.id.main_menu_bottom_bar);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The bar gets approvedItemLength items, each taken from the wrapper by position.
        for (int i = 0; i < MainMenuItemsWrapper.approvedItemLength(); i++) {
            MainMenuItem item = MainMenuItemsWrapper.getMenuItemByPosition(i);
            View itemView = inflater.inflate(R.layout.item_main_menu_stb, bottomBar, false);
            ((ImageView) itemView.findViewById(R.id.main_menu_item_icon)).setImageDrawable(MainMenuItemsWrapper.getVectorDrawable(item.name()));
            ((TextView) itemView.findViewById(R.id.main_menu_item_name)).setText(item.getNameId());
            itemView.setOnClickListener(item.getOnClickListener());
            // The operator's colour fills the selected item, so the item is selected while it has focus.
            AppPainter.refreshDrawableSelector(this, itemView, ContextCompat.getColor(this, R.color.stb_focus_bg_default),
                    R.dimen.stb_focus_bg_radius);
            View.OnFocusChangeListener pageListener = item.getOnFocusChangeListener();
            // The item's own listener is wrapped, not replaced: selection follows focus first,
            // then the item's listener runs if it has one.
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                v.setSelected(hasFocus);
                if (pageListener != null) {
                    pageListener.onFocusChange(v, hasFocus);
                }
            });
            bottomBar.addView(itemView);
        }
        // With no approved items the bar is empty and nothing is focused.
        if (bottomBar.getChildCount() > 0) {
            bottomBar.getChildAt(0).requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, since a catch-up may have been played meanwhile.
        if (MainMenuItemsWrapper.isMenuItemApproved(MainMenuItem.CATCHUP)) {
            catchUpPagePresenter.getLastWatchedCatchUp((AppTordanor) getApplication());
        }
    }

    /**
     * A focused item shows its page and hides the others. Losing focus changes nothing, so the
     * page stays until another item with a page is focused.
     */
    @Override
    public void onFocusedPage(int mainPageId, boolean hasFocus) {
        if (hasFocus) {
            for (int i = 0; i < mainPages.getChildCount(); i++) {
                View page = mainPages.getChildAt(i);
                // Pages with ids A, B and C and mainPageId B leave B visible and A and C gone; an
                // id that matches no child hides every page.
                page.setVisibility(page.getId() == mainPageId ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void showLastWatchedCatchUps(List<DBChannelCatchUpModel> catchUps) {
        lastWatchedList.removeAllViews();
        // The empty text shows exactly when the list is empty; old rows are removed first, so a
        // reload never stacks rows.
        lastWatchedEmpty.setVisibility(catchUps.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (DBChannelCatchUpModel model : catchUps) {
            CatchupHelper catchUp = model.getCatchupHelper();
            Date begin = new Date(catchUp.getBegin());
            TextView row = (TextView) inflater.inflate(R.layout.item_main_page_catchup_stb, lastWatchedList, false);
            // A missing channel name becomes an empty string; the begin time is formatted twice,
            // by formDateString and by formCurrProgrammeDateString, as arguments of
            // main_page_catchup_row.
            row.setText(getString(R.string.main_page_catchup_row, model.getChannelName() != null ? model.getChannelName() : "",
                    catchUp.getTitle(), DateFormatUtils.formDateString(begin), DateFormatUtils.formCurrProgrammeDateString(this, begin)));
            lastWatchedList.addView(row);
        }
    }

    @Override
    protected ServiceConnection getStatisticServiceConnection() {
        // No statistics connection is given, since this screen has no player.
        return null;
    }
}
