/*
 * Covers the settings screen's round trip through pref.db, the use_large_icon option's effect on
 * the main screen's buttons, and the colour matrix screen's preview and result. SWITCHES, KEYS and
 * DEFAULTS are parallel arrays: the switch at index i stores under KEYS[i] and shows DEFAULTS[i]
 * on a new install, so all three must keep the same length and order. open builds a
 * SettingMainActivity and idles 100 ms before returning it, so asserts see widgets after posted
 * work has run. Values are set either through the screen or straight into pref.db, then read back
 * by reopening the screen or through a new CJMusicPrefDb.
 */
package com.bravitra.jamssoft.jmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.media.AudioManager;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The settings screen's round trip through pref.db. "The app made anew" is EqualizerTest.restart (its onCreate
 * runs again in the same process) and a new CJMusicPrefDb reads pref.db back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SettingsTest {
    /**
     * Switch ids, index-aligned with KEYS and DEFAULTS.
     */
    static final int[] SWITCHES = {R.id.switch_setting_try_hw_decoder, R.id.switch_setting_read_ext_image_first,
            R.id.switch_setting_use_large_icon, R.id.enable_volume_rescale, R.id.switch_try_32bit_int_player,
            R.id.switch_try_float_player};
    static final String[] KEYS = {"try_hw_decoder", "read_external_image_first", "use_large_icon",
            "enable_volume_rescale", "enable_32bit_int_player", "enable_float_player"};
    /**
     * On a new install, read_external_image_first, use_large_icon and enable_float_player start
     * on; the other three start off.
     */
    static final boolean[] DEFAULTS = {false, true, true, false, false, true};

    /**
     * setup runs create, start and resume; the idle then lets the screen's posted work finish
     * before its widgets are read.
     */
    static ActivityController<SettingMainActivity> open() {
        ActivityController<SettingMainActivity> c = Robolectric.buildActivity(SettingMainActivity.class).setup();
        Host.idle(100);
        return c;
    }

    static boolean checked(SettingMainActivity a, int id) {
        return ((SwitchCompat) a.findViewById(id)).isChecked();
    }

    static SeekBar slider(SettingMainActivity a, int id) {
        return (SeekBar) a.findViewById(id);
    }

    @Test
    public void userChangesASwitchAndASliderAndFindsThemAfterScreenAndAppAreMadeAnew() {
        Host.idle(100);
        ActivityController<SettingMainActivity> c = open();
        SettingMainActivity a = c.get();
        a.findViewById(R.id.switch_setting_try_hw_decoder).performClick();
        // Drags the sample-rate slider, which ends at progress 3 out of a maximum of 4.
        EqualizerTest.drag(a, slider(a, R.id.seekbar_samplerate_conv_alg), 0.2f, 0.5f, 0.75f, 0.5f);
        assertEquals(3, slider(a, R.id.seekbar_samplerate_conv_alg).getProgress());
        // The screen is torn down before the restart, so the next open shows only what was stored,
        // not this instance's widgets.
        c.pause().stop().destroy();

        EqualizerTest.restart();
        a = open().get();
        assertTrue(checked(a, R.id.switch_setting_try_hw_decoder));
        assertEquals(3, slider(a, R.id.seekbar_samplerate_conv_alg).getProgress());
        CJMusicPrefDb pref = new CJMusicPrefDb(Host.app());
        // A switch that is on is stored as the int 1.
        assertEquals(1, pref.getInt("try_hw_decoder", 0));
        assertEquals(3, pref.getInt("sample_rate_conv_algorithm", 0));
    }

    @Test
    public void eachOptionShowsItsDefaultOnANewInstallAndThenItsStoredValue() {
        // The platform's maximum for the music stream; the headset cap slider uses it as both its
        // maximum and its default.
        int max = ((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ActivityController<SettingMainActivity> c = open();
        SettingMainActivity a = c.get();
        for (int i = 0; i < SWITCHES.length; i++)
            assertEquals(KEYS[i], DEFAULTS[i], checked(a, SWITCHES[i]));
        assertEquals(max, slider(a, R.id.max_volume_limit_on_headset_connected).getMax());
        assertEquals(max, slider(a, R.id.max_volume_limit_on_headset_connected).getProgress());
        assertEquals(4, slider(a, R.id.seekbar_samplerate_conv_alg).getMax());
        c.pause().stop().destroy();

        CJMusicPrefDb pref = Host.app().getPrefDb();
        for (int i = 0; i < KEYS.length; i++)
            pref.putInt(KEYS[i], DEFAULTS[i] ? 0 : 7);           // any non-zero int reads as on
        // Integer division, so a maximum of 15 gives 7.
        pref.putInt("max_vol_on_headset", max / 2);
        pref.putInt("sample_rate_conv_algorithm", 4);
        a = open().get();
        for (int i = 0; i < SWITCHES.length; i++)
            assertEquals(KEYS[i], !DEFAULTS[i], checked(a, SWITCHES[i]));
        assertEquals(max / 2, slider(a, R.id.max_volume_limit_on_headset_connected).getProgress());
        assertEquals(4, slider(a, R.id.seekbar_samplerate_conv_alg).getProgress());
    }

    @Test
    public void largeIconsResizeTheMainScreensButtons() {
        // Permissions are granted before MainActivity is built, so the main screen opens without
        // the grant page.
        Host.grantPermissions();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle(100);
        View play = main.get().findViewById(R.id.play_button), prev = main.get().findViewById(R.id.prev_button);
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, main.get().getResources().getDisplayMetrics());
        // With use_large_icon at its default (on), the play button is 37.5 dp high, truncated to
        // whole pixels; at 1 px per dp that is 37.
        assertEquals((int) (37.5f * dp), play.getHeight());

        // The settings item starts SettingMainActivity. Main is paused as Android would pause it,
        // and the started screen is then followed.
        Shadows.shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        main.pause();
        ActivityController<SettingMainActivity> c = Host.follow(main.get(), SettingMainActivity.class);
        // The switch starts on, so this click turns large icons off.
        c.get().findViewById(R.id.switch_setting_use_large_icon).performClick();
        Host.idle(100);
        c.get().onBackPressed();
        c.pause().stop().destroy();
        main.resume();
        Host.idle(100);
        // Back on the main screen, the buttons have shrunk to 25 dp in both height and width.
        assertEquals((int) (25 * dp), play.getHeight());
        assertEquals((int) (25 * dp), prev.getWidth());
    }

    @Test
    public void colourScreenPreviewsTheCustomMatrixAndGivesItBackAfterAnotherPreset() throws Exception {
        // A 4 by 5 colour matrix that halves red and adds 0.25 as red's offset; index 4 is the red
        // row's offset.
        float[] custom = {0.5f, 0, 0, 0, 0.25f, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
        Intent in = new Intent().putExtra("preset", "Custom").putExtra("matrix", custom.clone());
        SettingColorMatrixActivity screen = Robolectric.buildActivity(SettingColorMatrixActivity.class, in).setup().get();
        Host.idle(50);
        ColorMatrix shown = new ColorMatrix(custom);
        shown.getArray()[4] = 0.25f * 255;                          // the offset in 0..255
        // The preview must show the custom matrix with its offset scaled, so 0.25 becomes 63.75.
        WallpaperTest.assertPreview(screen, shown);
        Spinner spinner = (Spinner) screen.findViewById(R.id.spiner_preset);
        spinner.setSelection(1);
        Host.idle(50);
        // After switching to index 1 and then to index 7, the preview shows the custom matrix
        // again.
        spinner.setSelection(7);
        Host.idle(50);
        WallpaperTest.assertPreview(screen, shown);
        screen.onBackPressed();
        // Back returns the preset name and the unscaled matrix: index 4 is still 0.25, not 63.75.
        Intent result = Shadows.shadowOf(screen).getResultIntent();
        assertEquals("Custom", result.getStringExtra("preset"));
        assertArrayEquals(custom, result.getFloatArrayExtra("matrix"), 1e-6f);
    }
}
