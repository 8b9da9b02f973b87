/*
 * Shared helpers for the Robolectric login tests. They start the local middleware server on PORT,
 * seed saved credentials so the app starts as a known device, read catch-up data over HTTP, and
 * drive the main looper while waiting. waitFor is the core loop. nextActivity builds on it to pick
 * up the intent the app fired and create that activity, so tests follow the app from screen to
 * screen in the order the app starts them.
 */
package com.tordanor.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tordanor.android.core.data.LoginData;
import com.tordanor.android.core.utils.UtilsCore;
import com.tordanor.stub.server.MiddlewareServer;
import com.tordanor.stub.server.State;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test support: the middleware stand-in on the server URL's port, and the host's part of running the
 * main looper while network and database threads deliver.
 */
public final class TestHost {
    /**
     * The tests expect the app's server address on this port, so requests from the app reach the
     * server started here.
     */
    public static final int PORT = 8089;

    private TestHost() {
    }

    /** Starts the stand-in with a fresh copy of its data file; the caller stops it. */
    public static MiddlewareServer startServer() throws Exception {
        return MiddlewareServer.start(PORT);
    }

    /** Saves the credentials of one of the stand-in's devices, as a device that logged in before has them. */
    public static void knownDevice(MiddlewareServer server, String serial) {
        // Only a device with a matching serial saves anything; an unknown serial leaves the saved
        // credentials untouched.
        for (State.Device device : server.state.devices) {
            if (device.serial.equals(serial)) {
                LoginData loginData = new LoginData();
                loginData.setMacAddress(device.mac);
                loginData.setSerialNumber(serial);
                UtilsCore.saveLoginCredentials(RuntimeEnvironment.getApplication(), loginData);
            }
        }
    }

    /** Channel 1's catch-ups as the stand-in answers them now. */
    public static List<Map<String, Object>> catchUpsOfChannelOne() throws Exception {
        // Jackson fetches the address and maps the JSON array to a raw List of maps, so field
        // values come back as plain strings, numbers and booleans.
        return new ObjectMapper().readValue(new URL("http://127.0.0.1:" + PORT + "/api/catchups/1"), List.class);
    }

    /** Runs the main looper until the condition holds, for 500 rounds at most (about 10 s of real time). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Each round moves the main looper's clock 50 ms and runs what is due; the 20 ms real
            // sleep below lets background threads post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // One more check after the last round, so a condition that became true during the final
        // sleep still passes, and a real timeout fails with the message.
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** Waits for the next activity that the app starts, and creates it as the host would. */
    public static <T extends Activity> T nextActivity(final Class<T> type) throws Exception {
        // One-element array so the anonymous Callable can hand the matching intent back.
        final Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes each intent it returns, so intents for other
                // activities are skipped and lost while polling.
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(type.getName())) {
                    next[0] = intent;
                }
                return next[0] != null;
            }
        });
        assertNotNull(next[0]);
        // setup runs the activity with the intent through create, start and resume, as the system
        // would.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }
}
