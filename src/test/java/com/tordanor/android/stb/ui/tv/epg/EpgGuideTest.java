/*
 * Tests the programme guide grid, which is reached by logging in with a link code and clicking the
 * EPG item in the main menu's bottom bar. openGuide() waits until the guide is visible in the new
 * TVActivity. waitForProgrammes() then waits until a row's strip has changed from the loading
 * placeholder to several programmes. down() moves focus one row at a time, as the host would for
 * DPAD_DOWN, so pages are asked for as focus nears them. key() sends the down and up events and
 * drains the main looper, so the guide's handlers have run by the time the assertions read the
 * texts.
 */
package com.tordanor.android.stb.ui.tv.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordanor.android.TestHost;
import com.tordanor.android.core.ui.common.pincode.PinCodeUtils;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.GuestStbActivity;
import com.tordanor.android.stb.ui.main.menu.MainMenuActivity;
import com.tordanor.android.stb.ui.main.menu.MainMenuTest;
import com.tordanor.android.stb.ui.tv.TVActivity;
import com.tordanor.stub.server.MiddlewareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The programme guide in TVActivity, opened from the main menu's EPG item after a link-code login
 * on the stand-in (20 channels: pages 0 and 1 of 15 rows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class EpgGuideTest {
    /**
     * The single text a row's strip shows until its programmes arrive; it has no "|", unlike a
     * loaded strip.
     */
    private static final String LOADING = "Loading…";
    private MiddlewareServer server;
    private MainMenuActivity menu;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        PinCodeUtils.resetLastSuccessTime();
        // Logs in with this link code and returns the main menu activity that opens afterwards.
        menu = MainMenuTest.login("111111").get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void epgItemOpensGuideOnCurrentRowAndRowsLoadPageByPage() throws Exception {
        TVActivity tv = openGuide();
        final EpgQuickChannelSelection epg = tv.findViewById(R.id.epg_quick_channel_selection);
        assertTrue(row(epg, 0).hasFocus());
        // Every laid-out row of page 0 gets its programmes; the locked channel 5 shows locked.
        waitForProgrammes(epg, 12);
        assertEquals("Locked", programmes(epg, 4));
        assertEquals("Nordic News", ((TextView) row(epg, 0).findViewById(R.id.epg_channel_caption)).getText().toString());
        // Adapter position 15 is the first row of page 1, with 15 rows per page, so it is not
        // loaded while focus stays on page 0.
        assertFalse(epg.getAdapter().getChannelByAdapterPosition(15).isChildItemsLoaded());

        // Row 19, the last channel, is on page 1, so it shows the placeholder first and then its
        // programmes.
        down(epg, 19);
        assertEquals(LOADING, programmes(epg, 19));
        waitForProgrammes(epg, 19);
    }

    @Test
    public void leftAndRightMoveTheSelectedProgrammeAndTheTimeBlock() throws Exception {
        TVActivity tv = openGuide();
        EpgQuickChannelSelection epg = tv.findViewById(R.id.epg_quick_channel_selection);
        waitForProgrammes(epg, 0);
        TextView block = epg.findViewById(R.id.epg_time_block);
        TextView details = row(epg, 0).findViewById(R.id.epg_selected_programme_details);
        String firstBlock = block.getText().toString();
        String selected = details.getText().toString();
        // At most 10 RIGHT presses, stopping once the time block text changes. Java reads the old
        // value of selected before the assignment, so every press must change the details.
        for (int i = 0; i < 10 && block.getText().toString().equals(firstBlock); i++) {
            key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertNotEquals(selected, selected = details.getText().toString());
        }
        assertNotEquals(firstBlock, block.getText().toString());
        // One step back returns to a programme in the first block.
        key(tv, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(firstBlock, block.getText().toString());
    }

    @Test
    public void okSwitchesToTheRowsChannelAndTheGuideReopensOnIt() throws Exception {
        TVActivity tv = openGuide();
        final EpgQuickChannelSelection epg = tv.findViewById(R.id.epg_quick_channel_selection);
        waitForProgrammes(epg, 0);
        // Position 16 holds channel id 17, so OK must zap to 17 and hide the guide.
        down(epg, 16);
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, epg.getVisibility());
        assertEquals(17, UtilsCore.getCurrentChannelSimpleModel(tv).getId());
        assertEquals(17, tv.getTordanorVideo().getMediaObject().getMediaId());

        key(tv, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, epg.getVisibility());
        assertTrue(row(epg, 16).hasFocus());

        // A new guide starts with page 0 and the current channel's page 1.
        tv.finish();
        // The second guide has to load two pages, the current channel's and page 0, before both
        // rows can be checked.
        final EpgQuickChannelSelection again = openGuide().findViewById(R.id.epg_quick_channel_selection);
        waitForProgrammes(again, 16);
        assertTrue(row(again, 16).hasFocus());
        TestHost.waitFor("page 0", () -> again.getAdapter().getChannelByAdapterPosition(0).isChildItemsLoaded());
    }

    @Test
    public void pageFailingAtTheServerIsAskedFourTimesThenTheErrorScreenShows() throws Exception {
        TVActivity tv = openGuide();
        EpgQuickChannelSelection epg = tv.findViewById(R.id.epg_quick_channel_selection);
        waitForProgrammes(epg, 12);
        server.stop();
        down(epg, 19);
        TestHost.nextActivity(GuestStbActivity.class);
        int requests = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pag")) {
            // Counts only the log lines of the page 1 request, which is asked for 15 rows, so
            // retries of other pages are left out.
            requests += item.msg.startsWith("onNextPage offset 1 ") && item.msg.endsWith("limitOnPage 15") ? 1 : 0;
        }
        // Four attempts at the same page are logged before the error screen.
        assertEquals(4, requests);
        assertEquals(LOADING, programmes(epg, 19));
    }

    private TVActivity openGuide() throws Exception {
        ViewGroup bar = menu.findViewById(R.id.main_menu_bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The EPG item is found by its caption, compared with the epg_item_id string, and the
            // matching item is clicked.
            if (((TextView) bar.getChildAt(i).findViewById(R.id.main_menu_item_name)).getText().equals(menu.getString(R.string.epg_item_id))) {
                bar.getChildAt(i).performClick();
            }
        }
        TVActivity tv = TestHost.nextActivity(TVActivity.class);
        final View epg = tv.findViewById(R.id.epg_quick_channel_selection);
        TestHost.waitFor("the guide", () -> epg.getVisibility() == View.VISIBLE);
        return tv;
    }

    private static View row(EpgQuickChannelSelection epg, int position) {
        // RecyclerView gives no holder for a position that is not laid out, so callers only ask
        // for rows that focus has reached or that are on screen.
        return epg.getGrid().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of a row's programme strip. */
    private static String programmes(EpgQuickChannelSelection epg, int position) {
        ViewGroup strip = row(epg, position).findViewById(R.id.epg_programmes_list);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            texts.append(i > 0 ? "|" : "").append(((TextView) strip.getChildAt(i)).getText());
        }
        return texts.toString();
    }

    private static void waitForProgrammes(final EpgQuickChannelSelection epg, final int position) throws Exception {
        TestHost.waitFor("programmes of row " + position, () -> !programmes(epg, position).equals(LOADING));
        // The strip text is the failure message, and "|" shows that at least two programmes are
        // bound.
        assertTrue(programmes(epg, position), programmes(epg, position).contains("|"));
    }

    /** The host's part of DPAD_DOWN: focus moves to the row below until the row at position has it. */
    private static void down(EpgQuickChannelSelection epg, int position) {
        // Each pass moves focus to the next row down, and the loop stops once the focused row's
        // adapter position reaches the one asked for.
        while (epg.getGrid().getChildAdapterPosition(epg.getGrid().getFocusedChild()) < position) {
            epg.getGrid().getFocusedChild().focusSearch(View.FOCUS_DOWN).requestFocus();
        }
    }

    private static void key(TVActivity tv, int code) {
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
