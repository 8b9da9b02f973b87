/*
 * Stand-in for the Android host (launcher and activity manager) on Robolectric: starts the middleware
 * stand-in, launches the program's LAUNCHER activity as Android would, follows each activity it starts,
 * and for each screen prints the activity name and its visible texts and saves a PNG under target/screens/.
 * Run through surefire (see README): -Dtest=HostLauncher with the program's own test configuration.
 */
package com.tordanor.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordanor.stub.server.MiddlewareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostLauncher {

    private static final int MAX_SCREENS = 6;
    private static final long WAIT_MS = 8000;

    @Test
    public void launch() throws Exception {
        String qualifiers = System.getProperty("host.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers("+" + qualifiers);
        }
        // The device part: the platform media player accepts any stream and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // 60 * 60 * 1000 = 3,600,000 ms, one hour, for every source.
                return new ShadowMediaPlayer.MediaInfo(60 * 60 * 1000, 0);
            }
        });
        MiddlewareServer server = MiddlewareServer.start(8089);
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            File dir = new File("target/screens");
            dir.mkdirs();
            for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // Each activity is taken to resumed and left there; Android pauses and stops the
                // previous activity when the next one starts, so its onPause and onStop never run
                // here.
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                intent = waitForNextActivity(activity);
                show(activity, new File(dir, screen + "-" + type.getSimpleName() + ".png"));
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper, letting network threads deliver, until the screen starts another activity. */
    private Intent waitForNextActivity(Activity activity) throws InterruptedException {
        for (long waited = 0; waited < WAIT_MS; waited += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            // An implicit intent with no component is skipped, where Android would resolve it to a
            // matching activity.
            if (next != null && next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    private void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("SCREEN " + activity.getClass().getName() + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }

    private void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
