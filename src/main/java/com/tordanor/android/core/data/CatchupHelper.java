/*
 * Mutable model of one catch-up. It is both a time-line item through ProgrammeType and something
 * playable through MediaObject, reporting its own id as media id and CATCHUP as its statistics
 * type. Its fields match the columns of the watched catch-ups table, and each has a setter to fill
 * it from a row.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One recorded past programme of a channel; begin and end are epoch milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CatchupHelper implements ProgrammeType, MediaObject {
    private long id;
    private long channelId;
    private String title;
    /**
     * Epoch milliseconds, like the begin_ms and end_ms columns.
     */
    private long begin;
    private long end;
    private String url;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public long getMediaId() {
        return id;
    }

    @Override
    public MediaStatisticsType getMediaStatisticType() {
        return MediaStatisticsType.CATCHUP;
    }
}
