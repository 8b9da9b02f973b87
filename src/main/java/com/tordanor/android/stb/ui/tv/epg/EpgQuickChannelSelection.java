/*
 * Shows the programme guide overlay: a header naming the shown time block above a grid whose rows
 * and programme selection are run by EpgAdapter. prepareGuide must be called first; it stores the
 * loaded window from–till, picks a start time inside it, fills the adapter and returns the page of
 * the current channel. Left and right keys go to the adapter, and when a row asks for a
 * neighbouring block the shared from/till window decides whether the adapter and header move. A
 * row to focus is kept in pendingFocusPosition until the grid has laid it out, and both onLayout
 * and requestFocus retry it.
 */
package com.tordanor.android.stb.ui.tv.epg;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.common.lean.VerticalDataLoader;
import com.tordanor.android.stb.ui.tv.TVActivity;
import com.tordanor.android.stb.ui.tv.epg.grid.EpgAdapter;

import java.util.Date;
import java.util.List;

/**
 * The EPG grid overlay: a header with the shown time block above one row per channel. Left and
 * right move the programme selection (and the time block); OK on a row switches to its channel
 * and closes the guide.
 */
public class EpgQuickChannelSelection extends LinearLayout {

    private VerticalDataLoader grid;
    private EpgAdapter adapter;
    private TextView timeBlockTv;
    private long from;
    private long till;
    /**
     * Row to focus once the grid has laid it out, or NO_POSITION.
     */
    private int pendingFocusPosition = RecyclerView.NO_POSITION;

    /**
     * Rows call this with a time one millisecond past their block. A time outside from–till is
     * dropped, so the selection stops at the window's edge and the header keeps its block.
     */
    private final EpgGuide.OnSelectedTimeChanged onSelectedTimeChanged = new EpgGuide.OnSelectedTimeChanged() {
        @Override
        public void onSelectedTimeChanged(long selectedTime, boolean selectFirst) {
            // The guide only moves inside the window its programmes were loaded for.
            if (selectedTime < from || selectedTime > till)
                return;
            // The adapter moves first and the header follows, so the header always names the block
            // the rows show.
            adapter.changeTime(selectedTime, selectFirst);
            showTimeBlock(selectedTime);
        }
    };

    public EpgQuickChannelSelection(Context context) {
        super(context);
        init();
    }

    public EpgQuickChannelSelection(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EpgQuickChannelSelection(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.stb_epg_quick_selection_layout, this);
        timeBlockTv = (TextView) findViewById(R.id.epg_time_block);
        grid = (VerticalDataLoader) findViewById(R.id.epg_grid);
        adapter = new EpgAdapter(getContext());
        grid.setAdapter(adapter);
    }

    public VerticalDataLoader getGrid() {
        return grid;
    }

    public EpgAdapter getAdapter() {
        return adapter;
    }

    /**
     * Fills the guide and returns the page holding the current channel's row.
     */
    public int prepareGuide(final TVActivity.ChannelSwitchListener channelSwitchListener, List<TVChannel> channels, long from, long till, long currentChannelId) {
        // from and till must be set before any row can ask for a new block, because
        // onSelectedTimeChanged checks against them.
        this.from = from;
        this.till = till;
        // Clamps now into the window: with a window of 18:00–23:00, a call at 17:40 starts at
        // 18:00, at 19:15 at 19:15, and at 23:30 at 23:00.
        long selectedTime = Math.min(Math.max(DateFormatUtils.getCurrentTimeMillis(), from), till);
        // Switching from a row also closes the guide.
        TVActivity.ChannelSwitchListener switchAndClose = new TVActivity.ChannelSwitchListener() {
            @Override
            public void switchOnChannel(TVChannel channel, boolean withDescription) {
                // Hiding and dropping focus come before the switch, so the guide is already gone
                // when the caller reacts.
                setVisibility(GONE);
                clearFocus();
                channelSwitchListener.switchOnChannel(channel, withDescription);
            }
        };
        int adapterPosition = adapter.prepareAdapter(selectedTime, channels, onSelectedTimeChanged, switchAndClose, currentChannelId);
        showTimeBlock(selectedTime);
        // The adapter position of the current channel's row becomes a page number for the caller.
        return adapter.positionToPage(adapterPosition);
    }

    private void showTimeBlock(long selectedTime) {
        // The block around selectedTime gives the two times shown in the header.
        Pair<Long, Long> period = DateFormatUtils.getPeriod(selectedTime);
        timeBlockTv.setText(getContext().getString(R.string.stb_epg_time_block,
                DateFormatUtils.formCurrProgrammeDateString(getContext().getApplicationContext(), new Date(period.first)),
                DateFormatUtils.formCurrProgrammeDateString(getContext().getApplicationContext(), new Date(period.second))));
    }

    public void selectChannel(long channelId) {
        // The row is remembered before scrolling because its holder may only exist after the next
        // layout.
        pendingFocusPosition = adapter.getAdapterPositionBtChannel(channelId);
        grid.scrollToPosition(pendingFocusPosition);
        // Returns false and keeps the pending position when the row is not laid out yet; onLayout
        // then retries.
        focusPendingRow();
    }

    public void setCatchUpsChannels(@Nullable List<TVChannel> catchUpsChannels) {
        adapter.setCatchUpsChannels(catchUpsChannels);
    }

    /**
     * Clears the pending position only once the holder exists, so a row still off-screen is
     * retried on a later layout or focus request.
     */
    private boolean focusPendingRow() {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(pendingFocusPosition);
        if (holder != null) {
            pendingFocusPosition = RecyclerView.NO_POSITION;
            return holder.itemView.requestFocus();
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A guide that was just shown has its rows only after this layout.
        if (pendingFocusPosition != RecyclerView.NO_POSITION)
            focusPendingRow();
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // The chosen channel's row keeps (or will get) the focus, not the first row.
        if (pendingFocusPosition != RecyclerView.NO_POSITION)
            return focusPendingRow() || grid.requestFocus(direction, previouslyFocusedRect);
        // A grid that already holds the focus keeps it where it is instead of handing it to the
        // first focusable child.
        if (grid.getFocusedChild() != null)
            return true;
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The boolean from moveProgrammeSelection decides whether the key counts as handled; other
        // keys fall through to LinearLayout.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return adapter.moveProgrammeSelection(grid, -1);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return adapter.moveProgrammeSelection(grid, 1);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
