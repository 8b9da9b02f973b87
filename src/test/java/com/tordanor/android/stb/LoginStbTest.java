/*
 * Robolectric tests of the set-top-box start-up and login flow. InitStbActivity runs its update
 * check, then either logs in a known device or opens GuestStbActivity, whose buttons show an input
 * panel on the same screen rather than a dialog. Each test gets a fresh local middleware server,
 * seeds devices or server state, submits codes through send or sendSecurityCode, and follows the
 * activities the app starts with TestHost.nextActivity. The qualifiers make Robolectric pick the
 * television, 1280 by 720 landscape resources.
 */
package com.tordanor.android.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tordanor.android.TestHost;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.data.LoginResponseData;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.ui.common.toa.TermsOfAgreementActivity;
import com.tordanor.android.core.utils.ErrorHandler;
import com.tordanor.android.core.utils.LogInUtil;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.android.stb.ui.GuestStbActivity;
import com.tordanor.android.stb.ui.InitStbActivity;
import com.tordanor.android.stb.ui.main.menu.MainMenuActivity;
import com.tordanor.stub.server.MiddlewareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import retrofit2.Response;

/** Start-up and login of the STB program against the middleware stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class LoginStbTest {
    private MiddlewareServer server;
    private AppStb app;

    @Before
    public void setUp() throws Exception {
        // Fresh server for each test, stopped in tearDown, so state changed by one test, such as a
        // lock, never carries over.
        server = TestHost.startServer();
        app = (AppStb) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void unknownDeviceGetsGuestScreenThenLinkCodeAssignsItAndLogsIn() throws Exception {
        // Unknown device: the guest screen shows EC10 plus status 401, the device details and both
        // login buttons.
        GuestStbActivity guest = launch();
        LoginData device = LogInUtil.getLoginData(app);
        assertTrue(text(guest, R.id.guest_error_text).contains(app.getString(R.string.error_text_ec10) + "\n401"));
        assertTrue(shown(guest, R.id.guest_additional));
        assertEquals("MAC: " + device.getMacAddress(), text(guest, R.id.guest_mac));
        assertEquals("Serial number: " + device.getSerialNumber(), text(guest, R.id.guest_serial));
        assertEquals("Version: " + app.getApplicationVersion(), text(guest, R.id.guest_app_version));
        assertTrue(shown(guest, R.id.guest_pin_btn) && shown(guest, R.id.guest_usrpsw_btn));

        // An accepted link code ends on the main menu with the linked account's number saved in
        // the user data.
        send(guest, R.id.guest_pin_btn, "111111");
        TestHost.nextActivity(InitStbActivity.class);
        TestHost.nextActivity(MainMenuActivity.class);
        assertEquals("1001", UtilsCore.getUserData(app).getAccountNumber());
    }

    @Test
    public void wrongThenRightUserPasswordLogsIn() throws Exception {
        // The wrong password returns to a new guest screen that shows the wrong-credentials text
        // in the typed-code line.
        GuestStbActivity guest = send(launch(), R.id.guest_usrpsw_btn, "anna", "wrong");
        guest = TestHost.nextActivity(GuestStbActivity.class);
        assertEquals(app.getString(R.string.error_wrong_username_password), text(guest, R.id.guest_wrong_typed_code));

        send(guest, R.id.guest_usrpsw_btn, "anna", "anna123");
        TestHost.nextActivity(InitStbActivity.class);
        TestHost.nextActivity(MainMenuActivity.class);
    }

    @Test
    public void wrongAndEmptyCodesReturnToGuestThenLockTheDevice() throws Exception {
        // Each failed link code shows its own message: a wrong one is echoed back after "Wrong
        // code: ", and an empty one gets the empty-code text.
        send(launch(), R.id.guest_pin_btn, "999999");
        GuestStbActivity guest = TestHost.nextActivity(GuestStbActivity.class);
        assertEquals("Wrong code: 999999", text(guest, R.id.guest_wrong_typed_code));
        assertTrue(shown(guest, R.id.guest_pin_btn));

        send(guest, R.id.guest_pin_btn, "");
        guest = TestHost.nextActivity(GuestStbActivity.class);
        assertEquals(app.getString(R.string.error_wrong_code_empty), text(guest, R.id.guest_wrong_typed_code));

        // The third submission is answered with the 10 minute lock. The pin button and the
        // wrong-code line are hidden, and the error text leads with the lock notice and EC55.
        send(guest, R.id.guest_pin_btn, "123456");
        guest = TestHost.nextActivity(GuestStbActivity.class);
        assertFalse(shown(guest, R.id.guest_pin_btn) || shown(guest, R.id.guest_wrong_typed_code));
        assertTrue(text(guest, R.id.guest_error_text).startsWith("Access is temporarily locked. Try again in 10 min 0 s.\nEC55"));
    }

    @Test
    public void disabledDeviceShowsItsAnnouncement() throws Exception {
        // For the disabled device, the heading and the announcement each end in a newline and
        // EC11, and they appear one after the other.
        TestHost.knownDevice(server, "SN0003");
        GuestStbActivity guest = launch();
        assertTrue(text(guest, R.id.guest_error_text).contains("Device disabled\nEC11"
                + "Dear Anna Berg, this device has been disabled. Please call +47 800 10 000.\nEC11"));
    }

    @Test
    public void errorAnswersWithoutPayloadShowTheirFallbackTexts() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // Calls ErrorHandler directly with an HTTP success whose body has an error status and no
        // announcement. EC11 falls back to the EC12 text with its own code on a new line.
        ErrorHandler.showNetworkError(app, app, null, Response.success(json.readValue("{\"status\": \"error\", \"errorCode\": \"EC11\"}", LoginResponseData.class)));
        GuestStbActivity guest = TestHost.nextActivity(GuestStbActivity.class);
        assertEquals(app.getString(R.string.error_text_ec12) + "\nEC11", text(guest, R.id.guest_error_text));
        // EC13 gets the generic error text followed by the HTTP status 200, the code and a
        // trailing newline.
        ErrorHandler.showNetworkError(app, app, null, Response.success(json.readValue("{\"status\": \"error\", \"errorCode\": \"EC13\"}", LoginResponseData.class)));
        guest = TestHost.nextActivity(GuestStbActivity.class);
        assertEquals(app.getString(R.string.error_text_error) + "200EC13\n", text(guest, R.id.guest_error_text));
    }

    @Test
    public void securityCodeFormRejectsAWrongCodeAndLogsInWithTheRightOne() throws Exception {
        TestHost.knownDevice(server, "SN0004");
        GuestStbActivity guest = launch();
        // SN0004 opens the security code form and the EC15 text instead of a plain guest screen.
        assertTrue(shown(guest, R.id.stb_guest_security_code_input_layout));
        assertTrue(text(guest, R.id.guest_error_text).contains(app.getString(R.string.error_text_ec15)));
        sendSecurityCode(guest, "0000");
        // A rejected code keeps the form, hides the pin button and echoes the code after "Wrong
        // code: ".
        guest = TestHost.nextActivity(GuestStbActivity.class);
        assertTrue(shown(guest, R.id.stb_guest_security_code_input_layout) && !shown(guest, R.id.guest_pin_btn));
        assertEquals("Wrong code: 0000", text(guest, R.id.guest_wrong_typed_code));

        sendSecurityCode(guest, "4711");
        TestHost.nextActivity(InitStbActivity.class);
        // Ben's subscription asks for the terms of agreement first.
        Activity terms = TestHost.nextActivity(TermsOfAgreementActivity.class);
        assertTrue(text(terms, R.id.toa_text).contains("By using Tordanor TV you agree"));
        // Accepting the terms is what lets the login reach the main menu.
        terms.findViewById(R.id.toa_accept_btn).performClick();
        TestHost.nextActivity(MainMenuActivity.class);
    }

    @Test
    public void lockOfOverAnHourShowsHoursMinutesAndSeconds() throws Exception {
        // Locks on server.state because the server's own threads read it. One allowed attempt
        // makes the first wrong code lock the device, and 3725 s is shown as 3600 s (1 h) + 120 s
        // (2 min) + 5 s.
        synchronized (server.state) {
            server.state.lockAttempts = 1;
            server.state.lockSeconds = 3725;
        }
        send(launch(), R.id.guest_pin_btn, "999999");
        GuestStbActivity guest = TestHost.nextActivity(GuestStbActivity.class);
        assertTrue(text(guest, R.id.guest_error_text).startsWith("Access is temporarily locked. Try again in 1 h 2 min 5 s."));
    }

    @Test
    public void movedSubscriberIsRedirectedAndLoggedIn() throws Exception {
        // SN0005's login is redirected: it ends on the main menu with the request engine moved to
        // the /eu/ path and the subscriber's name saved.
        TestHost.knownDevice(server, "SN0005");
        Robolectric.buildActivity(InitStbActivity.class).setup();
        TestHost.nextActivity(MainMenuActivity.class);
        assertEquals("http://127.0.0.1:8089/eu/", RequestEngine.getInstance(app).getHttpUrl().toString());
        assertEquals("Carl Dahl", UtilsCore.getUserData(app).getSubscriberName());
    }

    @Test
    public void newerVersionShowsUpdateDialogAndIgnoreGoesOnToLogin() throws Exception {
        synchronized (server.state) {
            // A version code of 2 is newer than the app's, so the update dialog appears. Its
            // negative button skips the update, and login goes on to the guest screen.
            server.state.latestVersion.versionCode = 2;
            server.state.latestVersion.versionName = "2.0";
        }
        Robolectric.buildActivity(InitStbActivity.class).setup();
        AlertDialog dialog = dialog();
        assertEquals("Version 2.0 is available", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.nextActivity(GuestStbActivity.class);
    }

    @Test
    public void stoppedServerShowsNoServerNotice() throws Exception {
        server.stop();
        Robolectric.buildActivity(InitStbActivity.class).setup();
        // The update check fails first; OK goes on to login.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The guest screen still opens. The no-server notice is awaited because the failed request
        // reports back from a network thread.
        final GuestStbActivity guest = TestHost.nextActivity(GuestStbActivity.class);
        TestHost.waitFor("no-server notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(guest, R.id.guest_no_network_connection);
            }
        });
        assertTrue(text(guest, R.id.guest_error_text).startsWith(app.getString(R.string.error_text_error)));
    }

    @Test
    public void backClosesInputPanelThenRestoresBaseUrl() throws Exception {
        GuestStbActivity guest = launch();
        // The first back only closes the open input panel: the buttons come back and the activity
        // keeps running.
        guest.findViewById(R.id.guest_pin_btn).performClick();
        guest.onBackPressed();
        assertTrue(shown(guest, R.id.guest_buttons_layout));
        assertFalse(shown(guest, R.id.guest_input) || guest.isFinishing());

        // With the panel closed, back after a redirect puts the request engine on the app's server
        // address and finishes the screen.
        RequestEngine.getInstance(app).redirect(app, "http://127.0.0.1:8089/eu");
        guest.onBackPressed();
        assertEquals(app.getServerUrl(), RequestEngine.getInstance(app).getHttpUrl().toString());
        assertTrue(guest.isFinishing());
    }

    @Test
    public void menuPressedFiveTimesShowsQaData() throws Exception {
        GuestStbActivity guest = launch();
        // Each press is a down event and an up event, repeated five times, which is what opens the
        // QA dialog.
        for (int i = 0; i < 5; i++) {
            guest.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            guest.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String qa = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Nobody has logged in yet, so the dialog lists the server address and serial first and
        // shows the account number as null.
        assertTrue(qa, qa.startsWith("Server URL http://127.0.0.1:8089/ \nSerial: " + LogInUtil.getLoginData(app).getSerialNumber()));
        assertTrue(qa, qa.contains("Account Number: null"));
    }

    private GuestStbActivity launch() throws Exception {
        // InitStbActivity runs the update check and the login attempt before it starts the guest
        // screen, so nextActivity waits for it.
        Robolectric.buildActivity(InitStbActivity.class).setup();
        return TestHost.nextActivity(GuestStbActivity.class);
    }

    /** Opens the input panel with the button, types the values and submits. */
    private static GuestStbActivity send(GuestStbActivity guest, int button, String... values) {
        guest.findViewById(button).performClick();
        // One value is a link code; otherwise a user name and a password, so values must hold one
        // or two entries.
        int[] fields = values.length == 1 ? new int[]{R.id.guest_link_code} : new int[]{R.id.guest_link_usr, R.id.guest_link_psw};
        for (int i = 0; i < values.length; i++) {
            ((TextView) guest.findViewById(fields[i])).setText(values[i]);
        }
        guest.findViewById(R.id.guest_submit_btn).performClick();
        // Returns the same activity, so a test can pass launch() straight in and keep the screen.
        return guest;
    }

    private static void sendSecurityCode(GuestStbActivity guest, String code) {
        ((TextView) guest.findViewById(R.id.stb_guest_security_code_edit)).setText(code);
        // The STB security code form has its own submit button, separate from the input panel's.
        guest.findViewById(R.id.stb_guest_security_code_submit_btn).performClick();
    }

    private static AlertDialog dialog() throws Exception {
        // The update dialog appears only after the version check answers from a network thread, so
        // it is awaited. The cast expects that latest dialog to be an AlertDialog.
        TestHost.waitFor("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
