/*
 * Tests live TV playback end to end. openTv logs in from the guest screen with a link code, opens
 * TV from the main menu and waits until channels and programmes are loaded. Keys are delivered as
 * the view root does, pre-IME first and then to the activity, and the main looper is idled after
 * each one, so state can be checked right after a key. plays checks the stream address given to
 * the platform VideoView, fires its prepared callback, and checks that playback runs, the shutter
 * is hidden and the channel is saved as current. Other helpers read the quick grid's adapter,
 * compute expected news times from the server schedule and read watched intervals from the
 * database.
 */
package com.tordanor.android.stb.ui.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.tordanor.android.TestHost;
import com.tordanor.android.core.db.DBHelper;
import com.tordanor.android.core.media.PlayerView;
import com.tordanor.android.core.mvp.epg.ChannelsAdapter;
import com.tordanor.android.core.ui.common.pincode.PinCodeUtils;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.AppStb;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.GuestStbActivity;
import com.tordanor.android.stb.ui.InitStbActivity;
import com.tordanor.android.stb.ui.main.menu.MainMenuActivity;
import com.tordanor.stub.server.MiddlewareServer;
import com.tordanor.stub.server.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Live TV on the STB: from the main menu's TV item after a link-code login on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class TVActivityTest {
    /**
     * The full all-channels grid in server order: eight named channels followed by Channel 9 to
     * Channel 20. Position n (from 1) plays as id n; for example Film Plus is sixth and plays as
     * 6.
     */
    private static final List<String> ALL = new ArrayList<>(Arrays.asList("Nordic News", "World Report", "Sport One",
            "Arena", "Cinema Classic", "Film Plus", "Kids Corner", "Family"));

    static {
        for (int id = 9; id <= 20; id++) {
            ALL.add("Channel " + id);
        }
    }
    private MiddlewareServer server;
    /**
     * Set by openTv and reused by openTvFromMenu, so the latter only works after openTv in the
     * same test.
     */
    private MainMenuActivity menu;

    /** The program with the ExoPlayer setting on. */
    public static class ExoAppStb extends AppStb {
        @Override
        public boolean isUseExoPlayer() {
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // Reset before each test so a PIN success recorded by an earlier test in the same run
        // cannot carry over.
        PinCodeUtils.resetLastSuccessTime();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartPlaysFirstChannelThenGridNumberAndKeysSwitchSaveAndLogTheChannel() throws Exception {
        TVActivity tv = openTv();
        // The first start plays channel 1.
        plays(tv, 1);
        String[] now = news(0);
        String[] next = news(1);
        // Info panel order: name, number, current title with its start and stop, then the next
        // title and its time as "start - stop".
        assertEquals(Arrays.asList("Nordic News", "1", now[0], now[1], now[2], next[0], next[1] + " - " + next[2]),
                texts(tv, R.id.tv_channel_info_name, R.id.tv_channel_info_number, R.id.tv_channel_info_curr_programme,
                        R.id.tv_channel_info_progress_start, R.id.tv_channel_info_progress_stop,
                        R.id.tv_channel_info_next_program_name1, R.id.tv_channel_info_next_program_time1));

        // UP moves to the next id and DOWN to the previous one; DOWN from channel 1 wraps to the
        // last channel, 20.
        key(tv, KeyEvent.KEYCODE_DPAD_UP);
        plays(tv, 2);
        key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        plays(tv, 1);
        key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        plays(tv, 20);
        // A typed digit shows the number padded with underscores to four places. After 2 seconds
        // of looper time with no further digit, channel 4 plays.
        key(tv, KeyEvent.KEYCODE_4);
        assertEquals("4___", texts(tv, R.id.tv_channel_info_number).get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        plays(tv, 4);

        // Centre opens the quick grid with all channels listed.
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ALL, rows(tv));
        click(tv, R.id.tv_quick_categories, "Movies");
        // Choosing a category reloads the grid asynchronously, so the rows are waited for.
        waitForRows(tv, Arrays.asList("Cinema Classic", "Film Plus", "Family"));
        click(tv, R.id.tv_quick_grid, "Film Plus");
        assertFalse(tv.isAnyQuickChannelSelectionActive());
        plays(tv, 6);

        // One closed interval for each channel that was left, in order 1, 2, 1, 20, 4; channel 6
        // is still playing, so it has none yet. Each interval's from is at most its till and
        // equals the previous till, so the history has no gaps.
        final long[] expected = {1, 2, 1, 20, 4};
        TestHost.waitFor("watched intervals", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watched().size() == expected.length;
            }
        });
        List<long[]> watched = watched();
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], watched.get(i)[0]);
            assertTrue(watched.get(i)[1] <= watched.get(i)[2]);
            assertTrue(i == 0 || watched.get(i)[1] == watched.get(i - 1)[2]);
        }

        // The next start lists the saved category and plays the saved channel.
        tv = openTvFromMenu();
        plays(tv, 6);
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("Cinema Classic", "Film Plus", "Family"), rows(tv));
    }

    @Test
    public void savedChannelMovedOutOfSavedCategoryPlaysFromAllChannels() throws Exception {
        TVActivity tv = openTv();
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        click(tv, R.id.tv_quick_categories, "Movies");
        waitForRows(tv, Arrays.asList("Cinema Classic", "Film Plus", "Family"));
        click(tv, R.id.tv_quick_grid, "Film Plus");
        synchronized (server.state) {
            // Index 5 is Film Plus (id 6), which is moved out of the saved Movies category before
            // the next start.
            server.state.channels.get(5).categories = Arrays.asList(4L);
        }

        tv = openTvFromMenu();
        plays(tv, 6);
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ALL, rows(tv));
        // Category 0 is now saved as current, and the grid shows every channel.
        assertEquals(0, UtilsCore.getCurrentTVCategoryID(tv));
    }

    @Test
    public void watchIntervalAfterTheScreenComesBackStartsThen() throws Exception {
        TVActivity tv = openTv();
        plays(tv, 1);
        // A plain Instrumentation calls the lifecycle callbacks directly, stopping and restarting
        // the same activity instance.
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(tv);
        host.callActivityOnStop(tv);
        // Sleeps 100 ms of real time so that back, read afterwards, is later than any time
        // recorded before the stop.
        Thread.sleep(100);
        long back = System.currentTimeMillis();
        host.callActivityOnRestart(tv);
        host.callActivityOnStart(tv);
        host.callActivityOnResume(tv);
        key(tv, KeyEvent.KEYCODE_DPAD_UP);
        plays(tv, 2);
        TestHost.waitFor("watched intervals", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return watched().size() == 2;
            }
        });
        // The second interval is channel 1 watched after the return; its from is at or after back,
        // so the stopped time is not counted.
        assertEquals(1, watched().get(1)[0]);
        assertTrue(watched().get(1)[1] >= back);
    }

    @Test
    public void searchNarrowsTheGridAndBackClosesSearchGridInfoThenLeaves() throws Exception {
        final TVActivity tv = openTv();
        // ENTER opens the quick grid as centre does.
        key(tv, KeyEvent.KEYCODE_ENTER);
        tv.findViewById(R.id.tv_quick_search_btn).performClick();
        ((TextView) tv.findViewById(R.id.tv_quick_search_edit)).setText("re");
        waitForRows(tv, Arrays.asList("World Report", "Arena"));

        // Each back closes one layer: first the search, which restores the full grid, then the
        // grid, then the info panel, and finally the activity finishes.
        key(tv, KeyEvent.KEYCODE_BACK);
        assertFalse(tv.findViewById(R.id.tv_quick_search_edit).isShown());
        waitForRows(tv, ALL);
        assertTrue(tv.isAnyQuickChannelSelectionActive());
        key(tv, KeyEvent.KEYCODE_BACK);
        assertFalse(tv.isAnyQuickChannelSelectionActive());
        // INFO reloads the live-rewind channel's catch-ups, and their answer shows the panel again.
        synchronized (server.state) {
            server.state.catchupHours = 2;
        }
        key(tv, KeyEvent.KEYCODE_INFO);
        assertTrue(tv.findViewById(R.id.tv_channel_info).isShown());
        final int catchUps = TestHost.catchUpsOfChannelOne().size();
        TestHost.waitFor("the catch-ups of INFO", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter holds the channel's catch-ups plus three further rows; it fills only
                // after the server answers, so it is waited for.
                return ((RecyclerView) tv.findViewById(R.id.tv_channel_info_dlr_programme_list_layout)).getAdapter().getItemCount() == catchUps + 3;
            }
        });
        key(tv, KeyEvent.KEYCODE_BACK);
        assertFalse(tv.findViewById(R.id.tv_channel_info).isShown());
        assertFalse(tv.isFinishing());
        key(tv, KeyEvent.KEYCODE_BACK);
        assertTrue(tv.isFinishing());
    }

    @Test
    public void lockedChannelAsksPinInFourFields() throws Exception {
        TVActivity tv = openTv();
        // The default model asks for the PIN in four separate fields.
        assertTrue(tv.findViewById(R.id.pin_code_tv_4) != null);
        lockedChannelPlaysOnlyWithTheRightPin(tv);
    }

    @Test
    public void lockedChannelAsksPinInOneFieldOnModelWithMeanKeyboard() throws Exception {
        // For this model the PIN dialog uses a single field, so the second field's id is absent.
        ShadowBuild.setModel("MAG250");
        TVActivity tv = openTv();
        assertNull(tv.findViewById(R.id.pin_code_tv_2));
        lockedChannelPlaysOnlyWithTheRightPin(tv);
    }

    @Test
    @Config(application = ExoAppStb.class)
    public void exoPlayerPlaysTheChannel() throws Exception {
        final TVActivity tv = openTv();
        // The player class is checked by simple name.
        assertEquals("Exo2PlayerView", player(tv).getClass().getSimpleName());
        TestHost.waitFor("ExoPlayer ready", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player(tv).isPlaying() && !shutter(tv);
            }
        });
    }

    private void lockedChannelPlaysOnlyWithTheRightPin(TVActivity tv) throws Exception {
        // Channel 5 is locked: after the 2-second digit timeout the PIN layout shows, nothing
        // plays and the shutter covers the video.
        key(tv, KeyEvent.KEYCODE_5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(tv.isPinCodLayoutVisible());
        assertFalse(player(tv).isPlaying());
        assertTrue(shutter(tv));
        assertFalse(tv.findViewById(R.id.pin_code_incorrect_password_tv).isShown());

        // Logs are cleared so that only logs from the PIN entry are checked.
        ShadowLog.clear();
        // The wrong PIN 9999, then confirm.
        keys(tv, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.findViewById(R.id.pin_code_incorrect_password_tv).isShown());
        // Neither the digit nor its key code reaches the log.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("PINCODE")) {
            // (?s) lets the dot cross newlines, and \b requires whole tokens: a standalone 9 or 16
            // (KEYCODE_9's value) fails, while "19" does not.
            assertFalse(log.msg, log.msg.matches("(?s).*\\b(9|16)\\b.*"));
        }
        assertFalse(player(tv).isPlaying());

        // The right PIN 1234 hides the layout and channel 5 plays.
        keys(tv, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(tv.isPinCodLayoutVisible());
        plays(tv, 5);
    }

    /** Logs in with link code 111111 from the guest screen, then opens TV from the main menu. */
    private TVActivity openTv() throws Exception {
        // Built without an intent, the init screen starts the guest screen; submitting the code
        // starts InitStbActivity again, which then opens the main menu.
        Robolectric.buildActivity(InitStbActivity.class).setup();
        GuestStbActivity guest = TestHost.nextActivity(GuestStbActivity.class);
        guest.findViewById(R.id.guest_pin_btn).performClick();
        ((TextView) guest.findViewById(R.id.guest_link_code)).setText("111111");
        guest.findViewById(R.id.guest_submit_btn).performClick();
        TestHost.nextActivity(InitStbActivity.class);
        menu = TestHost.nextActivity(MainMenuActivity.class);
        return openTvFromMenu();
    }

    private TVActivity openTvFromMenu() throws Exception {
        ((ViewGroup) menu.findViewById(R.id.main_menu_bottom_bar)).getChildAt(0).performClick();
        final TVActivity tv = TestHost.nextActivity(TVActivity.class);
        // The grid's programme page arrives too, so it does not reopen the info panel later.
        TestHost.waitFor("channels and programmes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChannelsAdapter grid = (ChannelsAdapter) ((RecyclerView) tv.findViewById(R.id.tv_quick_grid)).getAdapter();
                // Also requires the next programme's name and the first grid row's child items, so
                // both the info panel and the grid have their data.
                return ((TextView) tv.findViewById(R.id.tv_channel_info_next_program_name1)).getText().length() > 0
                        && grid.getItemCount() > 0 && grid.getChannelByAdapterPosition(0).isChildItemsLoaded();
            }
        });
        return tv;
    }

    /** The channel's stream is given to the player; the platform player prepares it and it plays. */
    private static void plays(TVActivity tv, long channelId) {
        VideoView video = tv.findViewById(R.id.def_player_video_view);
        // The expected stream address is built from the channel id, so a wrong channel shows up as
        // a URI mismatch.
        assertEquals("http://127.0.0.1:8089/streams/" + channelId + ".m3u8", shadowOf(video).getVideoURIString());
        // The shadow never prepares media, so the prepared callback is fired by hand with a null
        // player.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(player(tv).isPlaying());
        assertFalse(shutter(tv));
        assertEquals(channelId, UtilsCore.getCurrentChannelSimpleModel(tv).getId());
    }

    private static PlayerView player(TVActivity tv) {
        // The player view is tv_video's first child and the shutter its second; player and shutter
        // both depend on that order.
        return (PlayerView) ((ViewGroup) tv.findViewById(R.id.tv_video)).getChildAt(0);
    }

    private static boolean shutter(TVActivity tv) {
        return ((ViewGroup) tv.findViewById(R.id.tv_video)).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    private static void keys(TVActivity tv, int... codes) {
        for (int code : codes) {
            key(tv, code);
        }
    }

    /** As the host's view root delivers a key: pre-IME to the focused view first, then to the activity. */
    private static void key(TVActivity tv, int code) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, code);
            // If pre-IME dispatch consumes the event, the activity never receives it, as on a
            // device.
            if (!tv.getWindow().getDecorView().dispatchKeyEventPreIme(event)) {
                tv.dispatchKeyEvent(event);
            }
        }
        // Runs the work that was posted, so the key's effects are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(TVActivity tv, int parent, String text) {
        ViewGroup group = tv.findViewById(parent);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Category entries are plain TextViews, while grid rows keep their name in
            // tv_channel_item_name.
            TextView name = child instanceof TextView ? (TextView) child : (TextView) child.findViewById(R.id.tv_channel_item_name);
            if (name.getText().toString().equals(text)) {
                child.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " not shown");
    }

    private static List<String> rows(TVActivity tv) {
        // Reads the adapter rather than child views, so rows scrolled off screen are counted too.
        ChannelsAdapter grid = (ChannelsAdapter) ((RecyclerView) tv.findViewById(R.id.tv_quick_grid)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getItemCount(); i++) {
            rows.add(grid.getChannelByAdapterPosition(i).getName());
        }
        return rows;
    }

    private static void waitForRows(final TVActivity tv, final List<String> expected) throws Exception {
        TestHost.waitFor("rows " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(tv).equals(expected);
            }
        });
    }

    private static List<String> texts(TVActivity tv, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) tv.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Title, start and stop (subscriber's zone) of the news schedule's programme on air (0) or next (1). */
    private String[] news(int which) {
        List<State.Slot> slots = server.state.schedules.get("news");
        long cycle = 0;
        for (State.Slot slot : slots) {
            // The schedule repeats, and its cycle is the sum of slot minutes times 60000 ms.
            cycle += slot.minutes * 60000L;
        }
        long now = System.currentTimeMillis();
        // Cycles are aligned to multiples of their length from the epoch; for example, slots of 30
        // and 30 minutes give 3 600 000 ms, so start is the top of the current UTC hour.
        long start = now / cycle * cycle;
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Times are formatted in the subscriber's zone, as the panel shows them.
        time.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
        for (int i = 0; ; i++) {
            State.Slot slot = slots.get(i % slots.size());
            long stop = start + slot.minutes * 60000L;
            // The post-decrement makes which 0 return the first slot that ends after now, while
            // which 1 skips that slot and returns the next.
            if (stop > now && which-- == 0) {
                return new String[]{slot.title, time.format(new Date(start)), time.format(new Date(stop))};
            }
            start = stop;
        }
    }

    /** Watched intervals in the database: channel id, from, till. */
    private static List<long[]> watched() {
        List<long[]> rows = new ArrayList<>();
        // No ORDER BY is given, so rows come back in insertion order; the cursor is closed by hand
        // below.
        Cursor cursor = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().query(DBHelper.TABLE_WATCHED_CHANNELS,
                new String[]{DBHelper.COLUMN_CHANNEL_ID, DBHelper.COLUMN_FROM, DBHelper.COLUMN_TILL}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            rows.add(new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)});
        }
        cursor.close();
        return rows;
    }
}
