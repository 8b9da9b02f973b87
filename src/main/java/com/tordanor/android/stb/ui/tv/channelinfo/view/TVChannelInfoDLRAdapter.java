/*
 * Copies the presenter's items into its own list in refreshProgrammeTypeList and shows each one as
 * a TVChannelInfoDLRItem. A click passes the item's position back to presenter.selectProgramme, so
 * list positions and presenter indices must stay the same. The highlight is read from the model's
 * selected index whenever an item is bound.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.tordanor.android.core.data.ProgrammeType;
import com.tordanor.android.stb.ui.tv.channelinfo.presenter.TVChannelInfoPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal list of the channel's catch-ups followed by its current, next and second programmes,
 * in the presenter's index range. The selected item is highlighted; a click selects an item.
 */
public class TVChannelInfoDLRAdapter extends RecyclerView.Adapter<TVChannelInfoDLRAdapter.DLRViewHolder> {

    private static final int SELECTED_COLOR = 0x802196F3;
    private static final int ITEM_PADDING_PX = 12;

    private final Context context;
    /**
     * A snapshot of the presenter's items that changes only in refreshProgrammeTypeList, so after
     * the presenter's list changes the adapter shows the old items until that method is called.
     */
    private final List<ProgrammeType> programmeTypes = new ArrayList<>();
    private TVChannelInfoPresenter presenter;

    static class DLRViewHolder extends RecyclerView.ViewHolder {
        TVChannelInfoDLRItem item;

        DLRViewHolder(TVChannelInfoDLRItem item) {
            super(item);
            this.item = item;
        }
    }

    public TVChannelInfoDLRAdapter(Context context) {
        this.context = context;
    }

    /**
     * Until a presenter is set, a refresh leaves the list empty, no item is highlighted and clicks
     * do nothing.
     */
    public void setPresenterAndListener(TVChannelInfoPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Takes the presenter's current catch-ups and programmes.
     */
    public void refreshProgrammeTypeList() {
        programmeTypes.clear();
        if (presenter != null) {
            int count = presenter.getCatchUpAndProgrammesCount();
            for (int i = 0; i < count; i++) {
                programmeTypes.add(presenter.getProgrammeType(i));
            }
        }
        // notifyDataSetChanged rebinds every item, which also redraws the highlight.
        notifyDataSetChanged();
    }

    @Override
    public DLRViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TVChannelInfoDLRItem item = new TVChannelInfoDLRItem(parent.getContext());
        item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        item.setPadding(ITEM_PADDING_PX, 0, ITEM_PADDING_PX, 0);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setSingleLine(true);
        item.setTextColor(Color.WHITE);
        final DLRViewHolder holder = new DLRViewHolder(item);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured when the holder is
                // created, because holders are reused for other positions; NO_POSITION is skipped.
                int position = holder.getAdapterPosition();
                if (presenter != null && position != RecyclerView.NO_POSITION)
                    presenter.selectProgramme(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DLRViewHolder holder, int position) {
        holder.item.setProgrammeType(context, programmeTypes.get(position));
        // A bound item is repainted only when it is rebound, so a change of selection needs a
        // rebind to move the highlight.
        boolean selected = presenter != null && presenter.getChannelInfoState().getSelectedProgrammeIndex() == position;
        holder.item.setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return programmeTypes.size();
    }
}
