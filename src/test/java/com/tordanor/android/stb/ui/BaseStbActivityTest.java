/*
 * Checks behaviour shared by every STB screen against a local middleware server that is started
 * fresh for each test: a flagged announcement opens its screen only once, idle time adds a
 * screen-saver view that a key removes, and the menu key and crash handling change when the
 * application reports itself as a launcher. Tests log in through MainMenuTest's static helpers and
 * drive activities with Robolectric controllers and the main looper's virtual clock. Started
 * activities are taken off shadow queues, so each intent is read once and a later null read proves
 * that nothing else was started.
 */
package com.tordanor.android.stb.ui;

import static com.tordanor.android.stb.ui.main.menu.MainMenuTest.item;
import static com.tordanor.android.stb.ui.main.menu.MainMenuTest.login;
import static com.tordanor.android.stb.ui.main.menu.MainMenuTest.nextIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordanor.android.TestHost;
import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.ui.common.announcement.AnnounceActivity;
import com.tordanor.android.launcher.LauncherAppErrorHandler;
import com.tordanor.android.stb.AppStb;
import com.tordanor.android.stb.R;
import com.tordanor.android.stb.ui.catchups.start.CatchUpActivity;
import com.tordanor.android.stb.ui.main.menu.MainMenuActivity;
import com.tordanor.android.stb.ui.vod.start.VodActivity;
import com.tordanor.stub.server.MiddlewareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The services of every STB screen: announcements, screen saver, launcher mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class BaseStbActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so every test begins with fresh server state.
     */
    private MiddlewareServer server;

    public static class LauncherApp extends AppStb {
        @Override
        public boolean isLauncher() {
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends both halves of a key press, down then up, straight to the activity's dispatchKeyEvent
     * rather than through the view root.
     */
    private static void press(VodActivity screen, int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void flaggedAnnouncementOpensTheAnnouncementScreenOnce() throws Exception {
        MainMenuActivity menu = login("111111").get();
        item(menu, R.string.catch_up_item_id).performClick();
        Robolectric.buildActivity(CatchUpActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        // nextIntent polls the application-wide started-activity queue, because the announcement
        // intent only arrives after the catch-up screen's server round-trip.
        Intent intent = nextIntent();
        assertEquals(AnnounceActivity.class.getName(), intent.getComponent().getClassName());
        AnnounceActivity screen = Robolectric.buildActivity(AnnounceActivity.class, intent).setup().get();
        assertEquals("Welcome, Anna Berg", ((TextView) screen.findViewById(R.id.announce_subject)).getText().toString());
        assertEquals("Catch-up TV is now available for 24 hours on five channels.",
                ((TextView) screen.findViewById(R.id.announce_message)).getText().toString());

        // Fetched announcements are no longer flagged.
        item(menu, R.string.catch_up_item_id).performClick();
        final ViewGroup channels = Robolectric.buildActivity(CatchUpActivity.class, shadowOf(menu).getNextStartedActivity())
                .setup().get().findViewById(R.id.catch_up_channels);
        // Waiting for channel rows shows that the second visit's fetch has completed, so the null
        // check that follows is not just early.
        TestHost.waitFor("catch-up channels", () -> channels.getChildCount() > 0);
        // Reads the same application queue that nextIntent drained earlier; null means the second
        // visit started no announcement screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void screenSaverShowsAfterTheIdleTimeAndAKeyRemovesIt() throws Exception {
        MainMenuActivity menu = login("111111").get();
        ViewGroup content = menu.findViewById(android.R.id.content);
        int views = content.getChildCount();
        // Idle time runs on the main looper's virtual clock: after 9 minutes a key resets the
        // timer, so 9 more minutes (18 since login but only 9 since the key) still add no view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals(views, content.getChildCount());
        // One more minute makes 10 minutes since the key, and exactly one view is added to the
        // content frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(views + 1, content.getChildCount());
        // Any key while the saver shows removes that added view and restores the original child
        // count.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(views, content.getChildCount());
    }

    @Test
    public void menuKeyDoesNothingWhenNotTheLauncher() {
        // Uses the default application, whose launcher check is not overridden, so the menu key
        // starts nothing.
        VodActivity vod = Robolectric.buildActivity(VodActivity.class).setup().get();
        press(vod, KeyEvent.KEYCODE_MENU);
        assertNull(shadowOf(vod).getNextStartedActivity());
    }

    @Test
    @Config(application = LauncherApp.class)
    public void asLauncherMenuGoesToTheMainMenuAndUncaughtExceptionsAreStoredAndLogged() {
        VodActivity vod = Robolectric.buildActivity(VodActivity.class).setup().get();
        press(vod, KeyEvent.KEYCODE_MENU);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(vod).getNextStartedActivity().getComponent().getClassName());
        // Only one activity was queued by the menu press, even though both a down and an up event
        // were sent.
        assertNull(shadowOf(vod).getNextStartedActivity());

        // Installed at start-up; installed again here so that the handler it replaces is this recorder.
        AppTordanor app = (AppTordanor) RuntimeEnvironment.getApplication();
        // Kept so the finally block can restore the global handler; otherwise later tests would
        // inherit the recorder.
        Thread.UncaughtExceptionHandler original = LauncherAppErrorHandler.getDefaultUEHForLauncher();
        final String[] storedBefore = new String[1];
        final Throwable[] handed = new Throwable[1];
        // The recorder becomes the handler that install wraps. It keeps the throwable it is handed
        // and reads the stored error at the moment it runs, which shows the error is saved before
        // the previous handler is called.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            handed[0] = e;
            storedBefore[0] = app.getSharedPreferences("Launcher_Error", Context.MODE_PRIVATE).getString("KEY_LAST_ERROR", null);
        });
        RuntimeException crash = new IllegalStateException("launcher crash");
        try {
            LauncherAppErrorHandler.install(app);
            // Calls the newly installed handler directly on this thread instead of throwing, so
            // the test thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertSame(crash, handed[0]);
        // The stored text is passed as the failure message, so a mismatch shows what was actually
        // saved.
        assertTrue(storedBefore[0], storedBefore[0].contains("IllegalStateException: launcher crash"));
        boolean logged = false;
        // Compares by identity: the logged throwable must be the same instance as the one thrown,
        // not merely an equal one.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Crashlytics")) {
            logged |= log.throwable == crash;
        }
        assertTrue(logged);
    }
}
