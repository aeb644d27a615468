/*
 * Checks the player against the three songs that Host.songs writes, driving it through the app's
 * cmd* calls and the main screen's buttons. assertPlaying reads the current path and status from
 * the app and also from the native shared memory block, so each call confirms that both agree and
 * that the duration is SONG_MS. assertPicture decodes the cached album image files. In these
 * tests, status 1 goes with stopped, 2 with paused and 3 with playing. Only the tests that call
 * openMainScreen register the media provider, rescan and build MainActivity; the rest talk to the
 * app alone.
 */
package com.bravitra.jamssoft.jmusic;

import static com.bravitra.jamssoft.jmusic.MainScreenTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.providers.media.MediaStoreProvider;
import com.evlavan.collections.CPlayListManagerJNI;
import com.evlavan.graphics.CRefBitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The player service plays the live play list; the main screen and the app's readers follow it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PlaybackTest {
    /**
     * This is each song's length and the duration assertPlaying expects in shared memory; seeking
     * to SONG_MS - 100 leaves 100 ms before the end.
     */
    static final int SONG_MS = 3000;
    TestApp app;
    File dir;
    String[] songs;
    MainActivity main;

    /** Alpha (a red picture), Bravo (none) and Charlie (a blue picture), scanned and in the live play list. */
    @Before
    public void setUp() throws IOException {
        app = Host.app();
        Host.idle(0);
        dir = new File(app.getFilesDir(), "music");
        songs = Host.songs(dir, SONG_MS);
    }

    @After
    public void tearDown() {                                // the song's end must not reach the next test's looper
        app.cmdSetPlayStatusToStop(0);
        Host.idle(0);
    }

    void openMainScreen() {
        // The media provider is rooted at the songs' folder, so the rescan indexes them before the
        // activity is built.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(dir));
        app.rescanMedia(new Handler(Looper.getMainLooper()));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(100);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        Host.idle(100);
    }

    /** What the main screen shows: the play button, the header, the album icon and the list's marks. */
    String screen() throws Exception {
        ImageButton play = (ImageButton) main.findViewById(R.id.play_button);
        CMyMainMusicTextView header = main.musicTextView;
        // The icon's size tells which picture shows: 50x50 before any song, 128x85 for a song's
        // picture, and 64x64 for the default when a song has none.
        Bitmap album = ((CRefBitmap) field(main.iconView, "nextBitmap")).bitmap;
        // "pause" means the button shows icon_pause, which is the state while a song plays.
        StringBuilder s = new StringBuilder(Shadows.shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.icon_pause
                ? "pause" : "play").append(", ").append(header.songTitle).append(" | ").append(header.songArtist)
                .append(" | ").append(header.songAlbum).append(", ").append(album.getWidth()).append('x').append(album.getHeight())
                .append(',');
        ListView list = (ListView) main.findViewById(R.id.list_music);
        for (int i = 0; i < list.getChildCount(); i++)
            s.append(' ').append(field(list.getChildAt(i).findViewById(R.id.music_texts), "drawMode"));
        return s.toString();
    }

    @Test
    public void mainScreenFollowsPlayPauseSeekNextAndPrev() throws Exception {
        openMainScreen();
        assertEquals("play, JMusic Player | 2.0 | Sample Studio, 50x50, SIMPLE_TEXT SIMPLE_TEXT SIMPLE_TEXT", screen());
        click(R.id.play_button);                            // nothing plays: the play list starts
        assertEquals("pause, Alpha | Artist Alpha | Album Alpha, 128x85, PLAYING_TEXT SIMPLE_TEXT SIMPLE_TEXT", screen());
        assertPlaying(0, 3);
        assertPicture("icon", 128, 85, 0xffff0000);
        assertPicture("opti", 512, 341, 0xffff0000);        // the blurred background's
        // The gray image is checked only for size; a null colour skips the pixel check.
        assertPicture("gray", 128, 85, null);

        click(R.id.play_button);
        assertEquals("play, Alpha | Artist Alpha | Album Alpha, 128x85, PAUSED_TEXT SIMPLE_TEXT SIMPLE_TEXT", screen());
        // While paused the position must not move over 150 ms of real time.
        int paused = Host.position();
        Thread.sleep(150);
        assertEquals(paused, Host.position());
        app.cmdSetPlayPosition(1000);                       // as the player screen's seek bar does
        assertEquals(1000, Host.position());
        click(R.id.play_button);
        // After about 100 ms of play from 1000, the position must lie in [1100, 2000).
        Thread.sleep(100);
        assertPlaying(0, 3);
        assertTrue(Host.position() >= 1100 && Host.position() < 2000);

        // The path is saved now so that, after next, the test can check that Alpha's file was
        // deleted.
        String icon = app.getCachedAlbumImageFilePath("icon");
        click(R.id.next_button);
        assertEquals("pause, Bravo | Artist Bravo | Album Bravo, 64x64, SIMPLE_TEXT PLAYING_TEXT SIMPLE_TEXT", screen());
        assertPlaying(1, 3);
        assertPicture("icon", 64, 64, null);                // no picture: the main screen's default one
        assertFalse(new File(icon).exists());               // the previous song's files are gone
        click(R.id.prev_button);
        assertEquals("pause, Alpha | Artist Alpha | Album Alpha, 128x85, PLAYING_TEXT SIMPLE_TEXT SIMPLE_TEXT", screen());
        // A prev from the button leaves reason 1.
        assertEquals(1, app.cmdGetPlayStatusReason());
    }

    @Test
    public void tapOnASongPlaysItAndNextGoesOnFromItsPlaceInThePlayList() throws Exception {
        openMainScreen();
        Shadows.shadowOf((ListView) main.findViewById(R.id.list_music)).performItemClick(1);
        Host.idle(100);
        assertEquals("pause, Bravo | Artist Bravo | Album Bravo, 64x64, SIMPLE_TEXT PLAYING_TEXT SIMPLE_TEXT", screen());
        click(R.id.next_button);
        assertPlaying(2, 3);
    }

    @Test
    public void endOfSongRunsOnToTheNextAndStopsAfterTheLast() throws Exception {
        openMainScreen();
        // Start Bravo and jump to 100 ms before its end; 500 ms of real sleep lets it finish and
        // the player move on by itself.
        app.cmdPlayContent(songs[1], 0);
        app.cmdSetPlayPosition(SONG_MS - 100);
        Thread.sleep(500);
        Host.idle(100);
        assertEquals("pause, Charlie | Artist Charlie | Album Charlie, 128x85, SIMPLE_TEXT SIMPLE_TEXT PLAYING_TEXT", screen());
        assertPlaying(2, 3);
        // Reason 4 is what an automatic move to the next song leaves.
        assertEquals(4, app.cmdGetPlayStatusReason());
        assertPicture("icon", 128, 85, 0xff0000ff);

        // The last song running out stops the player: the status is 1, the position is back at 0,
        // and Charlie keeps a PAUSED_TEXT mark.
        app.cmdSetPlayPosition(SONG_MS - 100);
        Thread.sleep(500);
        Host.idle(100);
        assertEquals("play, Charlie | Artist Charlie | Album Charlie, 128x85, SIMPLE_TEXT SIMPLE_TEXT PAUSED_TEXT", screen());
        assertPlaying(2, 1);
        assertEquals(0, Host.position());
    }

    @Test
    public void listEndsStop() throws IOException {
        app.cmdPlayContent(songs[2], 1);
        app.cmdPlayNextByUser();                            // past the last
        assertPlaying(2, 1);
        // From the stopped Charlie, two prevs go Bravo then Alpha, and Alpha plays.
        app.cmdPlayPrevByUser();
        app.cmdPlayPrevByUser();
        assertPlaying(0, 3);
        app.cmdPlayPrevByUser();                            // before the first
        assertPlaying(0, 1);
        app.cmdPlayNextByUser();
        assertPlaying(1, 3);

        // A song played from the music list that is not in the play list: next starts the list.
        app.cmdPlayContent(Host.song(dir, "d.wav", SONG_MS, "Delta", null), 1);
        app.cmdPlayNextByUser();
        assertPlaying(0, 3);
    }

    @Test
    public void statusMachine() {
        app.cmdSetPlayStatusToPause(1);                     // nothing plays: nothing to pause
        assertEquals(1, app.cmdGetPlayStatus());
        app.cmdSetPlayStatusToPlay(3);                      // stopped: play starts the list
        assertPlaying(0, 3);
        // A pause passes its reason through, so the status is 2 with reason 3, and each toggle
        // that follows records reason 1.
        app.cmdSetPlayStatusToPause(3);
        assertEquals(2, app.cmdGetPlayStatus());
        assertEquals(3, app.cmdGetPlayStatusReason());
        app.cmdTogglePlayPause(1);
        assertEquals(3, app.cmdGetPlayStatus());
        app.cmdTogglePlayPause(1);
        assertEquals(2, app.cmdGetPlayStatus());
        assertEquals(1, app.cmdGetPlayStatusReason());

        app.cmdSetPlayStatusToStop(0);
        // The empty-list toast checked below expects this call, with true, to leave the live list
        // empty.
        CPlayListManagerJNI.AppendItem2PlayList(app.getFilesDir() + "/playlistlive.db", new String[0], true);
        app.cmdPlayButtonClicked();
        // The toast is shown through the main looper, so it only exists after the idle.
        Host.idle(0);
        assertEquals(1, app.cmdGetPlayStatus());
        assertEquals(app.getString(R.string.myerror_playlist_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFolderImageComesFirstUnlessTheSettingTurnsItOff() throws Exception {
        File folder = new File(dir, "echo");
        folder.mkdirs();
        // A green 300x200 cover.png beside the song, which itself carries a red picture.
        Files.write(new File(folder, "cover.png").toPath(), Host.png(300, 200, 0xff00ff00));
        String echo = Host.song(folder, "e.wav", SONG_MS, "Echo", 0xffff0000);
        app.cmdPlayContent(echo, 1);
        // By default the folder's green image wins, scaled to 128x85.
        assertPicture("icon", 128, 85, 0xff00ff00);
        SettingMainActivity settings = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
        // The click flips the read-external-image-first switch off, so the next play falls back to
        // the song's red picture.
        settings.findViewById(R.id.switch_setting_read_ext_image_first).performClick();
        app.cmdPlayContent(echo, 1);                        // the setting sends the player no message
        assertPicture("icon", 128, 85, 0xffff0000);
    }

    void assertPlaying(int song, int status) {
        assertEquals(songs[song], app.cmdGetCurrentContentPath());
        assertEquals(status, app.cmdGetPlayStatus());
        // The native context's shared memory block; its status and duration must match what the
        // app reports.
        long shm = CMyApplicationContextJNI.nGetSharedMemPtr(app.mNativePtr);
        assertEquals(status, CMySharedMemContextPtrJNI.GetPlayStatus(shm));
        assertEquals(SONG_MS, CMySharedMemContextPtrJNI.nGetDuration(shm));
    }

    void assertPicture(String type, int w, int h, Integer color) {
        // A missing cache file decodes to null, and the size check then throws.
        Bitmap b = BitmapFactory.decodeFile(app.getCachedAlbumImageFilePath(type));
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
        if (color != null)
            assertEquals(Integer.toHexString(color & 0xf0f0f0), Integer.toHexString(b.getPixel(w / 2, h / 2) & 0xf0f0f0));
    }
}
