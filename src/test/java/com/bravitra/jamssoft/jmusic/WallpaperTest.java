/*
 * Exercises the app's live wallpaper under Robolectric, with TestApp as the application. One test
 * checks that the main menu's wallpaper item starts the change-live-wallpaper request naming
 * CMyWallPaperService. Another drives a wallpaper engine through its callbacks and draws three
 * frames with the engine's renderer field, read by reflection. The last finds the settings
 * activity named in the wallpaper's metadata, picks two presets and checks the preview filter, the
 * matrix text and the result returned on back, using assertPreview to compare colour matrices.
 */
package com.bravitra.jamssoft.jmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class WallpaperTest {

    @Test
    public void menuItemAsksToSetThisAppsLiveWallpaper() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_wallpaper_settings);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, sent.getAction());
        assertEquals(new ComponentName(main, CMyWallPaperService.class),
                sent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void engineSetsUpItsRendererAndTakesCallbacks() throws Exception {
        CMyWallPaperService service = Robolectric.buildService(CMyWallPaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // The callbacks run in the order the wallpaper framework sends them: create, surface
        // created, surface sized to 480x800, visible, then offsets.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        // An x step of 0.25 gives five pages, so an offset of 0.5 is the middle one, and -240
        // pixels is half the 480 width.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -240, 0);
        // Reads the engine's field by the name renderer. Renaming that field makes this test fail
        // with NoSuchFieldException.
        java.lang.reflect.Field renderer = engine.getClass().getDeclaredField("renderer");
        renderer.setAccessible(true);
        Host.drawFrames((GLSurfaceView.Renderer) renderer.get(engine), 3);
        // Teardown runs in the reverse order of setup.
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
    }

    /** Opens the colour screen as the wallpaper picker does: the settings activity its wallpaper xml names. */
    @Test
    public void colourScreenAppliesTwoPresetsAndReturnsTheLastOnBack() throws Exception {
        TestApp app = Host.app();
        Intent wallpapers = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        // GET_META_DATA is needed so WallpaperInfo can read the wallpaper xml. get(0) needs at
        // least one wallpaper service declared in this package.
        WallpaperInfo info = new WallpaperInfo(app, app.getPackageManager()
                .queryIntentServices(wallpapers, PackageManager.GET_META_DATA).get(0));
        Intent settings = new Intent().setComponent(
                new ComponentName(info.getPackageName(), info.getSettingsActivity()));
        SettingColorMatrixActivity screen =
                Robolectric.buildActivity(SettingColorMatrixActivity.class, settings).setup().get();
        Spinner spinner = (Spinner) screen.findViewById(R.id.spiner_preset);
        TextView text = (TextView) screen.findViewById(R.id.matrix);

        ColorMatrix gray = new ColorMatrix();
        // Saturation 0 gives the luminance weights 0.213, 0.715 and 0.072 that the text check
        // below expects.
        gray.setSaturation(0);
        spinner.setSelection(1);
        Host.idle(50);
        assertPreview(screen, gray);
        // Each coefficient is shown with three decimals in a six-wide field, with a space where
        // the sign would go.
        assertTrue(text.getText().toString().startsWith("R' =  0.213R +  0.715G +  0.072B +  0.000A +  0.000\n"));

        spinner.setSelection(4);
        Host.idle(50);
        assertPreview(screen, SettingColorMatrixActivity.buildColorMatrix("Invert"));
        assertTrue(text.getText().toString().startsWith("R' = -1.000R +  0.000G +  0.000B +  0.000A +  1.000\n"));

        screen.onBackPressed();
        // Back returns the last applied preset, Invert and not gray.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Invert", result.getStringExtra("preset"));
        // The Invert matrix has four rows of five: R, G and B each get -1 on their own channel
        // plus an offset of 1, and A passes through unchanged.
        assertArrayEquals(new float[] {-1, 0, 0, 0, 1, 0, -1, 0, 0, 1, 0, 0, -1, 0, 1, 0, 0, 0, 1, 0},
                result.getFloatArrayExtra("matrix"), 1e-6f);
    }

    static void assertPreview(SettingColorMatrixActivity screen, ColorMatrix expected) {
        ColorMatrix shown = new ColorMatrix();
        ImageView preview = (ImageView) screen.findViewById(R.id.preview);
        ((ColorMatrixColorFilter) preview.getColorFilter()).getColorMatrix(shown);
        assertArrayEquals(expected.getArray(), shown.getArray(), 1e-6f);
    }
}
