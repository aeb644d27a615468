package com.bravitra.jamssoft.jmusic;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.android.providers.media.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

/**
 * The start command (see README): starts the app in Robolectric as a user would and prints what
 * each screen shows. -Djmusic.permissions=ask starts without the runtime permissions, so the grant
 * page shows and the user grants them there. -Djmusic.music=<folder> serves the audio files under
 * that folder as the device's media store, which the splash scans into the music library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppStart {
    @Test
    public void start() {
        boolean ask = "ask".equals(System.getProperty("jmusic.permissions"));
        if (System.getProperty("jmusic.music") != null)
            ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(new File(System.getProperty("jmusic.music"))));
        if (!ask)
            Host.grantPermissions();
        SplashScreenActivity splash = Host.launch();
        System.out.print(Host.screen(splash));
        if (ask) {
            PermGrantActivity grant = Host.follow(splash, PermGrantActivity.class).get();
            System.out.print(Host.screen(grant));
            ((Button) grant.findViewById(R.id.btn_grant_permission)).performClick();
            System.out.println("(user grants " + String.join(", ", Shadows.shadowOf(grant).getLastRequestedPermission().requestedPermissions) + ")");
            Host.grantPermissions();
            grant.onRequestPermissionsResult(0, MyApplication.THIS_APP_PERMISSION, new int[]{0, 0, 0});
            Shadows.shadowOf(splash).receiveResult(new Intent(splash, PermGrantActivity.class), Shadows.shadowOf(grant).getResultCode(), null);
            System.out.print(Host.screen(splash));
        }
        Host.drawFrames(splash, 60);
        String shown = Host.screen(splash);
        for (long end = System.currentTimeMillis() + 60000; !splash.isFinishing() && System.currentTimeMillis() < end; ) {
            Host.idle(200);
            if (!shown.equals(Host.screen(splash)))
                System.out.print(shown = Host.screen(splash));
        }
        Activity main = Host.follow(splash, MainActivity.class).get();
        System.out.print(Host.screen(main));
    }
}
