/*
 * Vertical RecyclerView that doubles as a DataLoader. Every scroll callback, and every loadFinish,
 * takes the first and last visible positions, maps them to pages through
 * ChannelsAdapter.positionToPage and sends OnLoadEvent for each page in that range to every
 * registered listener. Nothing is sent without a ChannelsAdapter, without listeners, or before
 * rows are laid out.
 */
package com.tordanor.android.stb.ui.common.lean;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.tordanor.android.core.mvp.epg.ChannelsAdapter;
import com.tordanor.android.core.ui.common.pagination.DataLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list that asks for the pages of the rows it shows: every scroll or layout that changes
 * the visible rows fires OnLoadEvent for each page they belong to. Page numbers come from the
 * adapter (a ChannelsAdapter), so filtered or paged adapters decide the page of a row themselves.
 */
public class VerticalDataLoader extends RecyclerView implements DataLoader {

    /**
     * Kept as a list, so a listener added twice is told twice per page, and one remove call takes
     * away a single entry.
     */
    private final List<OnLoadListener> onLoadListeners = new ArrayList<>();
    private LinearLayoutManager layoutManager;

    public VerticalDataLoader(@NonNull Context context) {
        super(context);
        init();
    }

    public VerticalDataLoader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalDataLoader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Every constructor runs init, so the position lookups always have a vertical,
        // non-reversed LinearLayoutManager.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        setLayoutManager(layoutManager);
    }

    public LinearLayoutManager getRecyclerViewPositionHelper() {
        return layoutManager;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Also called with 0, 0 when a layout changes the visible range.
        fireVisiblePages();
    }

    private void fireVisiblePages() {
        if (!(getAdapter() instanceof ChannelsAdapter) || onLoadListeners.isEmpty())
            return;
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // NO_POSITION comes back while the list is empty or not yet laid out.
        if (first == NO_POSITION || last == NO_POSITION)
            return;
        ChannelsAdapter adapter = (ChannelsAdapter) getAdapter();
        int firstPage = adapter.positionToPage(first);
        int lastPage = adapter.positionToPage(last);
        // A copy, since a listener may remove itself while being told.
        List<OnLoadListener> listeners = new ArrayList<>(onLoadListeners);
        // Pages go in ascending order, with all listeners told per page: with visible rows on
        // pages 2 to 4, each listener hears 2, then 3, then 4. The next scroll sends the same
        // pages again, so listeners must tolerate repeat requests.
        for (int page = firstPage; page <= lastPage; page++) {
            for (OnLoadListener listener : listeners) {
                listener.OnLoadEvent(page);
            }
        }
    }

    @Override
    public void loadFinish() {
        // Rows scrolled into view while a page was loading are asked for once it has arrived.
        post(new Runnable() {
            @Override
            public void run() {
                fireVisiblePages();
            }
        });
    }

    @Override
    public void addOnLoadListener(OnLoadListener onLoadListener) {
        onLoadListeners.add(onLoadListener);
    }

    @Override
    public void removeOnLoadListener(OnLoadListener onLoadListener) {
        onLoadListeners.remove(onLoadListener);
    }
}
