/*
 * Robolectric tests that run the mobile app from InitMobileActivity against a fresh local
 * middleware server and follow it to the guest screen or the main screen. Each test seeds the
 * server or the saved credentials, launches, fills the guest dialogs through send, and waits for
 * the next activity with TestHost.nextActivity, so the assertions follow the order in which the
 * app starts its screens. The helpers at the end read text and visibility from either an activity
 * or a dialog.
 */
package com.tordanor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tordanor.android.TestHost;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.network.RequestEngine;
import com.tordanor.android.core.ui.common.toa.TermsOfAgreementActivity;
import com.tordanor.android.core.utils.LogInUtil;
import com.tordanor.android.mobile.ui.GuestActivity;
import com.tordanor.android.mobile.ui.InitMobileActivity;
import com.tordanor.android.mobile.ui.MainMobileActivity;
import com.tordanor.stub.server.MiddlewareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Start-up and login of the mobile program against the middleware stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginMobileTest {
    private MiddlewareServer server;
    private AppMobile app;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, stopped in tearDown, so a lock or a linked device from one test
        // does not reach the next.
        server = TestHost.startServer();
        app = (AppMobile) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void unknownDeviceGetsGuestScreenThenLinkCodeAssignsItAndLogsIn() throws Exception {
        // No credentials are seeded, so the device is unknown and the guest screen shows the EC10
        // text followed by the HTTP status 401.
        GuestActivity guest = launch().get();
        LoginData device = LogInUtil.getLoginData(app);
        assertTrue(text(guest, R.id.guest_error_text).contains(app.getString(R.string.error_text_ec10) + "\n401"));
        assertTrue(shown(guest, R.id.guest_additional) && shown(guest, R.id.guest_buttons));
        assertEquals("MAC: " + device.getMacAddress(), text(guest, R.id.guest_mac));
        assertEquals("Serial number: " + device.getSerialNumber(), text(guest, R.id.guest_serial));
        assertEquals("Version: " + app.getApplicationVersion(), text(guest, R.id.guest_app_version));

        // A link code the server accepts; the app then restarts InitMobileActivity before it opens
        // the main screen.
        send(guest, R.id.guest_pincode_button, "111111");
        TestHost.nextActivity(InitMobileActivity.class);
        MainMobileActivity main = TestHost.nextActivity(MainMobileActivity.class);
        assertEquals("Welcome, Anna Berg", text(main, R.id.main_mobile_subscriber));
    }

    @Test
    public void wrongUserPasswordReopensTheDialogThenTheRightOneLogsIn() throws Exception {
        // The wrong password brings GuestActivity back with the dialog open, the warning shown and
        // the typed password kept.
        send(launch().get(), R.id.guest_usrpsw_button, "anna", "wrong");
        GuestActivity guest = TestHost.nextActivity(GuestActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && shown(dialog, R.id.guest_warning_part));
        assertEquals(app.getString(R.string.guest_wrong_user_name_and_password_please_try_again), text(dialog, R.id.guest_warning_part_text));
        assertEquals("wrong", text(dialog, R.id.guest_password));

        send(guest, R.id.guest_usrpsw_button, "anna", "anna123");
        TestHost.nextActivity(InitMobileActivity.class);
        TestHost.nextActivity(MainMobileActivity.class);
    }

    @Test
    public void wrongAndEmptyCodesReopenTheDialogThenLockTheDevice() throws Exception {
        // Three link-code submissions in a row: a wrong one, an empty one, and a third that is
        // answered with the 10 minute lock and EC55 instead of a retry.
        send(launch().get(), R.id.guest_pincode_button, "999999");
        GuestActivity guest = TestHost.nextActivity(GuestActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && shown(dialog, R.id.guest_warning_part));
        assertEquals(app.getString(R.string.guest_wrong_pin_code_please_try_again), text(dialog, R.id.guest_warning_part_text));
        assertEquals("999999", text(dialog, R.id.guest_link_code));

        send(guest, R.id.guest_pincode_button, "");
        guest = TestHost.nextActivity(GuestActivity.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && shown(ShadowDialog.getLatestDialog(), R.id.guest_warning_part));

        send(guest, R.id.guest_pincode_button, "123456");
        guest = TestHost.nextActivity(GuestActivity.class);
        assertEquals("Access is temporarily locked. Try again in 10 min 0 s.\nEC55", text(guest, R.id.guest_error_text));
    }

    @Test
    public void disabledDeviceShowsItsAnnouncement() throws Exception {
        // Serial SN0003 is saved as a known, disabled device. The expected text is the heading
        // joined straight to the announcement, then a newline and EC11.
        TestHost.knownDevice(server, "SN0003");
        assertEquals("Device disabledDear Anna Berg, this device has been disabled. Please call +47 800 10 000.\nEC11",
                text(launch().get(), R.id.guest_error_text));
    }

    @Test
    public void securityCodeFormRejectsAWrongCodeAndLogsInWithTheRightOne() throws Exception {
        // SN0004 needs a security code: the code form replaces the guest buttons and the EC15 text
        // is shown.
        TestHost.knownDevice(server, "SN0004");
        GuestActivity guest = launch().get();
        assertTrue(shown(guest, R.id.mob_guest_security_code_container) && !shown(guest, R.id.guest_buttons));
        assertTrue(text(guest, R.id.guest_error_text).startsWith(app.getString(R.string.error_text_ec15)));
        // A wrong code brings the form back with the bad-credentials warning and the typed code
        // still in the field.
        sendSecurityCode(guest, "0000");
        guest = TestHost.nextActivity(GuestActivity.class);
        assertTrue(shown(guest, R.id.mob_guest_security_code_container) && shown(guest, R.id.mob_guest_bad_credentials_warning_container));
        assertEquals("0000", text(guest, R.id.mobile_guest_security_code_edit_field));

        // The right code logs in, but the terms of agreement must be accepted before the main
        // screen opens.
        sendSecurityCode(guest, "4711");
        TestHost.nextActivity(InitMobileActivity.class);
        TestHost.nextActivity(TermsOfAgreementActivity.class).findViewById(R.id.toa_accept_btn).performClick();
        TestHost.nextActivity(MainMobileActivity.class);
    }

    @Test
    public void movedSubscriberIsRedirectedAndLoggedIn() throws Exception {
        // SN0005's login is redirected. The app ends on the main screen, and the request engine's
        // base address now ends in the /eu/ path.
        TestHost.knownDevice(server, "SN0005");
        Robolectric.buildActivity(InitMobileActivity.class).setup();
        MainMobileActivity main = TestHost.nextActivity(MainMobileActivity.class);
        assertEquals("Welcome, Carl Dahl", text(main, R.id.main_mobile_subscriber));
        assertEquals("http://127.0.0.1:8089/eu/", RequestEngine.getInstance(app).getHttpUrl().toString());
    }

    @Test
    public void stoppedServerShowsNoServerNotice() throws Exception {
        // Stopping the server before launch makes every request fail. waitFor is needed because
        // the failure arrives from a network thread.
        server.stop();
        final GuestActivity guest = launch().get();
        TestHost.waitFor("no-server notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(guest, R.id.guest_no_network_connection);
            }
        });
    }

    @Test
    public void typedLinkCodeSurvivesRotationAndBackRestoresBaseUrl() throws Exception {
        ActivityController<GuestActivity> controller = launch();
        // Opens the link-code dialog and types without submitting; the activity is then recreated
        // as a rotation would do.
        controller.get().findViewById(R.id.guest_pincode_button).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.guest_link_code)).setText("1234");
        controller.recreate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After recreation the dialog is shown again with the typed code and no warning, since
        // nothing was submitted.
        assertTrue(dialog.isShowing() && !shown(dialog, R.id.guest_warning_part));
        assertEquals("1234", text(dialog, R.id.guest_link_code));

        // After a redirect, back on the guest screen must put the request engine back on the app's
        // own server address.
        RequestEngine.getInstance(app).redirect(app, "http://127.0.0.1:8089/eu");
        controller.get().onBackPressed();
        assertEquals(app.getServerUrl(), RequestEngine.getInstance(app).getHttpUrl().toString());
    }

    /** Starts the program at its launcher activity and returns the guest screen it moves to. */
    private ActivityController<GuestActivity> launch() throws Exception {
        // InitMobileActivity decides where to go only after a network round trip, so the guest
        // intent is waited for rather than read once.
        Robolectric.buildActivity(InitMobileActivity.class).setup();
        final Intent[] next = new Intent[1];
        TestHost.waitFor("GuestActivity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent = shadowOf(app).getNextStartedActivity();
                // Keeps an earlier match when a later poll returns another activity's intent or
                // none.
                next[0] = intent != null && intent.getComponent().getClassName().equals(GuestActivity.class.getName()) ? intent : next[0];
                return next[0] != null;
            }
        });
        return Robolectric.buildActivity(GuestActivity.class, next[0]).setup();
    }

    /** Opens the input dialog with the button, types the values and submits. */
    private static void send(GuestActivity guest, int button, String... values) {
        guest.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One value is a link code; otherwise the values are a user name and a password, in that
        // order, so values must hold one or two entries.
        int[] fields = values.length == 1 ? new int[]{R.id.guest_link_code} : new int[]{R.id.guest_username, R.id.guest_password};
        for (int i = 0; i < values.length; i++) {
            ((TextView) dialog.findViewById(fields[i])).setText(values[i]);
        }
        dialog.findViewById(R.id.guest_submit_btn).performClick();
    }

    private static void sendSecurityCode(GuestActivity guest, String code) {
        ((TextView) guest.findViewById(R.id.mobile_guest_security_code_edit_field)).setText(code);
        // The security code form sits on the guest screen itself, not in a dialog.
        guest.findViewById(R.id.guest_submit_btn).performClick();
    }

    private static String text(Object screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    private static boolean shown(Object screen, int id) {
        return view(screen, id).getVisibility() == View.VISIBLE;
    }

    private static View view(Object screen, int id) {
        // screen must be an Activity or a Dialog; anything else fails the cast.
        return screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
    }
}
