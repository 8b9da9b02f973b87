/*
 * Turns the channel list held in ChannelStorage into grid rows, and keeps a second list of the
 * storage positions that pass the search filter. Every adapter position is translated through
 * shownPositions before a channel is read. setChannels and setFilter rebuild that list and redraw.
 * changeChannelSelection and setCatchUpsChannels only redraw, with new highlight or rewind data.
 * Page loads come back through addMediaData, which matches channels by id rather than by position.
 * A click on a row switches to its channel and then hides the grid, so setListeners must have been
 * called before rows are tapped.
 */
package com.tordanor.android.stb.ui.tv.quickselection.grid;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.mvp.epg.ChannelsAdapter;
import com.tordanor.android.core.mvp.tv.ChannelStorage;
import com.tordanor.android.core.ui.common.pincode.PinCodeUtils;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.tv.TVActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows of the channel grid: number, logo, name, programme on air and the locked/rewind icons.
 * A search filter narrows the shown rows; adapter positions and pages count shown rows only.
 * Page requests read rows from a background thread, hence the synchronisation.
 */
public class TVChannelAdapter extends RecyclerView.Adapter<TVChannelAdapter.ChannelViewHolder> implements ChannelsAdapter {

    /**
     * Rows per page for positionToPage. Pages count shown rows, so while a filter is active page 1
     * starts at the 41st matching channel, not the 41st stored one.
     */
    public static final int ITEMS_ON_PAGE = 40;
    /**
     * Text colour of the selected channel's name in onBindViewHolder; every other name is white.
     */
    private static final int CURRENT_CHANNEL_COLOR = 0xFF2196F3;

    /**
     * Told after a click has switched channel, so the grid can be closed.
     */
    public interface HideGridListener {
        void hideGrid();
    }

    private final Context context;
    /**
     * Holds every channel in stored order; filtering never removes anything from it, only from
     * shownPositions.
     */
    private final ChannelStorage channelStorage = new ChannelStorage();
    /**
     * Storage positions of the shown rows, in order.
     */
    private final List<Integer> shownPositions = new ArrayList<>();
    /**
     * Kept trimmed and lower-cased by setFilter; empty means every channel is shown.
     */
    private String filter = "";
    /**
     * Id whose name is drawn in the highlight colour; -1 until changeChannelSelection is called.
     */
    private long selectedChannelId = -1;
    /**
     * Channels whose rewind icon may show; while null, every rewind icon is hidden.
     */
    @Nullable
    private List<TVChannel> catchUpsChannelList;

    private TVActivity.ChannelSwitchListener channelSwitchListener;
    private HideGridListener hideGridListener;
    private View.OnFocusChangeListener onItemFocusChangeListener;

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        TextView number;
        ImageView logo;
        TextView name;
        TextView programme;
        View lockedIcon;
        View rewindIcon;

        /**
         * Looks up the child views once per row, so binding does not search the layout again.
         */
        ChannelViewHolder(View itemView) {
            super(itemView);
            number = (TextView) itemView.findViewById(R.id.tv_channel_item_number);
            logo = (ImageView) itemView.findViewById(R.id.tv_channel_item_logo);
            name = (TextView) itemView.findViewById(R.id.tv_channel_item_name);
            programme = (TextView) itemView.findViewById(R.id.tv_channel_item_programme);
            lockedIcon = itemView.findViewById(R.id.tv_channel_item_locked_icon);
            rewindIcon = itemView.findViewById(R.id.tv_channel_item_rewind_icon);
        }
    }

    public TVChannelAdapter(Context context) {
        this.context = context;
    }

    public void setListeners(TVActivity.ChannelSwitchListener channelSwitchListener, HideGridListener hideGridListener) {
        this.channelSwitchListener = channelSwitchListener;
        this.hideGridListener = hideGridListener;
    }

    /**
     * Given to each row view as it is created: told when the row gains or loses focus.
     */
    public void setOnItemFocusChangeListener(View.OnFocusChangeListener onItemFocusChangeListener) {
        this.onItemFocusChangeListener = onItemFocusChangeListener;
    }

    /**
     * Replaces the channels and clears the search filter.
     */
    public void setChannels(List<TVChannel> channels) {
        // Clearing the filter here keeps an old search from hiding channels of the new list.
        channelStorage.setChannels(channels);
        filter = "";
        refreshShownPositions();
    }

    /**
     * Shows only channels whose name contains the text or whose number starts with it.
     */
    public void setFilter(String text) {
        // Normalised once, so refreshShownPositions can compare without trimming or lower-casing
        // per channel; for example " Sport " becomes "sport" and matches a channel named
        // "EuroSport".
        filter = text.trim().toLowerCase(Locale.getDefault());
        refreshShownPositions();
    }

    /**
     * Walks the whole storage in order, so shown rows keep storage order. A channel matches by
     * name (case-insensitive substring) or by number prefix: filter "1" keeps channels 1, 12 and
     * 105, but keeps 21 only if its name holds a 1. A channel with a null name can still match by
     * number. Synchronized with the readers, so a page request on another thread never sees the
     * list half rebuilt.
     */
    private synchronized void refreshShownPositions() {
        shownPositions.clear();
        for (int i = 0; i < channelStorage.getChannelsSize(); i++) {
            TVChannel channel = channelStorage.getChannel(i);
            if (filter.isEmpty()
                    || (channel.getName() != null && channel.getName().toLowerCase(Locale.getDefault()).contains(filter))
                    || String.valueOf(channel.getChannelNumber()).startsWith(filter)) {
                shownPositions.add(i);
            }
        }
        notifyDataSetChanged();
    }

    public void changeChannelSelection(long channelId) {
        selectedChannelId = channelId;
        notifyDataSetChanged();
    }

    /**
     * Shown row of the current channel; 0 when it is not shown.
     */
    public synchronized int getSelectedChannelPosition() {
        // Linear scan of the shown rows; a selected channel hidden by the filter falls through to
        // 0, the first row.
        for (int i = 0; i < shownPositions.size(); i++) {
            if (channelStorage.getChannel(shownPositions.get(i)).getId() == selectedChannelId)
                return i;
        }
        return 0;
    }

    public void setCatchUpsChannels(@Nullable List<TVChannel> catchUpsChannelList) {
        this.catchUpsChannelList = catchUpsChannelList;
        notifyDataSetChanged();
    }

    @Override
    @Nullable
    public synchronized TVChannel getChannelByAdapterPosition(int adapterPosition) {
        // Out-of-range positions, including RecyclerView's -1 for a row no longer in the adapter,
        // give null instead of throwing.
        if (adapterPosition < 0 || adapterPosition >= shownPositions.size())
            return null;
        return channelStorage.getChannel(shownPositions.get(adapterPosition));
    }

    @Override
    public int positionToPage(int adapterPosition) {
        // Integer division: positions 0 to 39 are page 0, and position 85 is page 2.
        return adapterPosition / ITEMS_ON_PAGE;
    }

    @Override
    public void addMediaData(Map<Integer, TVChannel> chunkMap) {
        if (chunkMap == null)
            return;
        // Loaded channels are stored by id, so a page asked for before the filter changed still
        // lands on its own channels.
        Map<Integer, TVChannel> byStoragePosition = new HashMap<>();
        // Only the map's channels are read; its keys play no part. A channel whose id is no longer
        // in storage gives -1 and is dropped, so a late page for a replaced list changes nothing.
        for (TVChannel channel : chunkMap.values()) {
            int position = channelStorage.findChannelById(channel.getId());
            if (position != -1)
                byStoragePosition.put(position, channel);
        }
        // Updates the channels in place by storage position, so shownPositions stays valid and is
        // not rebuilt.
        channelStorage.updateChannels(byStoragePosition);
        notifyDataSetChanged();
    }

    @Override
    public synchronized int getItemCount() {
        return shownPositions.size();
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stb_tv_channel_item, parent, false);
        final ChannelViewHolder holder = new ChannelViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, so after a filter change the
                // row maps to the channel it now shows. A row being removed gives -1, hence null,
                // and the click is ignored.
                TVChannel channel = getChannelByAdapterPosition(holder.getAdapterPosition());
                if (channel != null) {
                    channelSwitchListener.switchOnChannel(channel, true);
                    hideGridListener.hideGrid();
                }
            }
        });
        // Set when the row is created, so rows made before a later setOnItemFocusChangeListener
        // call keep the listener given earlier.
        view.setOnFocusChangeListener(onItemFocusChangeListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        TVChannel channel = getChannelByAdapterPosition(position);
        holder.number.setText(String.valueOf(channel.getChannelNumber()));
        holder.name.setText(channel.getName());
        holder.name.setTextColor(channel.getId() == selectedChannelId ? CURRENT_CHANNEL_COLOR : Color.WHITE);
        // A recycled row must not keep the previous channel's logo while (or if not) loading.
        holder.logo.setImageDrawable(null);
        Picasso.with(context).load(channel.getSmallLogoUrl()).noPlaceholder().into(holder.logo);

        // The programme on air is picked from the channel's children at the current time. With no
        // children, no current programme or no title, the line is set empty rather than keeping a
        // recycled row's old text.
        Programme programme = channel.getAllChildrenList() != null
                ? UtilsCore.getCurrentProgrammeForTime(channel.getAllChildrenList(), DateFormatUtils.getCurrentTimeMillis()) : null;
        holder.programme.setText(programme != null && programme.getTitle() != null ? programme.getTitle() : "");

        // Both icons are set to VISIBLE or GONE on every bind, so recycled rows never carry
        // another channel's icons. The rewind icon needs the channel's own live-rewind flag and
        // its presence in the catch-up list, matched by TVChannel.equals.
        holder.lockedIcon.setVisibility(PinCodeUtils.pinCodeCheck(channel) ? View.VISIBLE : View.GONE);
        holder.rewindIcon.setVisibility(channel.isLiveRewind() && catchUpsChannelList != null && catchUpsChannelList.contains(channel) ? View.VISIBLE : View.GONE);
    }
}
