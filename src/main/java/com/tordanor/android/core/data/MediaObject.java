/*
 * Pairs an item's media id with the statistics type it is counted under.
 */
package com.tordanor.android.core.data;

/**
 * Anything the player can play.
 */
public interface MediaObject {

    long getMediaId();

    MediaStatisticsType getMediaStatisticType();
}
