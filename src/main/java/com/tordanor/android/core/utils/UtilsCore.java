/*
 * Static helpers used across login, playback and screens. Their only state is one private
 * preference file and a shared JSON mapper. Device identity comes from hardware (the MAC through
 * the network interface or a kernel file, the build serial, the Android id) or is generated, and
 * the chosen values and the MAC algorithm flag are saved. User data is stored as JSON and parsed
 * again on every read. Its time zone reaches DateFormatUtils through setAppUserTimezone, which the
 * catch-up grouping also relies on. Server checks block the calling thread. The screen helpers
 * start the main screen or the terms screen.
 */
package com.tordanor.android.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.Announcement;
import com.tordanor.android.core.data.AnnouncementList;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.Category;
import com.tordanor.android.core.data.Channel;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.data.Programme;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.data.UserData;
import com.tordanor.android.core.ui.common.toa.TermsOfAgreementActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import retrofit2.Response;

/**
 * Device identity, saved preferences, network checks and text, display, channel and EPG helpers.
 * The preference file and keys are the ones LogInUtil reads.
 */
public class UtilsCore {

    /**
     * Every method below reads or writes this one private file; changing it or any key loses what
     * earlier installs saved.
     */
    private static final String PREFS_NAME = "Shared_Pref";
    private static final String PREFS_SERIAL = "Device_Gen_Serial";
    private static final String PREFS_MAC_ADDRESS = "Device_Gen_MacAddress";
    private static final String PREFS_MAC_ADDRESS_TYPE = "PREFS_DEVICE_MAC_ADDRESS_TYPE";
    private static final String PREFS_SERIAL_NUMBER_TYPE = "PREFS_SERIAL_NUMBER_TYPE";
    private static final String PREFS_VERSION_SERIAL_NUMBER_TYPE = "PREFS_VERSION_SERIAL_NUMBER_TYPE";
    private static final String PREFS_PROVIDER_IDENTIFIER = "PREFS_PROVIDER_IDENTIFIER";
    private static final String PREFS_IS_NEW_SERIAL_ALGORITHM = "PREFS_IS_NEW_SERIAL_ALGORITHM";
    private static final String PREFS_USERNAME = "PREFS_USERNAME";
    private static final String PREFS_PASSWORD = "PREFS_PASSWORD";
    private static final String PREFS_ENCODED_CREDENTIALS = "PREFS_ENCODED_CREDENTIALS";
    private static final String PREFS_USER_DATA = "PREFS_USER_DATA";
    private static final String PREFS_CURRENT_CHANNEL_ID = "PREFS_CURRENT_CHANNEL_ID";
    private static final String PREFS_CURRENT_CHANNEL_MEDIA_ID = "PREFS_CURRENT_CHANNEL_MEDIA_ID";
    private static final String PREFS_CURRENT_TV_CATEGORY_ID = "PREFS_CURRENT_TV_CATEGORY_ID";

    /**
     * getChannelIdFromXRequestIdHeader looks this name up on the request, so the value from
     * getXRequestIdHeader has to be sent under it.
     */
    private static final String HEADER_X_REQUEST_ID = "X-Request-ID";
    private static final String X_REQUEST_ID_SEPARATOR = ":";
    /**
     * Only the old MAC algorithm reads this file; the code trims its first line and upper-cases
     * it.
     */
    private static final String OLD_ALGORITHM_MAC_ADDRESS_FILE = "/sys/class/net/" + LogInUtil.HARDWARE_NETWORK_MAC_ADDRESS_TYPE + "/address";
    /**
     * Sixteen hex characters, the length of both quasi serials.
     */
    private static final int QUASI_SERIAL_LENGTH = 16;
    /**
     * Applied to connect and to read separately, so isServerConnection can wait about twice this
     * long.
     */
    private static final int SERVER_CONNECTION_TIMEOUT_MS = 3000;
    private static final long HOUR_MS = 60 * 60 * 1000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * One shared Jackson mapper saves and loads UserData; ObjectMapper may be shared across
     * threads while its configuration is not changed.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static SharedPreferences getPrefs(Context context) {
        // The application context keeps no activity alive, and any context passed reaches the same
        // file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- device identity

    /**
     * D-pad devices: a TV UI mode or the leanback feature.
     */
    public static boolean isDeviseTVBox(Context context) {
        // Either test is enough: the UI mode covers devices in TV mode, and the leanback feature
        // covers boxes that report another mode.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * MAC of the wired interface, "AA:BB:CC:DD:EE:FF". The new algorithm (1) asks the network
     * interface, the old one (0) reads the kernel's address file. Null when neither has one.
     */
    public static String getMacAddress(int newAlgorithm) {
        try {
            // Any value other than 0 selects the interface lookup, and there is no fall-back to
            // the file when the lookup finds nothing.
            if (newAlgorithm != 0) {
                NetworkInterface networkInterface = NetworkInterface.getByName(LogInUtil.HARDWARE_NETWORK_MAC_ADDRESS_TYPE);
                // A missing interface, or one without a hardware address, yields null.
                byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
                return address == null ? null : formatMacAddress(address);
            }
            BufferedReader reader = new BufferedReader(new FileReader(OLD_ALGORITHM_MAC_ADDRESS_FILE));
            try {
                String line = reader.readLine();
                // A blank first line counts as no address; otherwise lower-case text such as aa:bb
                // becomes AA:BB.
                return line == null || line.trim().isEmpty() ? null : line.trim().toUpperCase(Locale.US);
            } finally {
                // Closed in finally so that a failed read does not leave the file open.
                reader.close();
            }
        } catch (IOException e) {
            // Covers a missing file, a failed read and a socket error from the interface lookup
            // alike.
            Log.d("UtilsCore", "No MAC address: " + e);
            return null;
        }
    }

    /**
     * A locally administered MAC derived from the seed, so the same seed gives the same address.
     */
    public static String generateMacAddress(int seed) {
        byte[] bytes = new byte[6];
        // java.util.Random's sequence is fixed for a seed, so the same seed yields the same six
        // bytes on every device.
        new Random(seed).nextBytes(bytes);
        // Clears the multicast and local bits, then sets the local bit. A first byte of 0xA7
        // becomes 0xA4, then 0xA6, giving a unicast, locally administered address.
        bytes[0] = (byte) ((bytes[0] & 0xFC) | 0x02);
        return formatMacAddress(bytes);
    }

    private static String formatMacAddress(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // A colon before every byte but the first gives six pairs joined by five colons.
            if (builder.length() > 0) builder.append(':');
            // Formatter adds 256 to negative bytes, so (byte) -1 prints FF rather than a sign.
            builder.append(String.format(Locale.US, "%02X", b));
        }
        return builder.toString();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * MD5 of the hardware name, Android id and MAC. Null without an Android id.
     */
    public static String getQuasiSerialFromHardware(String androidId, String macAddress) {
        // A null macAddress is still accepted and enters the hash as the text null.
        if (androidId == null) {
            return null;
        }
        // Takes the first 16 of the 32 hex digits and upper-cases them, so the result depends only
        // on the hardware name, the id and the MAC.
        return md5Hex(Build.HARDWARE + androidId + macAddress).substring(0, QUASI_SERIAL_LENGTH).toUpperCase(Locale.US);
    }

    /**
     * The build serial, which a launcher build can read. Null when the platform hides it.
     */
    @SuppressWarnings("deprecation")
    public static String getSerialForLauncher() {
        String serial = Build.SERIAL;
        // Newer platforms report Build.UNKNOWN instead of the real value, which is treated like no
        // serial.
        return serial == null || Build.UNKNOWN.equals(serial) ? null : serial;
    }

    public static String generateQuasiSerialNumber() {
        // Random on every call: of the 32 hex digits left after dropping dashes, the first 16 are
        // kept, so the caller has to save the result to reuse it.
        return UUID.randomUUID().toString().replace("-", "").substring(0, QUASI_SERIAL_LENGTH).toUpperCase(Locale.US);
    }

    static String md5Hex(String text) {
        try {
            // UTF-8 bytes make the hash independent of the platform's default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Two lower-case digits per byte give 32 characters for the 16-byte digest.
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- preferences

    /**
     * Saves the identity LogInUtil.getLoginData reads back on the next start.
     */
    public static void saveLoginCredentials(Context context, LoginData loginData) {
        // apply writes in the background, and later reads through the same preferences already see
        // the values. The provider identifier and the algorithm flag are not written here.
        getPrefs(context).edit()
                .putString(PREFS_SERIAL, loginData.getSerialNumber())
                .putString(PREFS_MAC_ADDRESS, loginData.getMacAddress())
                .putString(PREFS_MAC_ADDRESS_TYPE, loginData.getMacAddressType())
                .putString(PREFS_SERIAL_NUMBER_TYPE, loginData.getSerialNumberType())
                .putString(PREFS_VERSION_SERIAL_NUMBER_TYPE, loginData.getVersionSerialNumberType())
                .apply();
    }

    /**
     * The serial and MAC last saved by saveLoginCredentials, or null when none were saved.
     */
    public static LoginData getLoginCredentials(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String serialNumber = prefs.getString(PREFS_SERIAL, null);
        String macAddress = prefs.getString(PREFS_MAC_ADDRESS, null);
        // Both values are required; the three type fields saved alongside are not read back here.
        if (serialNumber == null || macAddress == null) {
            return null;
        }
        LoginData loginData = new LoginData();
        loginData.setSerialNumber(serialNumber);
        loginData.setMacAddress(macAddress);
        return loginData;
    }

    /**
     * Saves the entered username and password once more, as Base64 of "username:password".
     */
    public static void encodeCredentials(Context context, AppTordanor appTordanor) {
        SharedPreferences prefs = getPrefs(context);
        String userName = prefs.getString(PREFS_USERNAME, null);
        String password = prefs.getString(PREFS_PASSWORD, null);
        // With either value missing, nothing is written and any earlier encoded value stays.
        if (userName != null && password != null) {
            // NO_WRAP keeps the Base64 on one line with no trailing newline.
            String encoded = Base64.encodeToString((userName + ":" + password).getBytes(UTF_8), Base64.NO_WRAP);
            prefs.edit().putString(PREFS_ENCODED_CREDENTIALS, encoded).apply();
        }
    }

    public static String getPrefsProviderIdentifier(Context context) {
        return getPrefs(context).getString(PREFS_PROVIDER_IDENTIFIER, null);
    }

    /**
     * 1 (the default) for the new MAC algorithm, 0 for the old one.
     */
    public static int getUsedSerialAlgorithm(Context context) {
        // Defaults to 1 when never set, so a new install starts with the new algorithm.
        return getPrefs(context).getInt(PREFS_IS_NEW_SERIAL_ALGORITHM, 1);
    }

    public static void trySerialAlgorithm(Context context, boolean isNewAlgorithm) {
        // Stored as 1 or 0, matching the argument that getMacAddress takes.
        getPrefs(context).edit().putInt(PREFS_IS_NEW_SERIAL_ALGORITHM, isNewAlgorithm ? 1 : 0).apply();
    }

    public static void saveUserData(Context context, UserData userData) {
        String json = null;
        try {
            json = MAPPER.writeValueAsString(userData);
        } catch (IOException e) {
            Log.e("UtilsCore", "User data not saved", e);
        }
        // If serialising failed, json is null, and putString with null removes the key, so the
        // previous user data is dropped.
        getPrefs(context).edit().putString(PREFS_USER_DATA, json).apply();
    }

    /**
     * The user data of the last login, or null before any.
     */
    public static UserData getUserData(Context context) {
        String json = getPrefs(context).getString(PREFS_USER_DATA, null);
        if (json == null) {
            return null;
        }
        try {
            // Unreadable JSON is reported the same way as no data, as null.
            return MAPPER.readValue(json, UserData.class);
        } catch (IOException e) {
            Log.e("UtilsCore", "Saved user data unreadable", e);
            return null;
        }
    }

    public static String getLogoUrl(Context context) {
        // Each of these getters parses the saved JSON again, and all of them return null before a
        // login or when the JSON cannot be read.
        UserData userData = getUserData(context);
        return userData == null ? null : userData.getLogoUrl();
    }

    public static String getBackgroundUrl(Context context) {
        UserData userData = getUserData(context);
        return userData == null ? null : userData.getBackgroundUrl();
    }

    public static String getBackgroundColor(Context context) {
        UserData userData = getUserData(context);
        return userData == null ? null : userData.getBackgroundColor();
    }

    public static String getTimeZone(Context context) {
        UserData userData = getUserData(context);
        return userData == null ? null : userData.getTimezone();
    }

    /**
     * Clock times then follow this zone; null or empty keeps the device's zone.
     */
    public static void setAppUserTimezone(String timeZone) {
        // An unknown zone id is not rejected; TimeZone.getTimeZone then gives GMT.
        DateFormatUtils.setUserTimeZone(timeZone == null || timeZone.isEmpty() ? null : TimeZone.getTimeZone(timeZone));
    }

    public static void saveCurrentChannelSimpleModel(Context context, TVChannel channel) {
        // The two ids are stored separately and read back with -1 defaults by
        // getCurrentChannelSimpleModel.
        getPrefs(context).edit()
                .putLong(PREFS_CURRENT_CHANNEL_ID, channel.getId())
                .putLong(PREFS_CURRENT_CHANNEL_MEDIA_ID, channel.getMediaId())
                .apply();
    }

    /**
     * Never null: with no saved channel both ids are -1.
     */
    public static Channel.SimpleChannelModel getCurrentChannelSimpleModel(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return new Channel.SimpleChannelModel(prefs.getLong(PREFS_CURRENT_CHANNEL_ID, -1),
                prefs.getLong(PREFS_CURRENT_CHANNEL_MEDIA_ID, -1));
    }

    /**
     * A null category saves 0, the all-channels category.
     */
    public static void saveCurrentTVCategoryID(Context context, Category category) {
        // 0 is also what getCurrentTVCategoryID returns when nothing was saved.
        getPrefs(context).edit().putLong(PREFS_CURRENT_TV_CATEGORY_ID, category == null ? 0 : category.getId()).apply();
    }

    public static long getCurrentTVCategoryID(Context context) {
        return getPrefs(context).getLong(PREFS_CURRENT_TV_CATEGORY_ID, 0);
    }

    /**
     * Known issues of this device (Issues descriptions) from the saved user data, or null when none
     * were given.
     */
    public static Set<String> getDevicesIssues(Context context) {
        UserData userData = getUserData(context);
        // A new set is built, so duplicates collapse and callers may change it without touching
        // UserData.
        return userData == null || userData.getDeviceIssues() == null ? null : new HashSet<>(userData.getDeviceIssues());
    }

    // ---------------------------------------------------------------- network

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // A null manager or no active network gives false; being connected says nothing about
        // reaching the server.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * One ICMP echo through the system ping tool. Blocking: call it off the main thread.
     */
    public static boolean isSuccessfulServerPing(String host) {
        try {
            // Sends one echo (-c 1) with a two-second deadline (-w 2); passing an array runs ping
            // directly, with no shell splitting the host.
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "1", "-w", "2", host});
            // Exit code 0 means a reply came back; any other code, including an unknown host,
            // gives false.
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * True when the server answers the URL with any HTTP status. Blocking: call it off the main
     * thread.
     */
    public static boolean isServerConnection(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(SERVER_CONNECTION_TIMEOUT_MS);
            connection.setReadTimeout(SERVER_CONNECTION_TIMEOUT_MS);
            // getResponseCode returns -1 when the reply is not valid HTTP, while 404 or 500 still
            // count as reachable.
            return connection.getResponseCode() > 0;
        } catch (IOException e) {
            return false;
        } finally {
            // Runs on success and failure alike, freeing the connection.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The channel id travels in the X-Request-ID header, followed by a unique part.
     */
    public static String getXRequestIdHeader(long channelId) {
        // Channel 42 gives 42, a colon and a random UUID. UUIDs hold dashes but no colons, so the
        // id is always the first part.
        return channelId + X_REQUEST_ID_SEPARATOR + UUID.randomUUID();
    }

    /**
     * Reads the channel id back from the request's X-Request-ID header.
     */
    public static long getChannelIdFromXRequestIdHeader(Response response) {
        // Throws if the header is absent (header returns null) or if its first part is not a
        // number.
        return Long.parseLong(response.raw().request().header(HEADER_X_REQUEST_ID).split(X_REQUEST_ID_SEPARATOR)[0]);
    }

    // ---------------------------------------------------------------- text

    public static String formHtmlColoredString(String text, String color) {
        // Wraps text in a font tag for Html.fromHtml; a color such as #FF0000 is inserted as
        // given.
        return "<font color=\"" + color + "\">" + text + "</font>";
    }

    /**
     * Replaces every "{key}" of the text with its token value.
     */
    public static String formAnnouncementMessageHtmlString(String text, Map<String, String> tokens) {
        if (tokens != null) {
            for (Map.Entry<String, String> token : tokens.entrySet()) {
                // "Valid {days} days" with days mapped to 3 gives "Valid 3 days". A null value
                // removes the placeholder, and unknown placeholders stay as written.
                text = text.replace("{" + token.getKey() + "}", token.getValue() != null ? token.getValue() : "");
            }
        }
        return text;
    }

    /**
     * Darkens (negative delta) or brightens each colour channel by the fraction; alpha is kept.
     */
    public static int changeColorBrightness(int color, double delta) {
        // Delta -0.2 gives factor 0.8, so red 200 becomes 160; delta 0.5 on 200 gives 300, which
        // is clamped to 255.
        double factor = 1 + delta;
        return Color.argb(Color.alpha(color),
                clampColorChannel(Color.red(color) * factor),
                clampColorChannel(Color.green(color) * factor),
                clampColorChannel(Color.blue(color) * factor));
    }

    private static int clampColorChannel(double value) {
        // Rounds to the nearest integer, then clamps into 0..255 so Color.argb gets a valid
        // channel.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    // ---------------------------------------------------------------- display

    public static String getDensityName(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Each test catches densities up to that bucket. 200 dpi is above 160 and at most 240, so
        // it is hdpi; 560 falls through to xxxhdpi.
        if (dpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
        return "xxxhdpi";
    }

    public static String getScreenSize(Context context) {
        // Only the size bits of screenLayout are compared, and a value outside the four known
        // sizes gives undefined.
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * True when the soft keyboard was open and is now hidden.
     */
    public static boolean hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // False when there is no input manager or the keyboard was not shown.
        return inputMethodManager != null && inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getSettingsIntentAction(AppTordanor appTordanor) {
        return Settings.ACTION_SETTINGS;
    }

    // ---------------------------------------------------------------- channels and programmes

    public static TVChannel findElementById(List<TVChannel> channels, long id) {
        // Linear scan; with duplicate ids the first one wins, and the result is null when none
        // matches.
        for (TVChannel channel : channels) {
            if (channel.getId() == id) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The programme running at time (start inclusive, stop exclusive), or null.
     */
    public static Programme getCurrentProgrammeForTime(List<Programme> programmes, long time) {
        for (Programme programme : programmes) {
            // Half-open range: a programme from 18:00 to 19:00 matches 18:00 but not 19:00, so
            // back-to-back programmes never both match. List order decides overlaps.
            if (programme.getStartTime() <= time && time < programme.getStopTime()) {
                return programme;
            }
        }
        return null;
    }

    /**
     * True when some programme is running one hour from now.
     */
    public static boolean isNextHourProgrammesExist(List<Programme> programmes) {
        // At 10:30 this looks for a programme covering 11:30.
        return getCurrentProgrammeForTime(programmes, DateFormatUtils.getCurrentTimeMillis() + HOUR_MS) != null;
    }

    /**
     * Groups catch-ups by the start of the day (user's time zone) they begin on.
     */
    public static HashMap<Date, ArrayList<CatchupHelper>> formCatchUpMapFormList(List<CatchupHelper> catchUps) {
        HashMap<Date, ArrayList<CatchupHelper>> catchUpMap = new HashMap<>();
        for (CatchupHelper catchUp : catchUps) {
            // Uses midnight of the user zone, so a catch-up starting at 23:30 files under that day
            // even if it ends after midnight.
            Calendar day = DateFormatUtils.getUserCalendar(catchUp.getBegin());
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            Date date = day.getTime();
            // Date keys compare by milliseconds, so every catch-up of one day shares one list,
            // kept in input order; the map itself is unordered.
            ArrayList<CatchupHelper> dayList = catchUpMap.get(date);
            if (dayList == null) {
                dayList = new ArrayList<>();
                catchUpMap.put(date, dayList);
            }
            dayList.add(catchUp);
        }
        return catchUpMap;
    }

    // ---------------------------------------------------------------- screens

    /**
     * Opens the program's main screen as the only screen of a new task.
     */
    public static void moveToMainScreen(Context context, AppTordanor appTordanor) {
        Intent intent = new Intent(context, appTordanor.getMainActivityClass());
        // CLEAR_TASK with NEW_TASK removes every activity of the old task, so Back cannot return
        // to earlier screens; NEW_TASK also allows a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows the terms as HTML: each announcement's subject in bold, then its message, tokens
     * substituted. Accepting continues to the main screen when moveToMainMenu is set.
     */
    public static void showTermsOfAgreementScreen(Context context, AppTordanor appTordanor, AnnouncementList termsOfAgreement, boolean moveToMainMenu) {
        StringBuilder html = new StringBuilder();
        // With no announcements the HTML is empty, but the screen still opens.
        if (termsOfAgreement != null && termsOfAgreement.getAnnouncements() != null) {
            for (Announcement announcement : termsOfAgreement.getAnnouncements()) {
                if (announcement.getSubject() != null) {
                    // Tokens are substituted in subject and message alike.
                    html.append("<b>").append(formAnnouncementMessageHtmlString(announcement.getSubject(), termsOfAgreement.getTokens())).append("</b><br>");
                }
                if (announcement.getMessage() != null) {
                    html.append(formAnnouncementMessageHtmlString(announcement.getMessage(), termsOfAgreement.getTokens())).append("<br><br>");
                }
            }
        }
        Intent intent = new Intent(context, TermsOfAgreementActivity.class);
        intent.putExtra(TermsOfAgreementActivity.EXTRA_TERMS_HTML, html.toString());
        intent.putExtra(TermsOfAgreementActivity.EXTRA_MOVE_TO_MAIN_SCREEN, moveToMainMenu);
        // Starting an activity from a non-activity context needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
