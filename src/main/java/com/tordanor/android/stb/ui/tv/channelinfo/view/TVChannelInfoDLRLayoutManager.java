/*
 * Changes only scrollToPosition; direct scrollToPositionWithOffset calls keep the
 * LinearLayoutManager behaviour.
 */
package com.tordanor.android.stb.ui.tv.channelinfo.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager of the DLR programme list. A scroll to a position leaves a third of the list's
 * width before the item, so the catch-ups that come before the selected one stay in view.
 */
public class TVChannelInfoDLRLayoutManager extends LinearLayoutManager {

    public TVChannelInfoDLRLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void scrollToPosition(int position) {
        // Example: in a list 900 px wide the item starts 300 px from the start edge; before layout
        // getWidth is 0, so the item lands at the start.
        scrollToPositionWithOffset(position, getWidth() / 3);
    }
}
