/*
 * A span whose two ends are read as epoch milliseconds, as Programme reports them.
 */
package com.tordanor.android.core.data;

/**
 * A time span in epoch milliseconds.
 */
public interface ProgrammeTime {

    long getStartTime();

    long getStopTime();
}
