/*
 * Builds a small music folder in a temporary directory and serves it through a MediaStoreProvider
 * registered under the "media" authority. It then drives the splash screen's scan and checks what
 * the main screen's song list holds. setUp runs before every test and writes three WAV files with
 * different tag sets, a cover PNG and a non-audio .mp3, so each test starts from the same folder.
 * Each test launches the splash through Host, runs it to its end and follows it to MainActivity,
 * then reads the list through rows, keyed by full file path. The last test checks CMusicInfo
 * directly against the same files.
 */
package com.bravitra.jamssoft.jmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;

import com.android.providers.media.MediaStoreProvider;
import com.evlavan.sound.CMusicInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The media scan: the splash reads the songs that MediaStore lists into the music library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ScanTest {
    /**
     * A fresh folder for each test, removed afterwards, so files written by one test never reach
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * music is the root the provider lists; album is a subfolder so that cover.png can sit beside
     * pic.wav.
     */
    File music, album;
    /**
     * The same bytes are embedded in pic.wav and written as cover.png, so the embedded picture can
     * be compared byte for byte.
     */
    byte[] picture;

    @Before
    public void setUp() throws IOException {
        music = tmp.newFolder("Music");
        album = new File(music, "Album");
        album.mkdir();
        // A 3 by 2 image, which is why the list reports "3x2" for pic.wav.
        picture = Host.png(3, 2, 0);
        // one.wav carries title, artist and album but no picture.
        Host.wav(new File(music, "one.wav"), 300, "Song One", "Artist A", "Album X", null);
        // pic.wav has a title and an embedded picture but no artist or album.
        Host.wav(new File(album, "pic.wav"), 300, "Pic Song", null, null, picture);
        Files.write(new File(album, "cover.png").toPath(), picture);
        // plain.wav has no tags at all, so its list entry must fall back to the file name.
        Host.wav(new File(music, "plain.wav"), 300, null, null, null, null);
        // Not audio: the first test expects three rows, so this file must be left out of the list.
        Files.write(new File(music, "broken.mp3").toPath(), "not audio at all".getBytes(StandardCharsets.US_ASCII));
        // Registered before any launch so the splash's MediaStore queries reach this folder.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(music));
        // Granted up front; without it the splash goes to the grant page instead of scanning, as
        // StartTest shows.
        Host.grantPermissions();
    }

    @Test
    public void firstLaunchScansEachSongIntoTheList() {
        SplashScreenActivity splash = Host.launch();
        // runSplash returns each text the splash showed, in order.
        List<String> shown = Host.runSplash(splash);
        // At least one progress text such as "12.5%" (digits, a point, one digit, a percent sign)
        // must appear before the final "scanned".
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("\\d+\\.\\d%")));
        assertEquals("scanned", last(shown));
        Map<String, Map<String, String>> rows = rows(Host.follow(splash, MainActivity.class).get());

        // Three rows for four files: broken.mp3 is dropped.
        assertEquals(rows.keySet().toString(), 3, rows.size());
        Map<String, String> one = rows.get(new File(music, "one.wav").getPath());
        assertEquals("Song One", one.get("songname"));
        assertEquals("Artist A", one.get("artist"));
        assertEquals("Album X", one.get("album"));
        // The stored hash must equal the hash of the file name and be non-negative.
        assertEquals(CJMusicCommon.GetHashFromFileNamePart(one.get("filename")), Integer.parseInt(one.get("filehash")));
        assertTrue(Integer.parseInt(one.get("filehash")) >= 0);
        Map<String, String> pic = rows.get(new File(album, "pic.wav").getPath());
        assertEquals("Pic Song", pic.get("songname"));
        // The embedded picture's size, width by height.
        assertEquals("3x2", pic.get("embed_img_dem"));
        // The PNG beside the song is recorded as its external image.
        assertEquals(new File(album, "cover.png").getPath(), pic.get("extern_img_filepath"));
        Map<String, String> plain = rows.get(new File(music, "plain.wav").getPath());
        assertEquals("plain.wav", plain.get("songname"));
        assertNull(plain.get("artist"));
        assertNull(plain.get("embed_img_dem"));
        assertNull(plain.get("extern_img_filepath"));
        // A finished first scan sets the count to 1.
        assertEquals(1, Host.app().getPrefDb().getInt("media_scanned_count", 0));
    }

    @Test
    public void nextLaunchRescansOnlyAfterTheMediaScannerFinished() throws IOException {
        Host.runSplash(Host.launch());
        Host.wav(new File(music, "two.wav"), 300, "Song Two", null, null, null);
        // Deleting one.wav and adding two.wav shows whether the next launch rescans.
        new File(music, "one.wav").delete();

        SplashScreenActivity second = Host.launch();
        // Hidden text means the second launch, with permissions held, goes straight on.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.test_text).getVisibility());
        Host.runSplash(second);
        // No rescan yet: two.wav is still missing from the list.
        assertFalse(rows(Host.follow(second, MainActivity.class).get()).containsKey(new File(music, "two.wav").getPath()));

        // As Android delivers it to the manifest's receiver (Robolectric's filters drop the file scheme).
        new CMyBroadcastReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(music)));
        // After the scanner-finished broadcast, this launch scans again, adding two.wav and
        // dropping one.wav.
        SplashScreenActivity third = Host.launch();
        assertEquals("scanned", last(Host.runSplash(third)));
        Map<String, Map<String, String>> rows = rows(Host.follow(third, MainActivity.class).get());
        assertEquals("Song Two", rows.get(new File(music, "two.wav").getPath()).get("songname"));
        assertFalse(rows.containsKey(new File(music, "one.wav").getPath()));
        // The broadcast raises this count (see SystemEventsTest), and the rescan sets it back to
        // 0.
        assertEquals(0, Host.app().getPrefDb().getInt("request_media_scan_count", -1));
    }

    @Test
    public void navRescanPicksUpANewSong() throws IOException {
        SplashScreenActivity splash = Host.launch();
        Host.runSplash(splash);
        MainActivity main = Host.follow(splash, MainActivity.class).get();
        Host.wav(new File(music, "two.wav"), 300, "Song Two", null, null, null);

        // The navigation drawer's rescan item opens a splash on top of the existing main screen.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_rescan));
        SplashScreenActivity scan = Host.follow(main, SplashScreenActivity.class).get();
        assertEquals("scanned", last(Host.runSplash(scan)));
        // A rescan from the drawer starts no second MainActivity; the open one's list is updated
        // in place.
        assertNull(Host.follow(scan, MainActivity.class));
        assertEquals("Song Two", rows(main).get(new File(music, "two.wav").getPath()).get("songname"));
    }

    @Test
    public void musicInfoReadsTagsAndThePicture() {
        CMusicInfo info = new CMusicInfo();
        // Initilaize takes a path and update reads it; update returns true for readable audio.
        info.Initilaize(new File(album, "pic.wav").getPath());
        assertTrue(info.update());
        assertEquals("Pic Song", info.getTitle());
        // A missing artist reads as an empty string, whereas the list rows hold null.
        assertEquals("", info.getArtist());
        assertTrue(info.hasEmbedImage());
        assertArrayEquals(picture, info.getEmbedImageContent());
        // The same object is reused on a non-audio file, and update returns false.
        info.Initilaize(new File(music, "broken.mp3").getPath());
        assertFalse(info.update());
        info.Destroy();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    /** The main screen's list rows, by file name. */
    private static Map<String, Map<String, String>> rows(MainActivity main) {
        // Each adapter item is a map from column name to string value.
        ListView list = (ListView) main.findViewById(R.id.list_music);
        Map<String, Map<String, String>> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked") Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(i);
            // "filename" holds the full path and must be present. Two rows with the same path
            // would collapse into one, and the size check in the first test would catch that.
            assertNotNull(row.get("filename"));
            rows.put(row.get("filename"), row);
        }
        return rows;
    }
}
