/*
 * Tracks the current channel among the channels of the current category, and turns navigation and
 * typed numbers into switches that are reported to a bound view. An ordered list serves next and
 * previous, and a map keyed by id serves lookups; setChannelsMap rebuilds both together. Typed
 * digits collect in a buffer that a main-looper Handler commits after a pause, so typing is
 * expected on the main thread. Every switch clears the buffer and cancels the pending commit.
 * Without a view, calls still change the state.
 */
package com.tordanor.android.core.mvp.tv.logic;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TVChannelSwitcherPresenterImpl implements TVChannelSwitcherPresenter {
    /**
     * A typed number is committed this long after its last digit.
     */
    private static final long TYPING_COMMIT_DELAY_MS = 2000;
    /**
     * A number is committed at once when it has this many digits.
     */
    private static final int MAX_TYPED_DIGITS = 4;

    /**
     * Null before bindView and after unbindView; every call on it is guarded.
     */
    @Nullable
    private TVChannelSwitchableView view;
    @Nullable
    private TVSwitchChannelKeyAndTouchDetector actionDetector;

    /**
     * Starts as the id-0 category that stands for all channels, and is never null.
     */
    private Category currentCategory = allChannelsCategory();
    @Nullable
    private TVChannel currentChannel;
    /**
     * -1 until setStartChannelId; an id that is not in channelsMap is passed over by
     * switchOnCurrentChanel.
     */
    private long startChannelId = -1;

    /**
     * This order drives next, previous and the typed-number search.
     */
    private final List<TVChannel> channels = new ArrayList<>();
    /**
     * Holds the same instances as channels, keyed by id; if an id repeats, the map keeps the last
     * channel while both stay in the list.
     */
    private final Map<Long, TVChannel> channelsMap = new HashMap<>();

    /**
     * Digits typed so far; an empty buffer means no typing is in progress.
     */
    private final StringBuilder typedNumber = new StringBuilder();
    /**
     * Bound to the main looper, so the delayed commit runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks can cancel the pending commit before a new one is
     * posted.
     */
    private final Runnable commitTypedNumber = new Runnable() {
        @Override
        public void run() {
            switchChannelByTypedNumber();
        }
    };

    private static Category allChannelsCategory() {
        Category category = new Category();
        category.setId(0);
        return category;
    }

    @Override
    public void bindView(TVChannelSwitchableView view) {
        this.view = view;
    }

    @Override
    public void unbindView() {
        // Cancels a pending commit so it cannot fire after the view is gone.
        clearTyping();
        view = null;
        if (actionDetector != null) {
            actionDetector.unbindPresenter();
            actionDetector = null;
        }
    }

    @Override
    public void bindActionDetector(TVSwitchChannelKeyAndTouchDetector actionDetector) {
        this.actionDetector = actionDetector;
        // The link is two-way, and unbindView breaks both sides.
        actionDetector.bindPresenter(this);
    }

    @Override
    public void switchOnChannel(TVChannel channel, boolean withDescription) {
        // Switching by any path drops a half-typed number.
        clearTyping();
        // The view switches while the channel being left is still current, so its watched
        // interval is credited to it even when it is not in the loaded category.
        if (view != null) {
            view.onChannelSwitch(channel);
        }
        currentChannel = channel;
        if (view != null) {
            view.onShowChannelInfo(channel, withDescription);
        }
    }

    @Override
    public void switchOnCurrentChanel() {
        // Order of choice: the saved start channel, then the current channel if it is still in the
        // list, then the first row. With an empty list and no match, nothing happens.
        TVChannel channel = getChannelByID(startChannelId);
        if (channel == null && currentChannel != null) {
            // Looked up by id so that the instance from the list, not the old object, is played.
            channel = getChannelByID(currentChannel.getId());
        }
        if (channel == null && !channels.isEmpty()) {
            channel = channels.get(0);
        }
        if (channel != null) {
            switchOnChannel(channel, true);
        }
    }

    @Override
    public void switchToNextChannel() {
        if (!channels.isEmpty()) {
            // Wraps around: with 5 channels, index 4 goes to 0; index -1, a current channel
            // outside the list, also goes to 0.
            int index = currentChannelIndex();
            // A current channel outside the list starts from the first one.
            switchOnChannel(channels.get(index == -1 ? 0 : (index + 1) % channels.size()), true);
        }
    }

    @Override
    public void switchToPreviousChannel() {
        if (!channels.isEmpty()) {
            int index = currentChannelIndex();
            // Adding the size keeps the value non-negative: with 5 channels, index 0 gives (0 - 1
            // + 5) % 5 = 4, the last row.
            switchOnChannel(channels.get(index == -1 ? 0 : (index - 1 + channels.size()) % channels.size()), true);
        }
    }

    private int currentChannelIndex() {
        // indexOf uses TVChannel's equals; a current channel that is not in the list gives -1.
        return currentChannel != null ? channels.indexOf(currentChannel) : -1;
    }

    @Override
    public void typeChannelNumberDigit(int digit) {
        // Each digit restarts the pause, so the commit comes 2 seconds after the last digit.
        handler.removeCallbacks(commitTypedNumber);
        typedNumber.append(digit);
        if (view != null) {
            view.onTypeChannelNumber(typedNumber.toString());
        }
        // Example: typing 1, 0, 2, 4 commits 1024 at the fourth digit without waiting.
        if (typedNumber.length() >= MAX_TYPED_DIGITS) {
            switchChannelByTypedNumber();
        } else {
            handler.postDelayed(commitTypedNumber, TYPING_COMMIT_DELAY_MS);
        }
    }

    @Override
    public boolean isTyping() {
        return typedNumber.length() > 0;
    }

    @Override
    public void switchChannelByTypedNumber() {
        if (!isTyping()) {
            return;
        }
        // parseInt drops leading zeros: typing 0, 7 searches for channel 7.
        int number = Integer.parseInt(typedNumber.toString());
        // The buffer is cleared before the search, so both a switch and a failed match end typing.
        clearTyping();
        // The first channel with that number in list order wins.
        for (TVChannel channel : channels) {
            if (channel.getChannelNumber() == number) {
                switchOnChannel(channel, true);
                return;
            }
        }
        // With no match, the view clears its echo of the digits.
        if (view != null) {
            view.onClearTyping();
        }
    }

    private void clearTyping() {
        handler.removeCallbacks(commitTypedNumber);
        typedNumber.setLength(0);
    }

    @Override
    public void setCurrentCategory(@Nullable Category category) {
        // A null category becomes a fresh all-channels category, never null.
        currentCategory = category != null ? category : allChannelsCategory();
    }

    @Override
    public Category getCurrentCategory() {
        return currentCategory;
    }

    @Nullable
    @Override
    public TVChannel getCurrentChannel() {
        return currentChannel;
    }

    @Nullable
    @Override
    public TVChannel getChannelByID(long channelId) {
        return channelsMap.get(channelId);
    }

    @Override
    public void setStartChannelId(long channelId) {
        startChannelId = channelId;
    }

    @Override
    public void setChannelsMap(List<TVChannel> channelList) {
        channels.clear();
        channelsMap.clear();
        // The given list is copied into this one, so later changes to it do not reach the
        // presenter; the channel objects themselves are shared.
        channels.addAll(channelList);
        for (TVChannel channel : channelList) {
            channelsMap.put(channel.getId(), channel);
        }
    }

    /**
     * Stores the programmes with the channels; the info panel is refreshed when the current
     * channel is among them.
     */
    @Override
    public void addEpgForChannelAndRefresh(Map<String, List<Programme>> epgMap) {
        for (Map.Entry<String, List<Programme>> entry : epgMap.entrySet()) {
            // Keys must be decimal channel ids because Long.valueOf parses them; channels that are
            // not in the current list are skipped.
            TVChannel channel = channelsMap.get(Long.valueOf(entry.getKey()));
            if (channel != null) {
                channel.setAllChildrenList(entry.getValue());
            }
        }
        // The view is refreshed only when the map has an entry for the current channel, and the
        // refresh passes withDescription as false.
        if (currentChannel != null) {
            List<Programme> programmes = epgMap.get(String.valueOf(currentChannel.getId()));
            if (programmes != null) {
                // The current channel may be another instance, e.g. the grid's row.
                currentChannel.setAllChildrenList(programmes);
                if (view != null) {
                    view.onRefreshChannelInfo(currentChannel, false);
                }
            }
        }
    }
}
