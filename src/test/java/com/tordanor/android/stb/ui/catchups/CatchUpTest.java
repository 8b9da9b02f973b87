/*
 * Tests the catch-up screen against the local middleware server. It covers the channel list and
 * its storage, per-channel listings grouped by date, a watched catch-up appearing on the main menu
 * page, empty states and an unreachable server. Helpers open the screen from the menu and wait for
 * rows, read list texts split by clickability (rows versus date headers), count upload broadcasts
 * and drain the database queue. Database writes and broadcasts go through that queue, so tests
 * call flushDb before reading the table or counting broadcasts. Server state is changed under its
 * own lock.
 */
package com.tordanor.android.stb.ui.catchups;

import static com.tordanor.android.stb.ui.main.menu.MainMenuTest.item;
import static com.tordanor.android.stb.ui.main.menu.MainMenuTest.login;
import static com.tordanor.android.stb.ui.main.menu.MainMenuTest.nextIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordanor.android.TestHost;
import com.tordanor.android.core.db.DBHelper;
import com.tordanor.android.core.db.DBPendingRequestEngine;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.GuestStbActivity;
import com.tordanor.android.stb.ui.catchups.start.CatchUpActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class CatchUpTest {
    private MiddlewareServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clicks the menu item, builds the started CatchUpActivity from the menu's next intent, and
     * returns only once at least one channel row is shown.
     */
    private static CatchUpActivity openCatchUps(MainMenuActivity menu) throws Exception {
        item(menu, R.string.catch_up_item_id).performClick();
        CatchUpActivity screen = Robolectric.buildActivity(CatchUpActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        final ViewGroup channels = screen.findViewById(R.id.catch_up_channels);
        TestHost.waitFor("catch-up channels", () -> channels.getChildCount() > 0);
        return screen;
    }

    /**
     * Clickable children are channel or catch-up rows, and non-clickable ones are date headers.
     * Every matching child is cast to TextView, so a non-text child of the requested kind throws
     * ClassCastException.
     */
    private static List<String> texts(ViewGroup list, boolean clickable) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isClickable() == clickable) {
                texts.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Robolectric keeps every broadcast sent during the test, so the count is cumulative: a second
     * upload would make it 2, not reset it to 1.
     */
    private static int broadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            count += "DB_CATCHUPS_UPLOAD_ACTION".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** Waits until the database queue has run everything put on it so far. */
    private static void flushDb() throws Exception {
        final boolean[] done = new boolean[1];
        // Relies on the queue running requests in order: this no-op read, queued last, completes
        // only after everything queued before it. Its callback sets the flag that waitFor polls.
        DBPendingRequestEngine.getInstance().putRequestForReadDB(() -> null, "test", item -> done[0] = true);
        TestHost.waitFor("the database queue", () -> done[0]);
    }

    @Test
    public void listsCatchUpChannelsStoresThemAndBroadcastsOnce() throws Exception {
        MainMenuActivity menu = login("111111").get();
        CatchUpActivity screen = openCatchUps(menu);
        List<String> names = Arrays.asList("Nordic News", "World Report", "Arena", "Film Plus", "Kids Corner");
        // Only clickable rows are read, giving the channel names in display order.
        assertEquals(names, texts(screen.findViewById(R.id.catch_up_channels), true));
        flushDb();
        assertEquals(1, broadcasts());
        List<String> stored = new ArrayList<>();
        // Ordered by channel_id so the stored names can be compared with display order;
        // try-with-resources closes the cursor.
        try (Cursor cursor = DBHelper.getInstance(screen).getReadableDatabase().rawQuery(
                "SELECT name FROM catchup_channels ORDER BY channel_id", null)) {
            while (cursor.moveToNext()) {
                stored.add(cursor.getString(0));
            }
        }
        assertEquals(names, stored);

        // A second opening and a flush leave the count at 1, so fetching the same channels again
        // sends no new broadcast.
        openCatchUps(menu);
        flushDb();
        assertEquals(1, broadcasts());
    }

    @Test
    public void chosenChannelListsCatchUpsByDateAndAWatchedOneShowsOnTheMainPage() throws Exception {
        ActivityController<MainMenuActivity> menu = login("111111");
        TextView empty = menu.get().findViewById(R.id.main_page_catchup_empty);
        // Flushed first so the main page's watched-catch-up query has finished before the empty
        // label's visibility is read.
        flushDb();
        assertEquals(View.VISIBLE, empty.getVisibility());
        CatchUpActivity screen = openCatchUps(menu.get());
        // The menu is paused while the catch-up screen is in front, so resume at the end runs its
        // resume work and refreshes the page.
        menu.pause();
        ((ViewGroup) screen.findViewById(R.id.catch_up_channels)).getChildAt(0).performClick();
        final ViewGroup list = screen.findViewById(R.id.catch_up_list);
        TestHost.waitFor("catch-ups", () -> list.getChildCount() > 0);

        // Date headers, newest first, each before its catch-ups.
        List<String> headers = texts(list, false);
        // Expected headers are today and yesterday in the app's date format, newest first. If the
        // list starts at yesterday, first is 1 and only one header may follow. A header from
        // neither day gives -1, and subList throws.
        List<String> days = Arrays.asList(DateFormatUtils.formDateString(new Date()),
                DateFormatUtils.formDateString(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L)));
        int first = days.indexOf(headers.get(0));
        assertEquals(days.subList(first, first + headers.size()), headers);
        assertFalse(list.getChildAt(0).isClickable());
        assertTrue(texts(list, true).size() > 10);

        // The last child is the last catch-up under the oldest date shown; its text is kept to
        // match against the main page later.
        TextView played = (TextView) list.getChildAt(list.getChildCount() - 1);
        played.performClick();
        // The first back returns to the lists view, and the second finishes the activity.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.catch_up_lists).getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        menu.resume();
        final ViewGroup watched = menu.get().findViewById(R.id.main_page_catchup_list);
        TestHost.waitFor("watched catch-ups", () -> watched.getChildCount() == 1);
        String row = ((TextView) watched.getChildAt(0)).getText().toString();
        // The clicked row's text is split on two spaces and its second part is looked for in the
        // main page row. For example, "21:00  Evening" yields "Evening", and the row must also
        // start with the channel name.
        assertTrue(row, row.startsWith("Nordic News") && row.contains(played.getText().toString().split("  ")[1]));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void channelWithoutCatchUpsShowsItsEmptyState() throws Exception {
        CatchUpActivity screen = openCatchUps(login("111111").get());
        // Locked because the server reads this state while it serves; zero catch-up hours makes
        // the next channel's catch-up request return nothing.
        synchronized (server.state) {
            server.state.catchupHours = 0;
        }
        ((ViewGroup) screen.findViewById(R.id.catch_up_channels)).getChildAt(1).performClick();
        final View empty = screen.findViewById(R.id.catch_up_empty);
        TestHost.waitFor("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("World Report", ((TextView) screen.findViewById(R.id.catch_up_channel_name)).getText().toString());
        // The catch-up list keeps no rows, not even date headers.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.catch_up_list)).getChildCount());
    }

    @Test
    public void noCatchUpChannelsShowTheEmptyStateAndStillUpdateTheDb() throws Exception {
        MainMenuActivity menu = login("111111").get();
        // Every channel loses its catch-up flag before the screen opens, so the fetch returns no
        // catch-up channels.
        synchronized (server.state) {
            for (State.Channel channel : server.state.channels) {
                channel.catchup = false;
            }
        }
        item(menu, R.string.catch_up_item_id).performClick();
        final CatchUpActivity screen = Robolectric.buildActivity(CatchUpActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        TestHost.waitFor("the empty state", () -> screen.findViewById(R.id.catch_up_channels_empty).getVisibility() == View.VISIBLE);
        flushDb();
        // Even with nothing to list, the table update still sends exactly one broadcast.
        assertEquals(1, broadcasts());
    }

    @Test
    public void unreachableServerShowsTheErrorScreen() throws Exception {
        MainMenuActivity menu = login("111111").get();
        // Stopping the server before the click makes the screen's fetch fail, and that failure
        // starts GuestStbActivity on the application queue.
        server.stop();
        item(menu, R.string.catch_up_item_id).performClick();
        Robolectric.buildActivity(CatchUpActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        assertEquals(GuestStbActivity.class.getName(), nextIntent().getComponent().getClassName());
    }
}
