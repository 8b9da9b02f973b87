/*
 * Tests the main menu's bottom bar and provides static helpers that other STB tests import. login
 * drives the init screen twice with a link code and builds the main menu, nextIntent waits for the
 * next activity started anywhere in the application, and item finds a bar item by its label. Tests
 * set subscriber flags on the server before login and then check which items show and in what
 * order, how focus swaps the visible page and an item's fill colour, and which screen and extra
 * each click starts. Callers of the helpers need their own running server, as these tests start
 * one in setUp.
 */
package com.tordanor.android.stb.ui.main.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordanor.android.TestHost;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.InitStbActivity;
import com.tordanor.android.stb.ui.catchups.start.CatchUpActivity;
import com.tordanor.android.stb.ui.tv.TVActivity;
import com.tordanor.android.stb.ui.vod.start.VodActivity;
import com.tordanor.stub.server.MiddlewareServer;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class MainMenuTest {
    private MiddlewareServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new device logs in with a link code, as the guest screen passes it on; the login lands on the main menu. */
    public static ActivityController<MainMenuActivity> login(String linkCode) throws Exception {
        // The code travels in the extra the guest screen would set. Each pass builds
        // InitStbActivity from the intent started by the previous pass.
        Intent next = new Intent().putExtra("KEY_ENTERED_AUTH_LINK_CODE", linkCode);
        // After the code is accepted, the init screen starts again and logs in.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(InitStbActivity.class, next).setup();
            next = nextIntent();
        }
        // After two passes the started intent must target the main menu; the returned controller
        // lets callers pause and resume it.
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainMenuActivity.class, next).setup();
    }

    public static Intent nextIntent() throws Exception {
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes it from the queue, so no other reader sees it again.
        TestHost.waitFor("an activity", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Matches each child's name text against the string resource, so the lookup follows the label
     * and not the position; a missing label fails with an AssertionError that names it.
     */
    public static View item(Activity menu, int nameId) {
        ViewGroup bar = menu.findViewById(R.id.main_menu_bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i).findViewById(R.id.main_menu_item_name)).getText().equals(menu.getString(nameId))) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no menu item " + menu.getString(nameId));
    }

    private static int fill(View item) {
        // Reads the colour of the drawable the background's current state has selected; the cast
        // assumes a GradientDrawable, and any other background throws ClassCastException.
        return ((GradientDrawable) item.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void showsOnlyEnabledItemsInArrayOrderAndTheFocusedItemsPage() throws Exception {
        // Subscriber 0's flags are switched off under the state lock before login, so the menu
        // built afterwards reflects them.
        synchronized (server.state) {
            server.state.subscribers.get(0).userData.put("vodEnabled", false);
            server.state.subscribers.get(0).userData.put("epgEnabled", false);
            server.state.subscribers.get(0).userData.put("radioEnabled", false);
        }
        MainMenuActivity menu = login("111111").get();
        ViewGroup bar = menu.findViewById(R.id.main_menu_bottom_bar);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            names.add(((TextView) bar.getChildAt(i).findViewById(R.id.main_menu_item_name)).getText().toString());
            // Every shown item must also have its icon drawable set.
            assertNotNull(((ImageView) bar.getChildAt(i).findViewById(R.id.main_menu_item_icon)).getDrawable());
        }
        // VOD, EPG and radio are missing from the expected labels because of the flags set above;
        // the rest keep their array order.
        assertEquals(Arrays.asList(menu.getString(R.string.tv_item_id), menu.getString(R.string.catch_up_item_id),
                menu.getString(R.string.apps_item_id), menu.getString(R.string.info_item_id),
                menu.getString(R.string.settings_item_id)), names);

        // The first item has focus at start, so its page shows; focusing another item swaps the page.
        // The focused item is filled with the subscriber's colour, the others with the default.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.main_page_tv).getVisibility());
        assertEquals(Color.parseColor("#1565C0"), fill(item(menu, R.string.tv_item_id)));
        item(menu, R.string.info_item_id).requestFocus();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.main_page_info).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.main_page_tv).getVisibility());
        assertEquals(Color.parseColor("#1565C0"), fill(item(menu, R.string.info_item_id)));
        // The TV item, no longer focused, falls back to the default colour.
        assertEquals(Color.parseColor("#2E3B55"), fill(item(menu, R.string.tv_item_id)));
        // The info page shows subscriber data taken from the server.
        assertTrue(((TextView) menu.findViewById(R.id.main_page_info_text)).getText().toString().contains("Anna Berg"));
    }

    @Test
    public void itemsOpenTheirScreens() throws Exception {
        MainMenuActivity menu = login("111111").get();
        // Parallel arrays: EPG also starts TVActivity and differs from TV only by its extra.
        Class<?>[] screens = {TVActivity.class, TVActivity.class, VodActivity.class, CatchUpActivity.class};
        int[] items = {R.string.tv_item_id, R.string.epg_item_id, R.string.vod_item_id, R.string.catch_up_item_id};
        Intent[] intents = new Intent[items.length];
        for (int i = 0; i < items.length; i++) {
            item(menu, items[i]).performClick();
            // The menu's own queue is read right after each click, so each intent is paired with
            // the item that started it.
            intents[i] = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), intents[i].getComponent().getClassName());
            // Only EPG carries "run_epg" under additional_intent; the other items carry no value
            // there.
            assertEquals(items[i] == R.string.epg_item_id ? "run_epg" : null, intents[i].getStringExtra("additional_intent"));
        }
        // Radio shows for a subscriber with radio; it has no screen, so a click runs nothing.
        assertFalse(item(menu, R.string.radio_item_id).performClick());
        Activity[] opened = new Activity[items.length];
        for (int i = 0; i < items.length; i++) {
            // asSubclass checks the class at runtime so buildActivity accepts it; no screen may
            // finish straight away with its intent.
            opened[i] = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intents[i]).setup().get();
            assertFalse(opened[i].isFinishing());
        }
        // EPG opens the TV screen with its guide shown, TV without.
        final View guide = opened[1].findViewById(R.id.epg_quick_channel_selection);
        // The guide appears only after its data arrives, so it is waited for; the TV-opened screen
        // is checked after that wait, when it would also have shown.
        TestHost.waitFor("the guide", () -> guide.isShown());
        assertFalse(opened[0].findViewById(R.id.epg_quick_channel_selection).isShown());
    }
}
