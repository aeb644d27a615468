package com.bravitra.jamssoft.jmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The media scan: the splash reads the songs that MediaStore lists into the music library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ScanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File music, album;
    byte[] picture;

    @Before
    public void setUp() throws IOException {
        music = tmp.newFolder("Music");
        album = new File(music, "Album");
        album.mkdir();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        picture = png.toByteArray();
        wav(new File(music, "one.wav"), text("TIT2", "Song One"), text("TPE1", "Artist A"), text("TALB", "Album X"));
        wav(new File(album, "pic.wav"), text("TIT2", "Pic Song"), frame("APIC", cat("\0image/png\0\3\0".getBytes(StandardCharsets.ISO_8859_1), picture)));
        Files.write(new File(album, "cover.png").toPath(), picture);
        wav(new File(music, "plain.wav"));
        Files.write(new File(music, "broken.mp3").toPath(), "not audio at all".getBytes(StandardCharsets.US_ASCII));
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(music));
        Host.grantPermissions();
    }

    @Test
    public void firstLaunchScansEachSongIntoTheList() {
        SplashScreenActivity splash = Host.launch();
        List<String> shown = runSplash(splash);
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("\\d+\\.\\d%")));
        assertEquals("scanned", last(shown));
        Map<String, Map<String, String>> rows = rows(Host.follow(splash, MainActivity.class).get());

        assertEquals(rows.keySet().toString(), 3, rows.size());
        Map<String, String> one = rows.get(new File(music, "one.wav").getPath());
        assertEquals("Song One", one.get("songname"));
        assertEquals("Artist A", one.get("artist"));
        assertEquals("Album X", one.get("album"));
        assertEquals(CJMusicCommon.GetHashFromFileNamePart(one.get("filename")), Integer.parseInt(one.get("filehash")));
        assertTrue(Integer.parseInt(one.get("filehash")) >= 0);
        Map<String, String> pic = rows.get(new File(album, "pic.wav").getPath());
        assertEquals("Pic Song", pic.get("songname"));
        assertEquals("3x2", pic.get("embed_img_dem"));
        assertEquals(new File(album, "cover.png").getPath(), pic.get("extern_img_filepath"));
        Map<String, String> plain = rows.get(new File(music, "plain.wav").getPath());
        assertEquals("plain.wav", plain.get("songname"));
        assertNull(plain.get("artist"));
        assertNull(plain.get("embed_img_dem"));
        assertNull(plain.get("extern_img_filepath"));
        assertEquals(1, Host.app().getPrefDb().getInt("media_scanned_count", 0));
    }

    @Test
    public void nextLaunchRescansOnlyAfterTheMediaScannerFinished() throws IOException {
        runSplash(Host.launch());
        wav(new File(music, "two.wav"), text("TIT2", "Song Two"));
        new File(music, "one.wav").delete();

        SplashScreenActivity second = Host.launch();
        assertEquals(View.INVISIBLE, second.findViewById(R.id.test_text).getVisibility());
        runSplash(second);
        assertFalse(rows(Host.follow(second, MainActivity.class).get()).containsKey(new File(music, "two.wav").getPath()));

        // As Android delivers it to the manifest's receiver (Robolectric's filters drop the file scheme).
        new CMyBroadcastReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(music)));
        SplashScreenActivity third = Host.launch();
        assertEquals("scanned", last(runSplash(third)));
        Map<String, Map<String, String>> rows = rows(Host.follow(third, MainActivity.class).get());
        assertEquals("Song Two", rows.get(new File(music, "two.wav").getPath()).get("songname"));
        assertFalse(rows.containsKey(new File(music, "one.wav").getPath()));
        assertEquals(0, Host.app().getPrefDb().getInt("request_media_scan_count", -1));
    }

    @Test
    public void navRescanPicksUpANewSong() throws IOException {
        SplashScreenActivity splash = Host.launch();
        runSplash(splash);
        MainActivity main = Host.follow(splash, MainActivity.class).get();
        wav(new File(music, "two.wav"), text("TIT2", "Song Two"));

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_rescan));
        SplashScreenActivity scan = Host.follow(main, SplashScreenActivity.class).get();
        assertEquals("scanned", last(runSplash(scan)));
        assertNull(Host.follow(scan, MainActivity.class));
        assertEquals("Song Two", rows(main).get(new File(music, "two.wav").getPath()).get("songname"));
    }

    @Test
    public void musicInfoReadsTagsAndThePicture() {
        CMusicInfo info = new CMusicInfo();
        info.Initilaize(new File(album, "pic.wav").getPath());
        assertTrue(info.update());
        assertEquals("Pic Song", info.getTitle());
        assertEquals("", info.getArtist());
        assertTrue(info.hasEmbedImage());
        assertArrayEquals(picture, info.getEmbedImageContent());
        info.Initilaize(new File(music, "broken.mp3").getPath());
        assertFalse(info.update());
        info.Destroy();
    }

    /** Runs a splash to its end as the GL thread and the main looper would; returns what its text line showed. */
    private static List<String> runSplash(SplashScreenActivity splash) {
        List<String> shown = new ArrayList<>();
        Host.drawFrames(splash, 60);
        TextView text = (TextView) splash.findViewById(R.id.test_text);
        for (long end = System.currentTimeMillis() + 20000; !splash.isFinishing() && System.currentTimeMillis() < end; ) {
            Host.idle(200);
            if (shown.isEmpty() || !last(shown).equals(text.getText().toString()))
                shown.add(text.getText().toString());
        }
        return shown;
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    /** The main screen's list rows, by file name. */
    private static Map<String, Map<String, String>> rows(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list_music);
        Map<String, Map<String, String>> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked") Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(i);
            assertNotNull(row.get("filename"));
            rows.put(row.get("filename"), row);
        }
        return rows;
    }

    /** A 300 ms mono 16-bit PCM WAV file, with an ID3v2.3 "id3 " chunk holding the frames. */
    private static void wav(File file, byte[]... frames) throws IOException {
        byte[] pcm = new byte[8000 * 2 * 300 / 1000];
        ByteBuffer b = ByteBuffer.allocate(1024 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(0).put("WAVEfmt ".getBytes()).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(pcm.length).put(pcm);
        if (frames.length > 0) {
            byte[] body = cat(frames);
            byte[] tag = cat("ID3\3\0\0".getBytes(StandardCharsets.ISO_8859_1),
                    new byte[]{(byte) (body.length >> 21 & 127), (byte) (body.length >> 14 & 127), (byte) (body.length >> 7 & 127), (byte) (body.length & 127)}, body);
            b.put("id3 ".getBytes()).putInt(tag.length).put(tag);
            if (tag.length % 2 != 0)
                b.put((byte) 0);
        }
        b.putInt(4, b.position() - 8);
        Files.write(file.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
    }

    private static byte[] text(String id, String value) {
        return frame(id, cat(new byte[]{0}, value.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static byte[] frame(String id, byte[] data) {
        return ByteBuffer.allocate(10 + data.length).put(id.getBytes()).putInt(data.length).putShort((short) 0).put(data).array();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
