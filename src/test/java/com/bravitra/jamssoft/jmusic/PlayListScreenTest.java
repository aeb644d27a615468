/*
 * Drives the play list screen under Robolectric against a four-entry live play list built in
 * setUp, then checks what the rows show and what reaches the player and the database. Tests read
 * the screen through rows(), texts() and picture(), which reach into the row views by position and
 * by reflection. They read the stored list back through playList(), which queries the same
 * playlistlive.db file that setUp appends to. Gestures go through click(), longPress() and
 * swipe(); click() and swipe() idle afterwards, while longPress() does not. tearDown stops
 * playback so a playing song does not run on into the next test.
 */
package com.bravitra.jamssoft.jmusic;

import static com.bravitra.jamssoft.jmusic.MainScreenTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.android.providers.media.MediaStoreProvider;
import com.evlavan.collections.CPlayListManagerJNI;
import com.evlavan.graphics.CRefBitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The play list screen: the live play list with its tags and pictures, the playing mark, play, remove, clear and swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PlayListScreenTest {
    /**
     * A fresh folder for each test, deleted afterwards; it holds the Music folder and, outside it,
     * Charlie's file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    TestApp app;
    String[] songs;
    PlayListActivity activity;
    /**
     * The helpers below index this view's children by row, so they only see rows that are laid
     * out; rows() counts only those children.
     */
    CPlayListListView list;

    /** A play list of Alpha, Bravo, Charlie and Alpha again: Alpha and Bravo scanned into the music DB, Charlie outside it; Alpha and Charlie with a picture. */
    @Before
    public void setUp() throws Exception {
        // Any AsyncTask executed from here on runs inline on the calling thread, so work handed to
        // one is done before the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = Host.app();
        Host.idle(0);
        File music = tmp.newFolder("Music");
        // songs[0] is Alpha with a red picture, songs[1] is Bravo with none, and songs[2] is
        // Charlie with a blue picture in the temp root, outside the folder scanned below.
        songs = new String[]{Host.song(music, "a.wav", 3000, "Alpha", 0xffff0000), Host.song(music, "b.wav", 3000, "Bravo", null),
                Host.song(tmp.getRoot(), "c.wav", 3000, "Charlie", 0xff0000ff)};
        // The media provider covers only the Music folder, so only a.wav and b.wav get library
        // rows; Charlie's tags must come from the file itself.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(music));
        app.rescanMedia(new Handler(Looper.getMainLooper()));
        Host.song(music, "b.wav", 3000, "Bravo retagged", null);     // after the scan: the list keeps the library's tags
        // Alpha appears twice, at positions 0 and 3, so tests can tell removal by position from
        // removal by path.
        CPlayListManagerJNI.AppendItem2PlayList(app.getFilesDir() + "/playlistlive.db", new String[]{songs[0], songs[1], songs[2], songs[0]}, true);
        // setup() takes the activity through create, start and resume, so the list exists before
        // the idle lets it fill.
        activity = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        Host.idle(100);
        list = (CPlayListListView) activity.findViewById(R.id.playlist);
    }

    @After
    public void tearDown() {
        app.cmdSetPlayStatusToStop(0);
        Host.idle(0);
    }

    CMyMusicTextView texts(int row) {
        return (CMyMusicTextView) list.getChildAt(row).findViewById(R.id.music_texts);
    }

    /** The rows' titles, the playing one marked with its draw mode. */
    String rows() throws Exception {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // drawMode is read by reflection through MainScreenTest.field, since the test has no
            // accessor for it.
            Object mode = field(texts(i), "drawMode");
            s.append(texts(i).songTitle).append(mode == CMyMusicTextBase.DRAW_MODE.SIMPLE_TEXT ? "" : " " + mode).append("; ");
        }
        return s.toString();
    }

    /**
     * This is null for a song without a picture; the view then keeps its defaultBitmap, as the
     * first test checks.
     */
    CRefBitmap picture(int row) throws Exception {
        return (CRefBitmap) field(list.getChildAt(row).findViewById(R.id.fake_fft), "musicBitmap");
    }

    /** The live play list's files, as the player reads them. */
    String playList() {
        // Flags 0 opens the file read-write, reading it directly rather than through the activity.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getFilesDir(), "playlistlive.db").getPath(), null, 0);
        StringBuilder s = new StringBuilder();
        // Ordering by id gives the list's stored order; the try block closes the cursor before the
        // database is closed.
        try (Cursor c = db.rawQuery("SELECT file_path FROM playlist ORDER BY id", null)) {
            while (c.moveToNext())
                s.append(s.length() == 0 ? "" : " ").append(c.getString(0));
        }
        db.close();
        return s.toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle(100);
    }

    void longPress(int row) {
        // Calls the listener directly, skipping touch timing; the caller idles if it needs to.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
    }

    /** A finger drags row sideways by dx in 100 ms and lifts. */
    void swipe(int row, float dx) {
        View v = list.getChildAt(row);
        // A quarter of the width in and halfway down the row, so the finger starts inside the row
        // whatever dx is.
        float x = v.getWidth() / 4f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // There are four moves 25 ms apart, each a quarter of dx further; with a 480 px row and dx
        // = 60, x goes from 120 to 135, 150, 165 and 180.
        for (int i = 1; i <= 4; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 25 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        Host.idle(100);
    }

    @Test
    public void listsThePlayListAndTapPlaysMarkingThePlayingSong() throws Exception {
        assertEquals("Alpha; Bravo; Charlie; Alpha; ", rows());
        assertEquals("Artist Bravo, Album Bravo", texts(1).songArtist + ", " + texts(1).songAlbum);         // from the music DB
        assertEquals("Artist Charlie, Album Charlie", texts(2).songArtist + ", " + texts(2).songAlbum);     // read from the file
        assertEquals(0xffff0000, picture(0).bitmap.getPixel(0, 0));
        assertNull(picture(1));
        assertNotNull(field(list.getChildAt(1).findViewById(R.id.fake_fft), "defaultBitmap"));
        assertEquals(0xff0000ff, picture(2).bitmap.getPixel(0, 0));

        // A tap on row 1 plays Bravo; status 3 is the value these tests see while a song plays.
        Shadows.shadowOf(list).performItemClick(1);
        Host.idle(100);
        assertEquals(songs[1], app.cmdGetCurrentContentPath());
        assertEquals(3, app.cmdGetPlayStatus());
        assertEquals("Alpha; Bravo PLAYING_TEXT; Charlie; Alpha; ", rows());
        // Pausing switches the playing row's mark to PAUSED_TEXT without moving it.
        app.cmdSetPlayStatusToPause(1);
        Host.idle(100);
        assertEquals("Alpha; Bravo PAUSED_TEXT; Charlie; Alpha; ", rows());
        texts(1).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));   // the pulse's first frame: its peak
        assertEquals(255, ((Paint) field(texts(1), "pausedPaint")).getAlpha());
        // Next goes from Bravo to Charlie, and the mark follows to row 2.
        app.cmdPlayNextByUser();
        Host.idle(100);
        assertEquals("Alpha; Bravo; Charlie PLAYING_TEXT; Alpha; ", rows());
    }

    @Test
    public void longPressChecksAndRemoveTakesTheCheckedSongsOut() throws Exception {
        View remove = activity.findViewById(R.id.remove_button);
        assertFalse(remove.isEnabled());
        longPress(1);                                               // checks, in selection mode
        assertTrue(remove.isEnabled());
        Shadows.shadowOf(list).performItemClick(1);                 // a tap unchecks it there
        click(R.id.remove_button);                                  // nothing checked: nothing removed, back to normal
        assertEquals(4, list.getCount());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(remove.isEnabled());
        assertEquals("", app.cmdGetCurrentContentPath());           // a tap there plays nothing

        // A long press on row 0 checks the first Alpha; a tap on row 2 then adds Charlie to the
        // checked rows.
        longPress(0);
        Shadows.shadowOf(list).performItemClick(2);
        click(R.id.remove_button);
        assertEquals("2 items deleted", ShadowToast.getTextOfLatestToast());
        // Only the checked positions go, so the Alpha at row 3 survives even though it shares row
        // 0's path.
        assertEquals("Bravo; Alpha; ", rows());                    // the other Alpha stays
        // The database file reflects the removal, not just the adapter.
        assertEquals(songs[1] + " " + songs[0], playList());
        assertFalse(remove.isEnabled());
    }

    @Test
    public void clearAllAsksThenEmptiesTheList() throws Exception {
        click(R.id.clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        assertEquals(4, list.getCount());
        click(R.id.clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertEquals(0, list.getCount());
        assertEquals("", playList());
        click(R.id.clear);                                          // an empty list stays empty
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertEquals(0, list.getCount());
    }

    @Test
    public void swipeRemovesThatSong() throws Exception {
        swipe(1, list.getWidth() / 8f);                             // a short slow drag snaps back
        assertEquals(4, list.getCount());
        // After the short drag the row is back at rest, with no offset left over.
        assertEquals(0f, list.getChildAt(1).getTranslationX(), 0);
        // A drag of 0.6 of the width takes Bravo, row 1, out of both the screen and the database.
        swipe(1, list.getWidth() * 0.6f);
        assertEquals("Alpha; Charlie; Alpha; ", rows());
        assertEquals(songs[0] + " " + songs[2] + " " + songs[0], playList());
        assertEquals("", app.cmdGetCurrentContentPath());           // no tap either time
    }
}
