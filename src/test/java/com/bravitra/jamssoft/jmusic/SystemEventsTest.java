/*
 * Runs under PlayerApp and drives the player from outside its screens, through notification
 * buttons, widget buttons, noisy-audio, headset-plug, phone-state and media-scanner broadcasts,
 * and media keys. setUp writes songs into the app's files folder and starts the first one with the
 * play command. tearDown stops playback, so each test starts with song 0 playing and leaves
 * nothing running. assertSong checks the current path and play status together: in these tests
 * status 3 follows play and 2 follows pause. The remaining helpers inflate the notification's
 * RemoteViews or read the widget's views, so the shown text, icons, images and progress colour can
 * be checked.
 */
package com.bravitra.jamssoft.jmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/** The player's process: system events, media buttons, the notification and the widget drive and show the player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerApp.class)
public class SystemEventsTest {
    TestApp app;
    String[] songs;

    @Before
    public void setUp() throws IOException {
        app = Host.app();
        Host.idle(0);
        // FileProvider keeps the files folder of the first test that used it; each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Songs 65000 ms long, which the widget shows as 01:05.
        songs = Host.songs(new File(app.getFilesDir(), "music"), 65000);     // none ends while a test runs
        // Starts song 0, so every test begins with status 3 on songs[0].
        app.cmdPlayButtonClicked();
        Host.idle(0);
    }

    @After
    public void tearDown() {
        app.cmdSetPlayStatusToStop(0);
        Host.idle(0);
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsDriveThePlayer() {
        // Notification id 777, shown in its normal view.
        View n = notification(false);
        assertEquals("Alpha|Artist Alpha|Album Alpha", texts(n, R.id.noti_titleText, R.id.noti_artistText, R.id.noti_albumText));
        // 128 by 85 is the album-art size, not the 48 by 48 layout default.
        assertImage(n, R.id.noti_icon, 128, 85);
        assertImage(n, R.id.noti_bkImage, 128, 85);
        assertEquals(R.drawable.icon_pause, resource(n, R.id.noti_playButton));

        // Next moves to song 1 and keeps playing.
        n.findViewById(R.id.noti_nextButton).performClick();
        Host.idle(0);
        assertSong(1, 3);
        n = notification(true);
        assertEquals("Bravo|Artist Bravo|Album Bravo", texts(n, R.id.noti_titleText, R.id.noti_artistText, R.id.noti_albumText));
        // Play in the big view pauses, and the icon switches to the play drawable.
        n.findViewById(R.id.noti_playButton).performClick();
        Host.idle(0);
        assertSong(1, 2);
        assertEquals(R.drawable.icon_play, resource(notification(false), R.id.noti_playButton));
        // Previous from paused song 1 goes to song 0 and plays again.
        notification(true).findViewById(R.id.noti_prevButton).performClick();
        Host.idle(0);
        assertSong(0, 3);
    }

    @Test
    public void widgetShowsTheSongAndItsButtonsDriveThePlayer() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Widget id 7 is bound to CMyWidget2Provider; the next-song command that follows then
        // refreshes it.
        shadowOf(widgets).bindAppWidgetId(7, new ComponentName(app, CMyWidget2Provider.class));
        app.cmdPlayNextByUser();
        Host.idle(0);
        View w = shadowOf(widgets).getViewFor(7);
        // Artist and album are joined by " -  ", and the time reads elapsed / total.
        assertEquals("Bravo|Artist Bravo -  Album Bravo|00:00 / 01:05",
                texts(w, R.id.widgetTextTitle, R.id.widgetTextArtistAlbum, R.id.widgetTextPlayTime));
        assertImage(w, R.id.widgetAlbumImage, 64, 64);
        assertEquals(R.drawable.icon_pause, resource(w, R.id.widgetPlayButton));
        // The rightmost pixel of the progress strip is 0x80808080 while playing and 0xA0FF8080
        // once paused.
        assertEquals(0x80808080, progress(w));

        w.findViewById(R.id.widgetPlayButton).performClick();
        Host.idle(0);
        assertSong(1, 2);
        w = shadowOf(widgets).getViewFor(7);
        assertEquals(R.drawable.icon_play, resource(w, R.id.widgetPlayButton));
        assertEquals(0xA0FF8080, progress(w));
        w.findViewById(R.id.widgetNextButton).performClick();
        Host.idle(0);
        // Next from paused song 1 goes to song 2 and plays.
        assertSong(2, 3);
        assertEquals("Charlie", texts(shadowOf(widgets).getViewFor(7), R.id.widgetTextTitle));
    }

    @Test
    public void noisyAudioPausesAndAFinishedMediaScanAsksForARescan() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle(0);
        assertSong(0, 2);
        // A noisy-audio pause records reason 2.
        assertEquals(2, app.cmdGetPlayStatusReason());
        assertEquals(R.drawable.icon_play, resource(notification(false), R.id.noti_playButton));

        // Robolectric files manifest receivers by action alone: deliver where the manifest's filter (scheme file) resolves.
        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(app.getFilesDir()));
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(scan, 0))
            app.sendBroadcast(new Intent(scan).setClassName(app, r.activityInfo.name));
        Host.idle(0);
        // The broadcast raises the rescan request count to 1; ScanTest shows a later rescan
        // setting it back to 0.
        assertEquals(1, app.getPrefDb().getInt("request_media_scan_count", 0));
    }

    @Test
    public void aCallPausesAndPlayResumesTwoSecondsAfterItOnlyIfTheCallPausedIt() {
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertSong(0, 2);
        // A ringing call pauses with reason 3.
        assertEquals(3, app.cmdGetPlayStatusReason());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);            // answered
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // The resume comes about 2 s after idle: not by 1900 ms, but by 2100 ms.
        Host.idle(1900);
        assertSong(0, 2);
        Host.idle(200);
        assertSong(0, 3);

        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);            // dialled out
        // An outgoing call also pauses playback.
        assertSong(0, 2);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        Host.idle(2100);
        assertSong(0, 3);

        // A pause by the user is not undone when the call ends.
        app.cmdSetPlayStatusToPause(CJukeBox.PLAYSTATUS_REASON_BY_USER);
        phone(TelephonyManager.EXTRA_STATE_RINGING);            // missed, while the user had paused
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        Host.idle(2100);
        assertSong(0, 2);
        // Resumes playback before the next call.
        app.cmdTogglePlayPause(1);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        app.cmdSetPlayStatusToPause(CJukeBox.PLAYSTATUS_REASON_BY_USER);   // paused again by the user in the call
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        Host.idle(2100);
        assertSong(0, 2);
    }

    @Test
    public void pluggingAHeadsetLowersTheMusicVolumeToItsCap() {
        app.mService.onDestroy();                                // Android may destroy and recreate the service
        // A recreated service must leave exactly one headset-plug receiver registered, so the
        // destroyed one's registration is gone.
        Robolectric.buildService(MyPlayerService.class).create();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).size());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A wired headset is attached as an output device.
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        app.getPrefDb().putInt("max_vol_on_headset", 5);
        // With a cap of 5: volume 12 is lowered to 5 on plug-in, volume 3 stays 3, and unplugging
        // leaves 12 alone.
        int[][] cases = {{12, 1, 5}, {3, 1, 3}, {12, 0, 12}};    // volume, plug state, volume after
        for (int[] c : cases) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, c[0], 0);
            app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", c[1]));
            Host.idle(0);
            assertEquals(c[2], audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Test
    public void mediaButtons() throws RemoteException {
        int[][] steps = {{KeyEvent.KEYCODE_MEDIA_PAUSE, 0, 2}, {KeyEvent.KEYCODE_MEDIA_PLAY, 0, 3},
                {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0, 2}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0, 3},
                {KeyEvent.KEYCODE_MEDIA_NEXT, 1, 3}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0, 3}};   // key, song, status after
        for (int[] s : steps) {
            press(s[0]);
            assertSong(s[1], s[2]);
        }
        // The media button receiver gets the keys when the session does not.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // A press and release as an ordered broadcast straight to the receiver; next moves
            // from song 0 to song 1.
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT)), null);
            Host.idle(0);
        }
        assertSong(1, 3);
    }

    @Test
    public void theHeadsetHookTogglesAndTwoQuickPressesGoToTheNextSong() throws Exception {
        // A single hook press toggles playing song 0 to paused.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertSong(0, 2);
        // The second press comes within 1 s, so the first press's pause is followed by next, which
        // plays song 1.
        press(KeyEvent.KEYCODE_HEADSETHOOK);                     // within 1 s of the first: next
        assertSong(1, 3);
        Thread.sleep(1100);                                      // the hook times its presses by the clock
        // After more than 1 s this press counts alone, so it toggles to pause.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertSong(1, 2);
    }

    void assertSong(int song, int status) {
        assertEquals(songs[song], app.cmdGetCurrentContentPath());
        assertEquals(status, app.cmdGetPlayStatus());
    }

    /** The foreground notification's normal or big view, as the status bar shows it. */
    View notification(boolean big) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 777, picking the big or normal layout.
        RemoteViews views = big ? shadowOf(nm).getNotification(777).bigContentView : shadowOf(nm).getNotification(777).contentView;
        // Inflates the remote layout into real views, parented by a throwaway FrameLayout.
        return views.apply(app, new FrameLayout(app));
    }

    static String texts(View v, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids)
            s.append(s.length() == 0 ? "" : "|").append(((TextView) v.findViewById(id)).getText());
        return s.toString();
    }

    static int resource(View v, int id) {
        // The drawable resource id the image was created from, compared with R.drawable ids.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The image is the album-art cache file's (the layouts' defaults are 48x48). */
    static void assertImage(View v, int id, int w, int h) {
        // Fails with ClassCastException if the image is not a bitmap drawable.
        Bitmap b = ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap();
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    /** The right end of the widget's progress strip. */
    static int progress(View w) {
        // Reads x = 999 on the top row, so the strip's bitmap must be at least 1000 pixels wide.
        return ((BitmapDrawable) ((ImageView) w.findViewById(R.id.widgetPlayProgress)).getDrawable()).getBitmap().getPixel(999, 0);
    }

    void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        Host.idle(0);
    }

    /** A press and release, as the system hands a media key to the app's active session. */
    void press(int key) throws RemoteException {
        // Reaches the session's private callback stub by reflection, so keys arrive as the system
        // would deliver them to the active session.
        ISessionCallback session = ReflectionHelpers.getField(app.mMediaButton.mediaSession, "mCbStub");
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            session.onMediaButton("com.android.systemui", 1, 1000,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)), 0, null);
        // Lets the player handle both key events before the caller asserts.
        Host.idle(0);
    }
}
