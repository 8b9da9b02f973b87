/*
 * Catch-up browser for the set-top box, driven by CatchUpListPresenter through the CatchUpListView
 * callbacks. onCreate asks for the channels, setChannels builds a focusable row per channel, and a
 * click records the channel id and asks for its catch-ups. Answers for any other channel are
 * dropped. Playing queues a watched record, hides the lists and shows the TordanorVideo; BACK or
 * onStop stops the player and brings the lists back.
 */
package com.tordanor.android.stb.ui.catchups.start;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.db.DBPendingRequestEngine;
import com.tordanor.android.core.db.catchup.DBCatchUpUtils;
import com.tordanor.android.core.media.TordanorVideo;
import com.tordanor.android.core.mvp.catchup.CatchUpListPresenter;
import com.tordanor.android.core.mvp.catchup.CatchUpListPresenterImpl;
import com.tordanor.android.core.mvp.catchup.CatchUpListView;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.MediaStbActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the channels that have catch-ups; choosing one lists its catch-ups by date, newest date
 * first, and choosing a catch-up plays it full screen until BACK.
 */
public class CatchUpActivity extends MediaStbActivity implements CatchUpListView {
    private CatchUpListPresenter catchUpListPresenter;
    private TordanorVideo catchUpVideo;
    private View lists;
    private ViewGroup channelsList;
    private TextView channelsEmpty;
    private TextView chosenChannelName;
    private ViewGroup catchUpsList;
    private TextView catchUpsEmpty;
    /**
     * Catch-ups that answer for another channel than the last chosen one are dropped.
     */
    private long chosenChannelId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catch_up_stb);
        lists = findViewById(R.id.catch_up_lists);
        channelsList = findViewById(R.id.catch_up_channels);
        channelsEmpty = findViewById(R.id.catch_up_channels_empty);
        chosenChannelName = findViewById(R.id.catch_up_channel_name);
        catchUpsList = findViewById(R.id.catch_up_list);
        catchUpsEmpty = findViewById(R.id.catch_up_empty);
        catchUpVideo = findViewById(R.id.catch_up_video);
        // The video gets its announce presenter and application before playCatchUp can switch any
        // catch-up on.
        catchUpVideo.setAnnouncePresenter(announcePresenter);
        catchUpVideo.setAppTordanor((AppTordanor) getApplication());

        catchUpListPresenterCreate();
        // The presenter must exist before this request; catchUpListPresenterCreate only builds one
        // when the field is null, so later calls keep this instance.
        catchUpListPresenter.getCatchUpChannels();
    }

    /**
     * With DB, so the catch-up channels are also stored.
     */
    @Override
    public void catchUpListPresenterCreate() {
        if (catchUpListPresenter == null) {
            catchUpListPresenter = new CatchUpListPresenterImpl((AppTordanor) getApplication(), this, true);
        }
    }

    @Override
    public void setChannels(List<TVChannel> channels) {
        // A non-empty answer replaces any earlier rows and hides the empty-state text that an
        // earlier empty answer may have shown.
        channelsEmpty.setVisibility(View.GONE);
        channelsList.removeAllViews();
        for (final TVChannel channel : channels) {
            TextView row = inflateRow(R.layout.item_catch_up_stb, channelsList);
            row.setText(channel.getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseChannel(channel);
                }
            });
            channelsList.addView(row);
        }
        // The first channel row takes focus, so D-pad navigation starts at the top of the list.
        channelsList.getChildAt(0).requestFocus();
    }

    @Override
    public void onEmptyChannelsResponse() {
        channelsList.removeAllViews();
        channelsEmpty.setVisibility(View.VISIBLE);
    }

    private void chooseChannel(TVChannel channel) {
        // Stored before the request so a late answer for an earlier channel is ignored: choose id
        // 5, then id 7, then receive catch-ups for 5, and 5 != 7 makes setCatchUps return
        // untouched.
        chosenChannelId = channel.getId();
        chosenChannelName.setText(channel.getName());
        // The old catch-ups are cleared at once, so the previous channel's rows never sit under
        // the new name while loading.
        catchUpsList.removeAllViews();
        catchUpsEmpty.setVisibility(View.GONE);
        catchUpListPresenter.getCatchUps(channel.getId());
    }

    @Override
    public void setCatchUps(HashMap<Date, ArrayList<CatchupHelper>> catchUpMap, long channelId) {
        if (channelId != chosenChannelId) {
            return;
        }
        catchUpsList.removeAllViews();
        List<Date> dates = new ArrayList<>(catchUpMap.keySet());
        // Day keys are listed newest first: with D1 earlier than D2, the D2 header and its
        // catch-ups come before D1.
        Collections.sort(dates, Collections.<Date>reverseOrder());
        for (Date date : dates) {
            TextView dateRow = inflateRow(R.layout.item_catch_up_date_stb, catchUpsList);
            dateRow.setText(DateFormatUtils.formDateString(date));
            catchUpsList.addView(dateRow);
            List<CatchupHelper> catchUps = catchUpMap.get(date);
            // Within a day, rows run from the earliest begin: begins 3000 and 1000 put the 1000
            // row first. The sort reorders the map's own lists in place.
            Collections.sort(catchUps, new Comparator<CatchupHelper>() {
                @Override
                public int compare(CatchupHelper first, CatchupHelper second) {
                    return Long.compare(first.getBegin(), second.getBegin());
                }
            });
            for (final CatchupHelper catchUp : catchUps) {
                TextView row = inflateRow(R.layout.item_catch_up_stb, catchUpsList);
                row.setText(getString(R.string.catch_up_row, DateFormatUtils.formCurrProgrammeDateString(this, new Date(catchUp.getBegin())),
                        catchUp.getTitle()));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playCatchUp(catchUp);
                    }
                });
                catchUpsList.addView(row);
            }
        }
    }

    @Override
    public void onEmptyCatchUpsResponse(long channelId) {
        // Same stale-answer check as setCatchUps, so an empty reply for a channel no longer chosen
        // leaves the list alone.
        if (channelId == chosenChannelId) {
            catchUpsList.removeAllViews();
            catchUpsEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void playCatchUp(final CatchupHelper catchUp) {
        final AppTordanor app = (AppTordanor) getApplication();
        // The watched record is queued on DBPendingRequestEngine, and playback starts without
        // waiting for the write.
        DBPendingRequestEngine.getInstance().putRequestForChangeDB(null, new DBPendingRequestEngine.Invoke<Void>() {
            @Override
            public Void runQuery() {
                DBCatchUpUtils.saveWatchedCatchUp(app, catchUp);
                return null;
            }
        }, "DB_SAVE_WATCHED_CATCH_UP_IDENTIFICATION");
        // The lists are hidden while playing, so D-pad keys cannot reach them.
        lists.setVisibility(View.INVISIBLE);
        catchUpVideo.setVisibility(View.VISIBLE);
        catchUpVideo.switchOnMediaObject(catchUp);
        // Focus moves to the video so keys reach the player.
        catchUpVideo.requestFocus();
    }

    private void closePlayer() {
        // Stops playback before hiding the video, then shows the lists again; nothing here moves
        // focus back to a row.
        catchUpVideo.stopPlayer();
        catchUpVideo.setVisibility(View.GONE);
        lists.setVisibility(View.VISIBLE);
    }

    /**
     * BACK first closes a playing catch-up, then the screen.
     */
    @Override
    public void onBackPressed() {
        if (catchUpVideo.getVisibility() == View.VISIBLE) {
            closePlayer();
        } else {
            super.onBackPressed();
        }
    }

    private TextView inflateRow(int layoutId, ViewGroup parent) {
        // The parent only supplies layout params and is not attached to; callers add the row with
        // addView. Each layout's root must be a TextView for the cast.
        return (TextView) LayoutInflater.from(this).inflate(layoutId, parent, false);
    }

    @Override
    protected void onStopBeforeStatisticServiceUnbind() {
        // The base call stops the statistics first, then the player is closed, all while the
        // statistics service is still bound; the screen then comes back showing the lists.
        super.onStopBeforeStatisticServiceUnbind();
        closePlayer();
    }

    @Override
    public TordanorVideo getTordanorVideo() {
        return catchUpVideo;
    }

    @Override
    protected ServiceConnection getStatisticServiceConnection() {
        // MediaStbActivity binds the video's own connection; catchUpVideo is set in onCreate, so
        // it exists by onStart.
        return catchUpVideo.getStatisticServiceConnection();
    }

    @Override
    protected void onDestroy() {
        catchUpListPresenter.onDestroy();
        super.onDestroy();
    }
}
