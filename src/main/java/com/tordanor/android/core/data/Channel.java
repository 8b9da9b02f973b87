/*
 * Base channel with id and name that plays as a TV media object, its media id being the channel
 * id; subclasses add the live details. The nested model is a small immutable pair kept for the
 * current channel.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Base channel model; its media id is the channel id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Channel implements MediaObject {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getMediaId() {
        return id;
    }

    @Override
    public MediaStatisticsType getMediaStatisticType() {
        return MediaStatisticsType.TV;
    }

    /**
     * The current channel as kept in preferences. A media id of -1 means none.
     */
    public static class SimpleChannelModel {
        private final long id;
        private final long mediaId;

        /**
         * Both values are final, so a changed current channel needs a new object.
         */
        public SimpleChannelModel(long id, long mediaId) {
            this.id = id;
            this.mediaId = mediaId;
        }

        public long getId() {
            return id;
        }

        public long getMediaId() {
            return mediaId;
        }
    }
}
