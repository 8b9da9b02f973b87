/*
 * Converts epoch milliseconds to calendars, EPG block bounds and display strings, all in one
 * static user time zone. setUserTimeZone, reached through UtilsCore.setAppUserTimezone, changes
 * that zone for every later call. getUserCalendar is the shared entry point that UtilsCore also
 * uses for catch-up days. Durations are formatted without any zone.
 */
package com.tordanor.android.core.utils;

import android.content.Context;
import android.util.Pair;

import com.tordanor.android.core.R;
import com.tordanor.android.core.data.Programme;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Clock, EPG period and time text helpers. Clock times follow the user's time zone set through
 * UtilsCore.setAppUserTimezone.
 */
public class DateFormatUtils {

    /**
     * Length of one EPG time block. Blocks start at midnight of the user's time zone.
     */
    private static final int EPG_PERIOD_HOURS = 2;
    private static final String TIME_PATTERN = "HH:mm";
    private static final String DATE_PATTERN = "EEEE, d MMMM yyyy";

    /**
     * Shared by all callers; until it is set, it is the device zone at class load.
     */
    private static TimeZone userTimeZone = TimeZone.getDefault();

    /**
     * A null zone returns to the device's default.
     */
    static void setUserTimeZone(TimeZone timeZone) {
        userTimeZone = timeZone != null ? timeZone : TimeZone.getDefault();
    }

    static Calendar getUserCalendar(long time) {
        // A fresh calendar is made per call, so callers may change its fields freely.
        Calendar calendar = Calendar.getInstance(userTimeZone);
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static Date getCurrentTime() {
        return new Date(getCurrentTimeMillis());
    }

    /**
     * Start of the hour holding currentTime, moved plusHour hours on: 10:25 with plusHour 1 gives
     * 11:00.
     */
    public static Date roundToNextHourAsDate(long currentTime, int plusHour) {
        Calendar calendar = getUserCalendar(currentTime);
        // Only minutes and smaller units are zeroed. 10:25 with plusHour 0 gives 10:00, and a
        // plusHour that crosses midnight rolls into the next day.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.HOUR_OF_DAY, plusHour);
        return calendar.getTime();
    }

    /**
     * Start (inclusive) and end (exclusive) of the EPG block holding time: 13:40 gives 12:00 and
     * 14:00.
     */
    public static Pair<Long, Long> getPeriod(long time) {
        Calendar calendar = getUserCalendar(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // hour % 2 rounds down to an even hour, so 13 becomes 12 and 23 becomes 22.
        calendar.set(Calendar.HOUR_OF_DAY, hour - hour % EPG_PERIOD_HOURS);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();
        // Adding rather than setting hour + 2 lets a 22:00 block end at 00:00 of the next day.
        calendar.add(Calendar.HOUR_OF_DAY, EPG_PERIOD_HOURS);
        return new Pair<>(start, calendar.getTimeInMillis());
    }

    /**
     * Clock time of the date, e.g. "18:05".
     */
    public static String formCurrProgrammeDateString(Context context, Date date) {
        // A new format on each call avoids sharing SimpleDateFormat, which is not thread-safe. The
        // pattern uses the 24-hour clock.
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());
        format.setTimeZone(userTimeZone);
        return format.format(date);
    }

    /**
     * The day of the date, e.g. "Wednesday, 16 December 2026".
     */
    public static String formDateString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        // Day and month names follow the device locale, while the day itself follows the user
        // zone.
        format.setTimeZone(userTimeZone);
        return format.format(date);
    }

    /**
     * Start and stop of the programme, e.g. "18:05 - 19:00".
     */
    public static String formProgrammeTimeString(Context context, Programme programme) {
        return formCurrProgrammeDateString(context, programme.getStart()) + " - "
                + formCurrProgrammeDateString(context, programme.getStop());
    }

    /**
     * A duration in ms as "H:mm:ss" from one hour on, otherwise "mm:ss": 3725000 gives "1:02:05",
     * 65000 gives "01:05".
     */
    public static String formProgrammeTimeString(long duration) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        // For 3725000 ms: 1 hour; 62 total minutes minus 60 gives 2; 3725 total seconds minus
        // 62×60 gives 5.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * How far playback is behind live, e.g. "-05:00" for 300000 ms.
     */
    public static String formRewindOffsetTimeString(long rewindOffset, Context context) {
        // The duration formatted by formProgrammeTimeString is inserted into the
        // rewind_offset_time resource string.
        return context.getString(R.string.rewind_offset_time, formProgrammeTimeString(rewindOffset));
    }
}
