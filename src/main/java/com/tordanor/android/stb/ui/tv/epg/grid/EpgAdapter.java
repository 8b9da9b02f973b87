/*
 * Adapts a list of TV channels into EPG grid rows, each showing a channel's caption, number, logo,
 * lock and rewind icons and its programmes for the current time block. prepareAdapter loads the
 * channel list and listeners, then scrolls to and focuses the starting channel. addMediaData
 * merges later chunks of channels into the shared storage, and changeTime moves the time block;
 * both rebind only the visible rows. The selected row is whichever row holds focus in the attached
 * VerticalDataLoader, so that view must be attached before anything that reads it is called.
 */
package com.tordanor.android.stb.ui.tv.epg.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.mvp.epg.ChannelsAdapter;
import com.tordanor.android.core.mvp.tv.ChannelStorage;
import com.tordanor.android.core.ui.common.pincode.PinCodeUtils;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.common.lean.VerticalDataLoader;
import com.tordanor.android.stb.ui.tv.TVActivity;
import com.tordanor.android.stb.ui.tv.epg.EpgGuide;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class EpgAdapter extends RecyclerView.Adapter<EpgAdapter.EpgViewHolder> implements ChannelsAdapter {
    /**
     * Single source of rows: every position lookup, item count and stable id is read from this
     * storage.
     */
    private ChannelStorage innerChanelStorage = new ChannelStorage();
    /**
     * Rows per page for positionToPage: position 31 with 15 per page gives page 31 / 15 = 2.
     */
    public static final int ITEMS_ON_PAGE = 15;

    private Context context;

    /**
     * Assigned in prepareAdapter; each holder takes the value current when onCreateViewHolder
     * runs, so holders created earlier keep the older listener.
     */
    private EpgGuide.OnSelectedTimeChanged onSelectedTimeChanged;
    private TVActivity.ChannelSwitchListener channelSwitchListener;

    @Nullable
    private List<TVChannel> catchUpsChannelList;

    /**
     * Start of the period that contains the selected time, as returned by
     * DateFormatUtils.getPeriod(...).first; every bound row draws its programmes from this value.
     */
    private long currentTimeBlock;

    /**
     * Passed to the selected row's selectList on each bind, which decides how the programme
     * selection starts there.
     */
    private boolean selectFirst;

    /**
     * Channel id that prepareAfterFirstLoad looks up to choose the starting row.
     */
    private long beginChannelID;

    /**
     * Null until onAttachedToRecyclerView runs; scrolling, visible-range refreshes and selection
     * all go through it.
     */
    private VerticalDataLoader verticalDataLoader;

    /**
     * Makes the row focusable even in touch mode, because selection is taken from the focused row
     * rather than tracked separately.
     */
    class EpgViewHolder extends RecyclerView.ViewHolder {
        EpgItem epgItem;
        EpgViewHolder(View itemView) {
            super(itemView);
            epgItem = (EpgItem) itemView.findViewById(R.id.epg_item);

            epgItem.setFocusable(true);
            epgItem.setFocusableInTouchMode(true);
        }
    }

    public EpgAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The cast throws ClassCastException if the adapter is attached to a RecyclerView that is
        // not a VerticalDataLoader.
        verticalDataLoader = (VerticalDataLoader) recyclerView;
    }

    @Override
    public EpgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stb_epg_item, parent, false);

        EpgViewHolder epgViewHolder = new EpgViewHolder(view);
        // Wires the programmes list to the time-change listener and gives it a reference back to
        // its own row.
        epgViewHolder.epgItem.getEpgProgrammesListItem().setOnSelectedTimeChangedListener(onSelectedTimeChanged);
        epgViewHolder.epgItem.getEpgProgrammesListItem().setEpgItem(epgViewHolder.epgItem);
        return epgViewHolder;
    }

    @Override
    public void onBindViewHolder(EpgViewHolder holder, int position) {
        TVChannel tvChannel = innerChanelStorage.getChannel(position);

        holder.epgItem.getEpgChannelLayout().getCaption().setText(tvChannel.getName());
        holder.epgItem.getEpgChannelLayout().getChannelNumber().setText(String.valueOf(tvChannel.getChannelNumber()));

        Picasso.with(context).load(tvChannel.getSmallLogoUrl()).noPlaceholder().into(holder.epgItem.getEpgChannelLayout());

        // Lock state is recomputed on every bind, so it also drives the locked icon below.
        boolean isLockedNow = PinCodeUtils.pinCodeCheck(tvChannel);

        Log.d("EPG", " channel " + tvChannel.isChildItemsLoaded() + " " + (tvChannel.getAllChildrenList() != null ? tvChannel.getAllChildrenList().size() : "null"));

        // A row whose programmes have not arrived shows LOADING with a null list. Once
        // addMediaData fills the channel, the rebind shows OK or LOCKED with the programmes.
        if (tvChannel.isChildItemsLoaded()) {
            holder.epgItem.getEpgProgrammesListItem().setProgrammes(currentTimeBlock, tvChannel.getAllChildrenList(), isLockedNow ? EpgProgrammesListItem.ProgrammesState.LOCKED : EpgProgrammesListItem.ProgrammesState.OK);
        } else {
            holder.epgItem.getEpgProgrammesListItem().setProgrammes(currentTimeBlock, null, EpgProgrammesListItem.ProgrammesState.LOADING);
        }
        holder.epgItem.setOnClickListener(onClickListener);

        holder.epgItem.getEpgChannelLayout().setVisibilityLockedIcon(isLockedNow);
        // The rewind icon needs both live-rewind support and membership in the catch-up list;
        // while that list is null it stays hidden.
        holder.epgItem.getEpgChannelLayout().setVisibilityRewindIcon(tvChannel.isLiveRewind() && catchUpsChannelList != null && catchUpsChannelList.contains(tvChannel));

        // Only the row whose position matches the focused child is marked selected and expanded.
        holder.epgItem.getEpgProgrammesListItem().selectList(position == getSelectedPosition(), selectFirst);
        holder.epgItem.expandIfNecessary(position == getSelectedPosition());
    }

    public void setCatchUpsChannels(@Nullable List<TVChannel> catchUpsChannelList) {
        this.catchUpsChannelList = catchUpsChannelList;
        // With no channels there are no rows to redraw, so the refresh is skipped.
        if(innerChanelStorage.getChannelsSize() > 0) {
            notifyDataSetChanged();
        }
    }

    public void changeTime(long selectedTime, boolean selectFirst) {
        changeTimeBlock(selectedTime);
        this.selectFirst = selectFirst;
        // Only the visible range is rebound: with rows 10 to 24 on screen, 24 - 10 + 1 = 15 items
        // starting at 10. Off-screen rows pick up the new time block when they are next bound.
        int first = verticalDataLoader.getRecyclerViewPositionHelper().findFirstVisibleItemPosition();
        int last = verticalDataLoader.getRecyclerViewPositionHelper().findLastVisibleItemPosition();
        notifyItemRangeChanged(first, last - first + 1);
    }

    private void changeTimeBlock(long selectedTime) {
        currentTimeBlock = DateFormatUtils.getPeriod(selectedTime).first;
    }

    @Override
    public long getItemId(int position) {
        // Stable ids are channel numbers.
        return innerChanelStorage.getChannel(position).getChannelNumber();
    }

    @Override
    public TVChannel getChannelByAdapterPosition(int adapterPosition) {
        return innerChanelStorage.getChannel(adapterPosition);
    }

    @Override
    public int positionToPage(int adapterPosition) {
        return  adapterPosition / ITEMS_ON_PAGE;
    }

    @Override
    public int getItemCount() {
        return innerChanelStorage.getChannelsSize();
    }

    public boolean moveProgrammeSelection(RecyclerView recyclerView, int direction) {
        // Returns false when the focused position has no laid-out holder, so the caller can handle
        // the key itself.
        EpgViewHolder epgViewHolder = (EpgViewHolder)recyclerView.findViewHolderForAdapterPosition(getSelectedPosition());
        if(epgViewHolder != null) {
            epgViewHolder.epgItem.getEpgProgrammesListItem().selectNextProgramme(direction);
            return true;
        }
        return false;
    }

    private TVChannel getSelectedChannel() {
        return innerChanelStorage.getChannel(verticalDataLoader.getChildAdapterPosition(verticalDataLoader.getFocusedChild()));
    }

    private int getSelectedPosition() {
        // Selection is the adapter position of the currently focused child.
        return verticalDataLoader.getChildAdapterPosition(verticalDataLoader.getFocusedChild());
    }

    @Override
    public void addMediaData(Map<Integer, TVChannel> chunkMap) {
        if(chunkMap != null) {
            Log.d("EPG", " addMediaData " + chunkMap.size());
            // The chunk is merged into the existing storage rather than replacing it, and then
            // only the visible rows are rebound to show newly loaded programmes.
            innerChanelStorage.updateChannels(chunkMap);
            int from = verticalDataLoader.getRecyclerViewPositionHelper().findFirstVisibleItemPosition();
            int to = verticalDataLoader.getRecyclerViewPositionHelper().findLastVisibleItemPosition();
            notifyItemRangeChanged(from, to - from + 1);
        }
        // A null chunk leaves storage and views untouched and is only logged.
        Log.d("EPG", " addMediaData " + (chunkMap != null ? "not null" : "null"));
    }

    public void chooseChannel(RecyclerView recyclerView) {
        View view = recyclerView.getFocusedChild();
        if(view != null) {
            TVChannel tvChannel = getSelectedChannel();
            if (tvChannel != null) {
                channelSwitchListener.switchOnChannel(tvChannel, false);
            }
        }
    }

    /**
     * Steps run in order: time block, listeners, starting id, channel list, full refresh, then the
     * starting position is found and scrolled to. Right after the scroll the holder may not be
     * laid out yet, and then no focus is requested. Returns the starting position.
     */
    @SuppressLint("RestrictedApi")
    public int prepareAdapter(long selectedTime, List<TVChannel> channelList, EpgGuide.OnSelectedTimeChanged onSelectedTimeChanged, TVActivity.ChannelSwitchListener channelSwitchListener, long currentChannelID) {
        changeTimeBlock(selectedTime);
        this.onSelectedTimeChanged = onSelectedTimeChanged;
        this.channelSwitchListener = channelSwitchListener;
        this.beginChannelID = currentChannelID;

        innerChanelStorage.setChannels(channelList);
        notifyDataSetChanged();

        int adapterPosition = prepareAfterFirstLoad();
        verticalDataLoader.scrollToPosition(adapterPosition);
        Log.d("EPG", " generateOnLoadEvent " + adapterPosition);
        RecyclerView.ViewHolder viewHolder = verticalDataLoader.findViewHolderForAdapterPosition(adapterPosition);
        if(viewHolder != null) {
            viewHolder.itemView.requestFocus();
        }

        return adapterPosition;
    }

    // Position of the starting channel, or the first item if it is not found
    private int prepareAfterFirstLoad() {
        // findChannelById reports a missing channel as -1, which falls back to the first row.
        int adapterPosition = innerChanelStorage.findChannelById(beginChannelID);
        if(adapterPosition == -1) {
            adapterPosition = 0;
        }
        return adapterPosition;
    }

    /**
     * Returns 0 when no channel has the id, the same fallback used for the starting row.
     */
    public int getAdapterPositionBtChannel(long currentChannelId) {
        TVChannel tvChannel = innerChanelStorage.getChannelById(currentChannelId);
        if(tvChannel != null) {
            return innerChanelStorage.getAdapterPositionBtChannel(tvChannel);
        }
        return 0;
    }


    /**
     * The click uses the focused row's channel rather than the clicked view, and switches to it
     * with the same false flag as chooseChannel.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TVChannel tvChannel = getSelectedChannel();
            if (tvChannel != null) {
                channelSwitchListener.switchOnChannel(tvChannel, false);
            }
        }
    };
}
