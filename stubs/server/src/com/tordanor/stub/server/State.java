// Stand-in for the operator middleware's data (not obtainable here): see the class comment.
package com.tordanor.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the operator middleware's database. Loaded from middleware.json; the fields are
 * public so a test can change the state of a running server (synchronize on the object).
 */
public class State {
    public Version latestVersion;
    /** Wrong codes within lockWindowSeconds that lock a device for lockSeconds. */
    public int lockAttempts;
    public long lockWindowSeconds;
    public long lockSeconds;
    /** How far back past programmes of catch-up channels stay available. */
    public long catchupHours;
    public List<Device> devices;
    public List<Subscriber> subscribers;
    /** Link code to account number. */
    public Map<String, String> linkCodes;
    public List<User> users;
    public List<Category> categories;
    public List<Channel> channels;
    /** Repeating programme cycles by name; each cycle starts at a multiple of its length since the epoch. */
    public Map<String, List<Slot>> schedules;
    public Notice termsOfAgreement;
    /** Known issues (Issues descriptions) by device model; sent as UserData.deviceIssues. */
    public Map<String, List<String>> modelIssues;

    /** Reads the data file at path, or middleware.json from the class path when path is null. */
    public static State load(String path) throws IOException {
        try (InputStream in = path != null ? new FileInputStream(path) : State.class.getResourceAsStream("/middleware.json")) {
            return new ObjectMapper().readValue(in, State.class);
        }
    }

    public static class Version {
        public String path;
        public int versionCode;
        public String versionName;
    }

    public static class Device {
        public String mac;
        public String serial;
        /** Account number, or null while no subscriber is assigned. */
        public String subscriber;
        public boolean enabled = true;
        /** Shown when the device is disabled. */
        public Notice disabledNotice;
        /** While set, the device must post this code before it may log in. */
        public String securityCode;
    }

    public static class Subscriber {
        public String accountNumber;
        /** UserData fields of the subscriber (name, features, pinCode, branding ...). */
        public Map<String, Object> userData;
        /** Non-null: the terms of agreement must be shown. */
        public Object toa;
        /** Path prefix (e.g. "eu/") of the server the subscriber moved to, or null. */
        public String movedTo;
        /** Announcements not seen yet. */
        public Notice announcements;
    }

    public static class User {
        public String userName;
        public String password;
        public String subscriber;
    }

    public static class Category {
        public long id;
        public String name;
    }

    public static class Channel {
        public long id;
        public String name;
        public int channelNumber;
        public List<Long> categories;
        public boolean liveRewind;
        /** Seconds back from live that can be played. */
        public long rewindWindow;
        public boolean locked;
        public boolean catchup;
        public String schedule;
    }

    public static class Slot {
        public String title;
        public int minutes;
    }

    /** Announcements with their token values (the AnnouncementList shape). */
    public static class Notice {
        public Map<String, String> tokens;
        public List<Announcement> announcements;
    }

    public static class Announcement {
        public String subject;
        public String message;
    }
}
