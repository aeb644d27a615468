/*
 * Checks the player screen's gestures under Robolectric: the seek bar following and setting the
 * position, horizontal swipes on the visualizer changing song, vertical drags setting the music
 * stream volume, and holds changing the visual mode. Every gesture goes through touch(), which
 * sends a down, two moves and an up with real timestamps, idling the looper for the hold before
 * the up. Drag lengths are measured in steps of a quarter of CMyVisOverlay.nGetDeviceDpCm().
 */
package com.bravitra.jamssoft.jmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.evlavan.collections.CPlayListManagerJNI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PlayerScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    static final int MUSIC = AudioManager.STREAM_MUSIC;

    /** A finger put down at (x, y0), moved to (x1, y1) and lifted after holdMs (idled in between). */
    static void touch(View v, float x, float y0, float x1, float y1, long holdMs) {
        // The down comes at t, a halfway move at t+100 and the end point at t+200. Hold-based
        // reactions can fire during the idle while the finger is still down, and the up comes at
        // t+200+holdMs.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (x + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x1, y1, 0));
        Host.idle(holdMs);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 + holdMs, MotionEvent.ACTION_UP, x1, y1, 0));
        Host.idle(50);
    }

    /** Plays song b of a play list a, b, c; opens the player from the main screen's album icon. */
    @Test
    public void barFollowsTheSongReleaseSeeksAndSwipesChangeTheSong() throws Exception {
        TestApp app = Host.app();
        String[] songs = new String[3];
        for (int i = 0; i < 3; i++)                               // 5 s of silence each
            songs[i] = Host.wav(new File(tmp.getRoot(), "abc".charAt(i) + ".wav"), 5000, null, null, null, null);
        CPlayListManagerJNI.AppendItem2PlayList(app.getFilesDir() + "/playlistlive.db", songs, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the album icon starts PlayerActivity, and Host.follow hands back that started
        // activity.
        main.findViewById(R.id.iv_music_icon).performClick();
        PlayerActivity player = Host.follow(main, PlayerActivity.class).get();
        app.cmdPlayContent(songs[1], 0);
        // This is real time, so the position advances before the pause freezes it.
        Thread.sleep(200);
        app.cmdSetPlayStatusToPause(0);
        Thread.sleep(50);                                         // the bar is refreshed at most every 33 ms
        Host.idle(100);
        SeekBar bar = (SeekBar) player.findViewById(R.id.pgSound);
        long shm = CMyApplicationContextJNI.nGetSharedMemPtr(app.mNativePtr);
        int duration = CMySharedMemContextPtrJNI.nGetDuration(shm);
        // The bar runs from 0 to 10000 across the song; for example, 200 ms into 5000 gives 400,
        // give or take 1.
        assertEquals(Host.position() * 10000L / duration, bar.getProgress(), 1);
        // This x lies 75% of the way along the track, measured inside the padding.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Host.idle(100);
        // Releasing there seeks to three quarters; for 5000 ms that is 3750 within 50.
        assertEquals(duration * 3 / 4, Host.position(), duration / 100);

        touch(player.mVisualizer, 250, 300, 30, 310, 0);        // right to left
        // A right-to-left swipe from b goes back to a; the opposite swipe returns to b.
        assertEquals(songs[0], app.cmdGetCurrentContentPath());
        touch(player.mVisualizer, 30, 300, 250, 290, 0);
        assertEquals(songs[1], app.cmdGetCurrentContentPath());
        app.cmdSetPlayStatusToStop(0);
        Host.idle(0);
    }

    @Test
    public void verticalDragSetsTheVolumeAndStopsAtTheHeadsetLimit() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        AudioManager audio = player.getSystemService(AudioManager.class);
        // The volume moves by one per step of drag, counted from the touch-down.
        float step = 0.25f * CMyVisOverlay.nGetDeviceDpCm();
        audio.setStreamVolume(MUSIC, 5, 0);

        // 3.5 steps up from volume 5: the overlay, anchored at the touch-down, shows 8.
        touch(player.mVisualizer, 200, 400, 205, 400 - 3.5f * step, 1000);
        assertEquals(8, audio.getStreamVolume(MUSIC));
        // Fourteen steps up from 8 stop at 15, and twenty steps down from 15 stop at 0.
        touch(player.mVisualizer, 200, 700, 200, 700 - 14 * step, 1000);
        assertEquals(15, audio.getStreamVolume(MUSIC));
        touch(player.mVisualizer, 200, 100, 200, 100 + 20 * step, 1000);
        assertEquals(0, audio.getStreamVolume(MUSIC));

        // A sideways drag is a swipe, not a volume change.
        touch(player.mVisualizer, 100, 400, 100 + 6 * step, 400 - 2 * step, 1000);
        assertEquals(0, audio.getStreamVolume(MUSIC));

        // With a headset on, the drag stops at max_vol_on_headset.
        new CJMusicPrefDb(player.getApplication()).putInt("max_vol_on_headset", 9);
        // A wired headset as the only output, which makes the limit of 9 set above apply.
        shadowOf(audio).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        touch(player.mVisualizer, 200, 700, 200, 700 - 14 * step, 1000);
        assertEquals(9, audio.getStreamVolume(MUSIC));

        // The volume keys move volumeCtrl to the stream volume's share.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // volumeCtrl runs from 0 to 100, so a volume of 9 out of 15 is 60.
        assertEquals(100 * 9 / 15, ((SeekBar) player.findViewById(R.id.volumeCtrl)).getProgress());
    }

    @Test
    public void holdShowsTheNextVisualModeWhichSurvivesRecreation() {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        // A 1100 ms hold with the finger down, then a 300 ms hold that only completes after the
        // up.
        touch(controller.get().mVisualizer, 200, 400, 200, 400, 1100);
        touch(controller.get().mVisualizer, 200, 400, 200, 400, 300);
        Host.idle(1000);                                        // this hold comes after the finger is up
        assertEquals(MyVisualizer.VISUALMODE_WAVEMONO, controller.get().mVisualizer.getVisualMode());
        // recreate() builds a new activity, which must come back in the WAVEMONO mode.
        controller.recreate();
        assertEquals(MyVisualizer.VISUALMODE_WAVEMONO, controller.get().mVisualizer.getVisualMode());
    }
}
