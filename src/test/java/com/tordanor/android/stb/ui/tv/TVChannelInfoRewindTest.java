package com.tordanor.android.stb.ui.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tordanor.android.TestHost;
import com.tordanor.android.core.media.TordanorVideo;
import com.tordanor.android.core.utils.DateFormatUtils;
import com.tordanor.android.stb.R;
import com.tordanor.stub.server.MiddlewareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Live rewind and smart catch-up in TVActivity's channel info panel, driven by remote keys against the
 * middleware stand-in (channel 1: live rewind with catch-ups; 2: neither; 3: live rewind only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class TVChannelInfoRewindTest {
    private MiddlewareServer server;
    private TVActivity tv;
    /**
     * The app's player wrapper; its offset is milliseconds behind live, as two paused seconds give
     * 2000.
     */
    private TordanorVideo video;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        tv = Robolectric.buildActivity(TVActivity.class).setup().get();
        video = tv.getTordanorVideo();
        // More than 3 adapter items means at least one catch-up ahead of the three programme rows,
        // and the placeholder text "Current Programme" gone means the EPG answer has been bound.
        TestHost.waitFor("the first channel to play with its catch-ups", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return video.getMediaObject() != null && dlrList().getAdapter().getItemCount() > 3
                        && !text(R.id.tv_channel_info_curr_programme).equals("Current Programme");
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rewindKeysChangeSpeedAndOffsetThenPlayResumesThere() throws Exception {
        // The first rewind press opens the panel at double speed.
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(View.VISIBLE, view(R.id.tv_channel_info_dlr_panel_layout).getVisibility());
        assertEquals("<< x2", text(R.id.tv_channel_info_catchup_rewind_speed));
        // Each press doubles the speed, so the five presses in all give 2, 4, 8, 16 and then 32.
        for (int press = 0; press < 4; press++) {
            press(KeyEvent.KEYCODE_MEDIA_REWIND);
        }
        assertEquals("<< x32", text(R.id.tv_channel_info_catchup_rewind_speed));
        // At x32 the offset grows by 32000 ms for each second ticked, so three ticks reach about
        // 96000; the lower bound of 90000 leaves room for where in the second the speed took
        // effect.
        tick(3);
        long offset = video.getOffset();
        assertTrue("offset " + offset, offset >= 90000);
        assertEquals(View.VISIBLE, view(R.id.tv_channel_info_liverewind_label).getVisibility());
        assertEquals(DateFormatUtils.formRewindOffsetTimeString(offset, tv), text(R.id.stb_tv_info_current_rewind_offset_hint));
        assertTrue(((ProgressBar) view(R.id.tv_channel_info_progress_bar)).getSecondaryProgress() > 0);

        // Play restarts the stream in whole seconds, offset / 1000, so 96000 ms becomes
        // "?offset=96".
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(playing().endsWith("1.m3u8?offset=" + offset / 1000));
        assertEquals(View.INVISIBLE, view(R.id.tv_channel_info_catchup_rewind_speed).getVisibility());
        // Playing at normal speed keeps the same distance behind live, so the offset stays still
        // while the clock runs.
        tick(2);
        assertEquals(offset, video.getOffset());

        // At x2 forward the offset shrinks by 2000 per second: 3 ticks take away 6000.
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals("x2 >>", text(R.id.tv_channel_info_catchup_rewind_speed));
        tick(3);
        assertEquals(offset - 6000, video.getOffset());
    }

    @Test
    public void rewindStopsAtTheWindowStartAndFastForwardAtLive() throws Exception {
        for (int press = 0; press < 5; press++) {
            press(KeyEvent.KEYCODE_MEDIA_REWIND);
        }
        // 225 ticks at x32 cover 225 × 32 = 7200 s, which is the whole rewind window; the extra
        // tick gives the offset time to hit the limit and stop there.
        tick(7200 / 32 + 1);
        // The offset is clamped at the window start, 7200000 ms; the speed is reset and playback
        // resumes from that point.
        assertEquals(7200000, video.getOffset());
        assertEquals(0, video.getSpeed());
        assertTrue(playing().endsWith("1.m3u8?offset=7200"));
        assertEquals(View.INVISIBLE, view(R.id.tv_channel_info_catchup_rewind_speed).getVisibility());

        // TV returns to live; then 2 s at x2 back gives 4000 ms, and 3 s at x2 forward would take
        // away 6000, so the offset is clamped at 0 and the plain live URL plays.
        press(KeyEvent.KEYCODE_TV);
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        tick(2);
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        tick(3);
        assertEquals(0, video.getOffset());
        assertEquals(0, video.getSpeed());
        assertTrue(playing().endsWith("1.m3u8"));
        assertEquals(View.INVISIBLE, view(R.id.tv_channel_info_catchup_rewind_speed).getVisibility());
    }

    @Test
    public void leftOrRightShowControlsBackOrTvReturnLiveOtherChannelsIgnoreRewindKeys() throws Exception {
        for (int key : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_TV}) {
            // BACK is paired with LEFT and TV with RIGHT, so each pass opens the panel one way and
            // closes it the other.
            press(key == KeyEvent.KEYCODE_BACK ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(View.VISIBLE, view(R.id.tv_channel_info_dlr_panel_layout).getVisibility());
            assertTrue(view(R.id.tv_channel_info_control_play_pause).isFocused());
            // OK on the focused play/pause button pauses: the offset grows with the clock.
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            tick(2);
            // Two seconds paused leave playback 2000 ms behind live, and the second OK resumes at
            // "?offset=2".
            assertEquals(2000, video.getOffset());
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(playing().endsWith("1.m3u8?offset=2"));

            press(key);
            assertEquals(View.GONE, view(R.id.tv_channel_info_dlr_panel_layout).getVisibility());
            assertEquals(0, video.getOffset());
            assertTrue(playing().endsWith("1.m3u8"));
        }

        // Channel 2 has neither feature, so left, rewind and fast forward leave the panel hidden
        // and the offset and speed at 0.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(playing().endsWith("2.m3u8"));
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD}) {
            press(key);
            tick(1);
            assertEquals(View.GONE, view(R.id.tv_channel_info_dlr_panel_layout).getVisibility());
            assertEquals(0, video.getSpeed());
            assertEquals(0, video.getOffset());
        }

        // Channel 3 has live rewind but no catch-ups: the panel lists its now/next/second programmes.
        press(KeyEvent.KEYCODE_DPAD_UP);
        // Channel 3's EPG arrives after the zap, so the test waits until it is playing and its
        // current programme is bound.
        TestHost.waitFor("channel 3's programmes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playing().endsWith("3.m3u8") && !text(R.id.tv_channel_info_curr_programme).equals("Current Programme");
            }
        });
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // With no catch-ups, the catch-up list is hidden and a now/next/second list is shown in
        // its place.
        assertEquals(View.GONE, dlrList().getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_channel_info_liverewind_epg_list_layout).getVisibility());
        assertTrue(text(R.id.tv_channel_info_liverewind_epg_item_now).endsWith(" " + text(R.id.tv_channel_info_curr_programme)));
        assertTrue(text(R.id.tv_channel_info_liverewind_epg_item_second).length() > 0);
    }

    @Test
    public void catchUpsPlayInTurnWithTheirTimesAndRefreshEveryTwelveMinutes() throws Exception {
        // The panel lists every catch-up in order, then the current programme, the next one and
        // one more, which gives catchUps.size() + 3 items.
        List<Map<String, Object>> catchUps = TestHost.catchUpsOfChannelOne();
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, dlrList().getVisibility());
        RecyclerView.Adapter adapter = dlrList().getAdapter();
        assertEquals(catchUps.size() + 3, adapter.getItemCount());
        for (int i = 0; i < catchUps.size(); i++) {
            assertTrue(item(i).endsWith(" " + catchUps.get(i).get("title")));
        }
        assertTrue(item(catchUps.size()).endsWith(" " + text(R.id.tv_channel_info_curr_programme)));
        assertTrue(item(catchUps.size() + 1).endsWith(" " + text(R.id.tv_channel_info_next_program_name1)));

        // Three steps back and one forward land on the second-to-last catch-up, which is checked
        // below as chosen.
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT}) {
            press(key);
        }
        // The info key refreshes the panel's programmes and catch-ups; the playing catch-up stays chosen.
        press(KeyEvent.KEYCODE_INFO);
        tick(1);
        Map<String, Object> chosen = catchUps.get(catchUps.size() - 2);
        assertEquals(chosen.get("url"), playing());
        assertTrue(tv.isSmartCatchUpsActive());
        assertEquals(chosen.get("title"), text(R.id.tv_channel_info_curr_programme));
        // The device part: the player prepares and reports the stream's length.
        int length = (int) ((Long) chosen.get("end") - (Long) chosen.get("begin"));
        // The shadow VideoView never prepares by itself, so the test sets the duration and calls
        // the prepared listener directly.
        ShadowVideoView player = shadowOf(findVideoView());
        player.setDuration(length);
        player.getOnPreparedListener().onPrepared(null);
        // A fast forward and then play move the position past 0, so the start label shows a real
        // position rather than the initial one.
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        tick(3);
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        tick(1);
        assertEquals(DateFormatUtils.formProgrammeTimeString(findVideoView().getCurrentPosition()), text(R.id.tv_channel_info_progress_start));
        assertTrue(findVideoView().getCurrentPosition() > 0);
        assertEquals(DateFormatUtils.formProgrammeTimeString(length), text(R.id.tv_channel_info_progress_stop));

        // Each completion advances to the next catch-up; completing the last one ends smart
        // catch-up and goes back to live channel 1.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(catchUps.get(catchUps.size() - 1).get("url"), playing());
        player.getOnCompletionListener().onCompletion(null);
        assertFalse(tv.isSmartCatchUpsActive());
        assertTrue(playing().endsWith("1.m3u8"));

        synchronized (server.state) {
            server.state.catchupHours = 2;
        }
        // 720 one-second ticks run the twelve-minute refresh timer through once.
        tick(12 * 60);
        TestHost.waitFor("the catch-ups to refresh", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The list is fetched from the server again here, so the expected count follows
                // the new catchupHours.
                return dlrList().getAdapter().getItemCount() == TestHost.catchUpsOfChannelOne().size() + 3;
            }
        });
    }

    /**
     * Both down and up events are sent, so handlers that act on either one run, and then the main
     * looper is drained.
     */
    private void press(int keyCode) throws Exception {
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run: the player reports its offset every second. */
    private void tick(int seconds) throws Exception {
        // Each pass advances the looper clock by one second and runs what falls due in it.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // On passes 0, 60, 120 and so on, 200 ms of real time lets other threads run;
            // tick(720) sleeps 12 times, about 2.4 s in all.
            if (i % 60 == 0) {
                Thread.sleep(200);
            }
        }
    }

    private String playing() {
        // Robolectric plays nothing, so the URI last set on the VideoView stands for the stream
        // that is playing.
        return shadowOf(findVideoView()).getVideoURIString();
    }

    private VideoView findVideoView() {
        return (VideoView) tv.findViewById(R.id.def_player_video_view);
    }

    private RecyclerView dlrList() {
        return (RecyclerView) view(R.id.tv_channel_info_dlr_programme_list_layout);
    }

    private String item(int position) {
        // A fresh holder of view type 0 is bound to the position, so rows that are not laid out
        // can be read as well.
        RecyclerView.ViewHolder holder = dlrList().getAdapter().createViewHolder(dlrList(), 0);
        dlrList().getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView).getText().toString();
    }

    private View view(int id) {
        return tv.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
