package com.bravitra.jamssoft.jmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.evlavan.android.view.CEqualizerCtrl;
import com.evlavan.android.view.CEqualizerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The equalizer screen and the UI context's equalizer, kept in pref.db across a restart (see restart()).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EqualizerTest {
    static final String[] PRESETS = {"CUSTOM", "FLAT", "NORMAL", "CLASSIC", "METAL", "POP"};

    /** The screen's parts, found as a user sees them. */
    static class Screen {
        final ActivityController<EqualizerActivity> controller;
        final EqualizerActivity activity;
        final CheckBox enable;
        final Spinner preset;
        final SeekBar preamp, stereo, balance;
        final SeekBar[] bands = new SeekBar[10];

        Screen() {
            controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
            Host.idle(100);
            activity = controller.get();
            CEqualizerView eq = (CEqualizerView) activity.findViewById(R.id.equalizer_view);
            enable = (CheckBox) eq.getChildAt(0);
            preset = (Spinner) eq.getChildAt(1);
            ViewGroup ctrl = (CEqualizerCtrl) eq.getChildAt(3);
            preamp = (SeekBar) ctrl.getChildAt(0);
            for (int i = 0; i < 10; i++)
                bands[i] = (SeekBar) ctrl.getChildAt(1 + i);
            stereo = (SeekBar) activity.findViewById(R.id.eq_stereo_enhancer);
            balance = (SeekBar) activity.findViewById(R.id.eq_lr_balance);
        }

        String presetName() {
            return (String) preset.getSelectedItem();
        }

        int[] progress() {
            int[] p = new int[13];
            for (int i = 0; i < 10; i++)
                p[i] = bands[i].getProgress();
            p[10] = preamp.getProgress();
            p[11] = stereo.getProgress();
            p[12] = balance.getProgress();
            return p;
        }

        void drag(View v, float fx, float fy, float tx, float ty) {
            EqualizerTest.drag(activity, v, fx, fy, tx, ty);
        }

        void pickPreset(String name) {
            preset.setSelection(Arrays.asList(PRESETS).indexOf(name));
            Host.idle(100);
        }

        void back() {
            activity.onBackPressed();
            controller.pause().stop().destroy();
        }
    }

    /** Scrolled into view, a finger down at (fx, fy) of the view's size, moved to (tx, ty), then up; sent to the
     *  activity's window. */
    static void drag(Activity activity, View v, float fx, float fy, float tx, float ty) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);   // the user scrolls to it
        Host.idle(100);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x0 = at[0] + fx * v.getWidth(), y0 = at[1] + fy * v.getHeight();
        float x1 = at[0] + tx * v.getWidth(), y1 = at[1] + ty * v.getHeight();
        long t = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
        Host.idle(100);
    }

    static MyApplication app() {
        return Host.app();
    }

    /** The equalizer as the player reads it: the Equalizer in the service's shared-memory file. */
    static ByteBuffer playerEq() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.nativeOrder());
        try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(app().mIPlayerService.getFileDescriptor())) {
            in.getChannel().read(b, 0);
        }
        b.position(36);       // after the play status, times and art indexes
        return b.slice().order(ByteOrder.nativeOrder());
    }

    /** The app made anew, as far as one process allows: its onCreate runs again (new native UI context from
     *  pref.db, the player service bound again); the process, its common context and the player stay. */
    static void restart() {
        app().onCreate();
        Host.idle(100);
    }

    @Test
    public void userSetsTheEqualizerAndSeesItAfterRestart() throws Exception {
        Host.idle(100);
        Screen s = new Screen();
        View eq = s.activity.findViewById(R.id.equalizer_view);
        assertEquals(eq.getWidth(), eq.getHeight());            // in portrait, a square
        assertFalse(s.enable.isChecked());                      // a new install: off, FLAT, all 0 dB
        assertEquals("FLAT", s.presetName());
        assertEquals(50, s.bands[3].getProgress());

        s.enable.performClick();
        s.pickPreset("METAL");
        assertEquals(CEqualizerCtrl.gainToProgress(app().getEqualizerBandGain(0)), s.bands[0].getProgress());
        assertTrue(app().getEqualizerBandGain(0) > 0);

        s.drag(s.bands[2], 0.5f, 0.5f, 0.5f, 0.25f);            // band 3 up to +6 dB
        assertEquals(75, s.bands[2].getProgress());
        assertEquals(6f, app().getEqualizerBandGain(2), 1e-4);
        assertEquals("CUSTOM", app().getEqualizerPresetName());
        assertEquals("CUSTOM", s.presetName());
        s.drag(s.preamp, 0.5f, 0.5f, 0.5f, 0.75f);              // preamp down to -6 dB
        assertEquals(-6f, app().getEqualizerPreampGain(), 1e-4);

        s.drag(s.stereo, 0.1f, 0.5f, 0.7f, 0.5f);
        s.drag(s.balance, 0.5f, 0.5f, 0.2f, 0.5f);
        assertEquals(s.stereo.getProgress() / 100f * 1.5f, app().getEqualizerStereoEnhancerFactor(), 1e-4);
        assertEquals((s.balance.getProgress() / 100f - 0.5f) * 2, app().getLeftRightBalanceValue(), 1e-4);
        assertTrue(s.stereo.getProgress() > 0 && s.balance.getProgress() < 50);

        s.enable.performClick();
        assertFalse(app().isEqualizerEnabled());
        int[] shown = s.progress();
        ByteBuffer player = playerEq();
        assertEquals(0, player.getInt(0));
        assertEquals(-6f, player.getFloat(4), 1e-4);
        assertEquals(6f, player.getFloat(88 + 2 * 4), 1e-4);
        s.back();

        restart();
        Screen again = new Screen();
        assertFalse(again.enable.isChecked());
        assertEquals("CUSTOM", again.presetName());
        assertArrayEquals(shown, again.progress());
        assertEquals(-6f, playerEq().getFloat(4), 1e-4);        // the new UI context published it again
    }

    @Test
    public void aBandDragTheSystemCancelsLeavesThePageScrollable() {
        Screen s = new Screen();
        s.enable.performClick();
        View root = s.activity.getWindow().getDecorView();
        View[] on = {s.bands[4], ((ViewGroup) s.stereo.getParent()).getChildAt(0)};
        int[] ends = {MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP};   // the system cancels the band drag
        for (int k = 0; k < 2; k++) {                                      // then the user drags the page up
            int[] at = new int[2];
            on[k].getLocationInWindow(at);
            float x = at[0] + on[k].getWidth() / 2f, y = at[1] + on[k].getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 4; i++)
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 15 * i, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, ends[k], x, y - 60, 0));
            Host.idle(100);
        }
        assertTrue(s.activity.findViewById(R.id.root_view).getScrollY() > 0);
    }

    @Test
    public void presetsSetTheirGainsCustomKeepsThemAndUnknownNamesChangeNothing() {
        MyApplication a = app();
        float[][] gains = new float[PRESETS.length][10];
        for (int p = 1; p < PRESETS.length; p++) {
            assertTrue(a.setEqualizerPreset(PRESETS[p]));
            assertEquals(PRESETS[p], a.getEqualizerPresetName());
            for (int i = 0; i < 10; i++) {
                gains[p][i] = a.getEqualizerBandGain(i);
                assertTrue(gains[p][i] >= -12 && gains[p][i] <= 12);
            }
            for (int q = 1; q < p; q++)
                assertFalse(PRESETS[p] + " = " + PRESETS[q], Arrays.equals(gains[p], gains[q]));
        }
        assertArrayEquals(new float[10], gains[1], 0);          // FLAT
        assertTrue(a.setEqualizerPreset("CUSTOM"));
        assertEquals("CUSTOM", a.getEqualizerPresetName());
        assertEquals(gains[5][4], a.getEqualizerBandGain(4), 0);
        assertFalse(a.setEqualizerPreset("JAZZ"));
        assertEquals("CUSTOM", a.getEqualizerPresetName());
        assertEquals(0, a.getEqualizerBandGain(10), 0);          // past the last band
    }

    @Test
    public void onlyBackSavesAndEveryValueComesBackExactly() {
        Screen s = new Screen();
        s.enable.performClick();
        s.pickPreset("POP");
        s.controller.pause().stop().destroy();                 // left without Back: nothing saved
        restart();
        assertFalse(app().isEqualizerEnabled());
        assertEquals("FLAT", app().getEqualizerPresetName());

        MyApplication a = app();
        a.enableEqualizer(true);
        a.setEqualizerPreset("CLASSIC");
        a.setEqualizerPreampGain(-11.5f);
        a.setEqualizerStereoEnhancerFactor(0.3f);
        a.setLeftRightBalanceValue(-0.7f);
        float[] classic = new float[10];
        for (int i = 0; i < 10; i++)
            classic[i] = a.getEqualizerBandGain(i);
        a.saveEqualizerToPref();
        restart();
        assertNotEquals(0, a.mNativeUserInterfaceContextPtr);
        assertTrue(a.isEqualizerEnabled());
        assertEquals("CLASSIC", a.getEqualizerPresetName());
        assertEquals(-11.5f, a.getEqualizerPreampGain(), 0);
        assertEquals(0.3f, a.getEqualizerStereoEnhancerFactor(), 0);
        assertEquals(-0.7f, a.getLeftRightBalanceValue(), 0);
        for (int i = 0; i < 10; i++)
            assertEquals(classic[i], a.getEqualizerBandGain(i), 0);
    }
}
