/*
 * Read-only model of one announcement; there are no setters, so Jackson fills the private fields
 * and skips unknown JSON keys.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One server announcement. Subject and message may hold placeholders of the list's tokens.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Announcement {
    private String subject;
    private String message;

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
