/*
 * Pairs the placeholder values, as a name-to-value map, with the announcements that use them;
 * either is null when the server omits it, and extra JSON keys are ignored.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Announcements with the token values for their placeholders. The terms of agreement come in the
 * same shape.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnnouncementList {
    private Map<String, String> tokens;
    private List<Announcement> announcements;

    public Map<String, String> getTokens() {
        return tokens;
    }

    public List<Announcement> getAnnouncements() {
        return announcements;
    }
}
