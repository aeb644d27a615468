package com.bravitra.jamssoft.jmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.android.providers.media.MediaStoreProvider;
import com.evlavan.android.CWebViewActivity;
import com.evlavan.collections.CHashMapStringString;
import com.evlavan.graphics.CRefBitmap;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The main screen: the music library by song, artist and album, search, selection and the live play list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    String alpha;                               // a song's path
    MainActivity main;
    ListView list;

    /** A library of two artists and two albums: a song with a folder image, one with an embedded picture, two without. */
    @Before
    public void library() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File a = tmp.newFolder("a"), b = tmp.newFolder("b");
        Files.write(new File(a, "cover.png").toPath(), Host.png(8, 8, 0xffff0000));
        alpha = Host.wav(new File(a, "1.wav"), 100, "Alpha", "Ann", "First", null);
        Host.wav(new File(b, "2.wav"), 100, "Beta", "Bob", "Second", Host.png(300, 300, 0xff00ff00));
        Host.wav(new File(b, "3.wav"), 100, "Gamma 100%", "Bob", "First", null);
        Host.wav(new File(b, "4.wav"), 100, null, null, null, null);
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(tmp.getRoot()));
        Host.grantPermissions();
        SplashScreenActivity splash = Host.launch();                // scans the songs into the music library
        Host.runSplash(splash);
        main = Host.follow(splash, MainActivity.class).get();
        list = (ListView) main.findViewById(R.id.list_music);
        Host.idle(100);
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(o);
                }
    }

    /** The list's rows as "title|artist|album". */
    String rows() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CHashMapStringString m = (CHashMapStringString) list.getAdapter().getItem(i);
            s.append(m.get("songname")).append('|').append(m.get("artist")).append('|').append(m.get("album")).append(';');
        }
        return s.toString();
    }

    int pictureColor(int row) throws Exception {
        CRefBitmap b = (CRefBitmap) field(list.getChildAt(row).findViewById(R.id.music_icon), "musicBitmap");
        return b == null ? 0 : b.bitmap.getPixel(0, 0);
    }

    String playList() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(Host.app().getFilesDir(), "playlistlive.db").getPath(), null, 0);
        StringBuilder s = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT file_path FROM playlist ORDER BY id", null)) {
            while (c.moveToNext())
                s.append(new File(c.getString(0)).getName()).append(' ');
        }
        db.close();
        return s.toString();
    }

    void click(int id) {
        main.findViewById(id).performClick();
        Host.idle(100);
    }

    void nav(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        Host.idle(100);
    }

    void search(String text) {
        main.searchView.setQuery(text, false);
        Host.idle(100);
    }

    Intent menu(int id) {
        Shadows.shadowOf(main).clickMenuItem(id);
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void songList() throws Exception {
        assertEquals("4.wav|null|null;Alpha|Ann|First;Beta|Bob|Second;Gamma 100%|Bob|First;", rows());
        assertEquals(0xffff0000, pictureColor(1));
        assertEquals(0xff00ff00, pictureColor(2));
        assertEquals(0, pictureColor(3));
        assertNotNull(field(list.getChildAt(3).findViewById(R.id.music_icon), "defaultBitmap"));
        Shadows.shadowOf(list).performItemClick(1);
        Host.idle(100);
        assertEquals(alpha, Host.app().cmdGetCurrentContentPath());
        assertEquals(CMyMusicTextBase.DRAW_MODE.PLAYING_TEXT, field(list.getChildAt(1).findViewById(R.id.music_texts), "drawMode"));
        assertEquals(CMyMusicTextBase.DRAW_MODE.SIMPLE_TEXT, field(list.getChildAt(2).findViewById(R.id.music_texts), "drawMode"));
        Shadows.shadowOf(list).performItemClick(2);                // Beta's picture makes a 128 px icon file
        Host.idle(100);
        assertEquals(64, ((CRefBitmap) field(main.iconView, "nextBitmap")).bitmap.getWidth());     // read near its 50 dp
    }

    @Test
    public void artistAndAlbumGroupsOpenAndBackReturns() throws Exception {
        nav(R.id.nav_album);
        assertEquals("|null|;First|Ann|First;Second|Bob|Second;", rows());
        nav(R.id.nav_artist);
        assertEquals("||null;Ann|Ann|First;Bob|Bob|Second;", rows());
        Shadows.shadowOf(list).performItemClick(2);
        Host.idle(100);
        assertEquals("Beta|Bob|Second;Gamma 100%|Bob|First;", rows());
        main.onBackPressed();
        assertEquals("||null;Ann|Ann|First;Bob|Bob|Second;", rows());
        Shadows.shadowOf(list).performItemClick(0);                // songs without an artist form a group too
        Host.idle(100);
        assertEquals("4.wav|null|null;", rows());
        main.onBackPressed();
        assertFalse(main.isFinishing());
        InterstitialAd ad = (InterstitialAd) field(main, "interstitialAd");
        assertTrue(ad.isLoaded());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(ad.isLoaded());                                      // shown
    }

    @Test
    public void searchNarrowsTheList() {
        search("bo");
        assertEquals("Beta|Bob|Second;Gamma 100%|Bob|First;", rows());
        search("%");                                                // taken literally
        assertEquals("Gamma 100%|Bob|First;", rows());
        search("zzz");
        assertEquals(0, list.getAdapter().getCount());
        search("");
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void selectionAppendsTheSelectedSongs() {
        View selectPane = main.findViewById(R.id.select_mode_buttons_pane), allPane = main.findViewById(R.id.allitem_mode_buttons_pane);
        click(R.id.button_enable_select_mode);
        assertEquals(View.VISIBLE, selectPane.getVisibility());
        assertEquals(View.INVISIBLE, allPane.getVisibility());
        click(R.id.button_append_selected);                        // nothing selected
        assertEquals("item added 0", ShadowToast.getTextOfLatestToast());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        Shadows.shadowOf(list).performItemClick(2);
        click(R.id.button_append_selected);
        assertEquals("item added 2", ShadowToast.getTextOfLatestToast());
        assertEquals("1.wav 2.wav ", playList());
        click(R.id.button_select_all);
        assertEquals(4, ((CMyMusicDbAdapter) list.getAdapter()).selectedPositions.size());
        click(R.id.button_unselect_all);
        assertEquals(0, ((CMyMusicDbAdapter) list.getAdapter()).selectedPositions.size());
        click(R.id.button_end_select_mode);
        assertEquals(View.INVISIBLE, selectPane.getVisibility());
        assertEquals(View.VISIBLE, allPane.getVisibility());
    }

    @Test
    public void playAllReplacesThePlayListAndAppendAllAdds() {
        click(R.id.button_append_all);
        assertEquals("4 item(s) added", ShadowToast.getTextOfLatestToast());
        click(R.id.button_play_all);
        assertEquals("4.wav 1.wav 2.wav 3.wav ", playList());
        assertTrue(playList().contains(new File(Host.app().cmdGetCurrentContentPath()).getName()));
        click(R.id.button_append_all);
        assertEquals("4.wav 1.wav 2.wav 3.wav 4.wav 1.wav 2.wav 3.wav ", playList());
    }

    @Test
    public void drawerAndMenuOpenTheirScreens() {
        nav(R.id.nav_play_list);
        assertEquals(PlayListActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        nav(R.id.nav_equalizer);
        assertEquals(EqualizerActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SettingMainActivity.class.getName(), menu(R.id.action_settings).getComponent().getClassName());
        assertEquals(CMyWallPaperService.class.getName(), ((ComponentName) menu(R.id.action_wallpaper_settings)
                .getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT")).getClassName());
        Intent about = menu(R.id.action_about);
        assertEquals(CWebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("file:///android_asset/html/about.html", about.getStringExtra("method_param_1"));
        click(R.id.fab);
        assertTrue(Host.screen(main).contains("Replace with your own action"));
    }

    /** The user leaves the screen alone past the banner's delay (its clock is the wall clock), until the next check. */
    void leaveAlone() throws Exception {
        Field last = CMyMainBannerView.class.getDeclaredField("lastUpdateTime");
        last.setAccessible(true);
        last.setLong(main.bannerView, System.currentTimeMillis() - 30001);
        main.bannerView.bannerHandler.handleMessage(Message.obtain());
        Host.idle(2500);
    }

    @Test
    public void bannerShowsWhenIdleAndFadesOnTouchBackAndRotation() throws Exception {
        AdView ad = main.bannerView.adView;
        main.bannerView.bannerHandler.handleMessage(Message.obtain());
        assertFalse(ad.isShown());                                  // not before the idle time
        leaveAlone();
        assertTrue(ad.isShown());
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.idle(1000);
        assertFalse(ad.isShown());
        leaveAlone();
        main.onBackPressed();
        Host.idle(1000);
        assertFalse(ad.isShown());
        assertFalse(main.isFinishing());
        leaveAlone();
        main.onConfigurationChanged(new Configuration(main.getResources().getConfiguration()));
        Host.idle(1000);
        assertFalse(ad.isShown());
    }
}
