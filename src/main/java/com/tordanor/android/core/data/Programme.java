/*
 * EPG entry with a title and start and stop dates. Through ProgrammeTime it reports both ends as
 * epoch milliseconds, and through ProgrammeType it sits on the same time line as catch-ups.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * EPG programme of a channel. Start and stop travel as epoch milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Programme implements ProgrammeType, ProgrammeTime {
    private String title;
    private Date start;
    private Date stop;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getStop() {
        return stop;
    }

    public void setStop(Date stop) {
        this.stop = stop;
    }

    @Override
    public long getStartTime() {
        // Start must be set before this is called, since a null start throws NullPointerException;
        // the same holds for stop below.
        return start.getTime();
    }

    @Override
    public long getStopTime() {
        return stop.getTime();
    }
}
