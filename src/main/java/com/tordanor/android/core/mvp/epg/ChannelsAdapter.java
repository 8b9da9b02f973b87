/*
 * Contract that lets EPG paging read channels by row and map rows to pages, while DataKeeper
 * receives each loaded page of rows.
 */
package com.tordanor.android.core.mvp.epg;

import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.ui.common.pagination.DataKeeper;

import java.util.Map;

/**
 * Channel list whose rows are loaded page by page: each page arrives as a map of adapter position
 * to the channel with its programmes.
 */
public interface ChannelsAdapter extends DataKeeper<Map<Integer, TVChannel>> {

    /**
     * @return the channel at the adapter position, or null when there is none
     */
    TVChannel getChannelByAdapterPosition(int adapterPosition);

    int positionToPage(int adapterPosition);

    /**
     * Number of rows; RecyclerView adapters already have it.
     */
    int getItemCount();
}
