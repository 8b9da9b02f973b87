/*
 * Shows the channel overlay: a category list and search field, a paged channel grid run by
 * TVChannelAdapter, a page counter and a text panel with the focused channel's programmes.
 * Choosing a category marks it, shows the progress view and hands the choice to OnCategoryChosen;
 * the caller is expected to load channels through setChannelList and hide the progress with
 * mediaObjectsLoaded. Search filters the adapter as text is typed and scrolls to the top. Focus on
 * a row, and any full adapter change, refresh the programme panel and the page counter. A row to
 * focus waits in pendingFocusPosition until the grid has laid it out and the overlay is visible.
 */
package com.tordanor.android.stb.ui.tv.quickselection;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordanor.android.core.HideKeyboardListener;
import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.Channel;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.mvp.epg.ChannelsAdapter;
import com.tordanor.android.core.ui.common.pagination.DataLoader;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.common.lean.VerticalDataLoader;
import com.tordanor.android.stb.ui.tv.TVActivity;
import com.tordanor.android.stb.ui.tv.quickselection.grid.TVChannelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel grid overlay: categories and a search field on the left, the channels of the chosen
 * category in the middle and the programmes of the focused channel on the right.
 */
public class TVQuickChannelSelection extends LinearLayout {

    private static final int CHOSEN_CATEGORY_COLOR = 0xFF2196F3;

    private VerticalDataLoader grid;
    private TVChannelAdapter adapter;
    private LinearLayout categoriesLayout;
    private TextView searchBtn;
    private EditText searchEdit;
    private TextView pageCountTv;
    private View progress;
    private TextView programmesTv;

    /**
     * Kept so a saved category id can be mapped back to one of the listed objects;
     * setChooseCategory compares by reference.
     */
    private final List<Category> categories = new ArrayList<>();
    private HideKeyboardListener hideKeyboardListener;
    private TVActivity.OnCategoryChosen onCategoryChosen;
    /**
     * Row to focus once the grid has laid it out, or NO_POSITION.
     */
    private int pendingFocusPosition = RecyclerView.NO_POSITION;

    public TVQuickChannelSelection(Context context) {
        super(context);
        init();
    }

    public TVQuickChannelSelection(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TVQuickChannelSelection(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.stb_tv_quick_selection_layout, this);
        grid = (VerticalDataLoader) findViewById(R.id.tv_quick_grid);
        categoriesLayout = (LinearLayout) findViewById(R.id.tv_quick_categories);
        searchBtn = (TextView) findViewById(R.id.tv_quick_search_btn);
        searchEdit = (EditText) findViewById(R.id.tv_quick_search_edit);
        pageCountTv = (TextView) findViewById(R.id.tv_quick_page_count);
        progress = findViewById(R.id.tv_quick_progress);
        programmesTv = (TextView) findViewById(R.id.tv_quick_programmes);

        adapter = new TVChannelAdapter(getContext());
        grid.setAdapter(adapter);
        // Only gaining focus updates; losing it leaves the panel on the last channel until the
        // next row is focused.
        adapter.setOnItemFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    fillProgrammes(adapter.getChannelByAdapterPosition(grid.getChildAdapterPosition(v)));
                    refreshPageCount();
                }
            }
        });

        // Programmes of a page arrive after the rows; the panel beside the grid follows them.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Without a focused row the current channel's row is used, so the panel still has
                // something to show.
                fillProgrammes(adapter.getChannelByAdapterPosition(focusedOrSelectedPosition()));
            }
        });
        searchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setVisibility(VISIBLE);
                // Showing the field and moving focus into it opens search; typing then drives the
                // filter below.
                searchEdit.requestFocus();
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.setFilter(s.toString());
                // Each change filters, jumps to the first row and recounts pages, so the counter
                // reflects the filtered list.
                grid.scrollToPosition(0);
                refreshPageCount();
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    // The search text stays and the first match gets the focus.
                    pendingFocusPosition = 0;
                    focusPendingRow();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Must run before the user acts: without it the keyboard and category callbacks are skipped by
     * their null checks.
     */
    public void setListeners(TVActivity.ChannelSwitchListener channelSwitchListener, TVChannelAdapter.HideGridListener hideGridListener,
                             HideKeyboardListener hideKeyboardListener, TVActivity.OnCategoryChosen onCategoryChosen) {
        adapter.setListeners(channelSwitchListener, hideGridListener);
        this.hideKeyboardListener = hideKeyboardListener;
        this.onCategoryChosen = onCategoryChosen;
    }

    public DataLoader getDataLoader() {
        return grid;
    }

    public ChannelsAdapter getChannelsAdapter() {
        return adapter;
    }

    public EditText getSearchEdit() {
        return searchEdit;
    }

    /**
     * Closes the search (the field hides, its text and the filter are cleared and the keyboard
     * goes away); the current channel's row takes the focus.
     */
    public void hideSearchEdit() {
        closeSearch();
        // The filter is cleared before scrolling, so the current channel's position refers to the
        // full list.
        scrollToSelectedChannel(true);
    }

    private void closeSearch() {
        hideKeyboard();
        // Clearing the text triggers afterTextChanged, which drops the filter and scrolls to the
        // top.
        searchEdit.setText("");
        searchEdit.setVisibility(GONE);
    }

    private void hideKeyboard() {
        if (hideKeyboardListener != null)
            hideKeyboardListener.onKeyboardHide();
    }

    /**
     * Lists the categories and returns the one saved in preferences, or null if it is not among
     * them.
     */
    @Nullable
    public Category categoriesLoaded(List<Category> categoryList) {
        categories.clear();
        categories.addAll(categoryList);
        categoriesLayout.removeAllViews();
        // Each view carries its category as a tag, which setChooseCategory later compares against.
        for (final Category category : categories) {
            TextView categoryTv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.stb_tv_category_item, categoriesLayout, false);
            categoryTv.setText(category.getName());
            categoryTv.setTag(category);
            categoryTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseCategory(category);
                }
            });
            categoriesLayout.addView(categoryTv);
        }
        // A saved id that no longer matches gives null, so no category is marked and the caller
        // gets null.
        Category lastCategory = getCategoryById(UtilsCore.getCurrentTVCategoryID(getContext()));
        setChooseCategory(lastCategory);
        return lastCategory;
    }

    private void chooseCategory(Category category) {
        // An open search is closed first, so the new category's channels are not shown through an
        // old filter.
        if (searchEdit.getVisibility() == VISIBLE)
            closeSearch();
        setChooseCategory(category);
        // The progress view stays until mediaObjectsLoaded hides it.
        progress.setVisibility(VISIBLE);
        if (onCategoryChosen != null)
            onCategoryChosen.onCategoryChosen(category);
    }

    @Nullable
    public Category getCategoryById(long id) {
        for (Category category : categories) {
            if (category.getId() == id)
                return category;
        }
        return null;
    }

    /**
     * Marks the category as the chosen one in the list; null marks none.
     */
    public void setChooseCategory(@Nullable Category category) {
        for (int i = 0; i < categoriesLayout.getChildCount(); i++) {
            TextView categoryTv = (TextView) categoriesLayout.getChildAt(i);
            // Compares with ==, so only the same object as the tag marks a category; an equal copy
            // from elsewhere marks none.
            categoryTv.setTextColor(categoryTv.getTag() == category ? CHOSEN_CATEGORY_COLOR : Color.WHITE);
        }
    }

    /**
     * Accepts a TVChannel or a plain Channel (from the database); only the id counts.
     */
    public void changeChannelSelection(Channel channel) {
        adapter.changeChannelSelection(channel.getId());
    }

    /**
     * Shows "page of pages" for the focused row, or for the current channel's row.
     */
    public void refreshPageCount() {
        // Pages are rounded up: 20 channels at 8 per page give (20 + 7) / 8 = 3 pages.
        int pages = (adapter.getItemCount() + TVChannelAdapter.ITEMS_ON_PAGE - 1) / TVChannelAdapter.ITEMS_ON_PAGE;
        // An empty list shows 0 of 0; a position of -1 is raised to 0 so the counter reads page 1.
        int page = pages == 0 ? 0 : adapter.positionToPage(Math.max(focusedOrSelectedPosition(), 0)) + 1;
        pageCountTv.setText(getContext().getString(R.string.stb_tv_quick_page_count, page, pages));
    }

    /**
     * The focused row, else the current channel's row.
     */
    private int focusedOrSelectedPosition() {
        View focusedRow = grid.getFocusedChild();
        // getChildAdapterPosition may give NO_POSITION for a row being removed, which callers
        // clamp or treat as no channel.
        return focusedRow != null ? grid.getChildAdapterPosition(focusedRow) : adapter.getSelectedChannelPosition();
    }

    /**
     * Scrolls to the current channel's row; with requestFocus that row also takes the focus once
     * the grid shows it.
     */
    public void scrollToSelectedChannel(boolean requestFocus) {
        int position = adapter.getSelectedChannelPosition();
        // An empty list skips the scroll and leaves any earlier pending focus as it was.
        if (adapter.getItemCount() == 0)
            return;
        grid.scrollToPosition(position);
        if (requestFocus) {
            pendingFocusPosition = position;
            // A hidden overlay only records the row; onLayout focuses it once the overlay is
            // visible.
            if (getVisibility() == VISIBLE)
                focusPendingRow();
        }
    }

    /**
     * The pending position is cleared only when its holder exists, so later layouts retry until
     * then.
     */
    private void focusPendingRow() {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(pendingFocusPosition);
        if (holder != null) {
            pendingFocusPosition = RecyclerView.NO_POSITION;
            holder.itemView.requestFocus();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Visibility is checked so a hidden overlay does not take the focus away from the player.
        if (pendingFocusPosition != RecyclerView.NO_POSITION && getVisibility() == VISIBLE)
            focusPendingRow();
    }

    public void mediaObjectsLoaded() {
        progress.setVisibility(GONE);
    }

    public void setChannelList(List<TVChannel> channels) {
        adapter.setChannels(channels);
    }

    /**
     * Shows the channel's programme on air and the next one beside the grid.
     */
    public void fillProgrammes(@Nullable TVChannel channel) {
        StringBuilder text = new StringBuilder();
        if (channel != null) {
            text.append(channel.getName());
            List<Programme> programmes = channel.getAllChildrenList();
            // Without a programme list or a programme on air, only the channel name is shown.
            Programme now = programmes != null ? UtilsCore.getCurrentProgrammeForTime(programmes, DateFormatUtils.getCurrentTimeMillis()) : null;
            if (now != null) {
                appendProgramme(text, now);
                // The next programme is the following entry in the channel's list, found with
                // indexOf on the on-air one.
                int nextIndex = programmes.indexOf(now) + 1;
                if (nextIndex < programmes.size())
                    appendProgramme(text, programmes.get(nextIndex));
            }
        }
        programmesTv.setText(text.toString());
    }

    private void appendProgramme(StringBuilder text, Programme programme) {
        // Blank lines separate the entries, each with its time line above its title, and a missing
        // title gets the fallback text.
        text.append("\n\n").append(DateFormatUtils.formProgrammeTimeString(getContext().getApplicationContext(), programme))
                .append('\n').append(programme.getTitle() != null ? programme.getTitle() : getContext().getString(R.string.none_elastic_resource));
    }

    public void setCatchUpsChannels(@Nullable List<TVChannel> catchUpsChannels) {
        adapter.setCatchUpsChannels(catchUpsChannels);
    }
}
