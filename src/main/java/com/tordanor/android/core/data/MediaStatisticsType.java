/*
 * Kinds an item can be counted as: Channel reports TV and CatchupHelper reports CATCHUP.
 */
package com.tordanor.android.core.data;

public enum MediaStatisticsType {
    TV, VOD, CATCHUP
}
