package com.bravitra.jamssoft.jmusic;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): starts the app in Robolectric as a user would and prints what
 * each screen shows. -Djmusic.permissions=ask starts without the runtime permissions, so the grant
 * page shows and the user grants them there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppStart {
    @Test
    public void start() {
        boolean ask = "ask".equals(System.getProperty("jmusic.permissions"));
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
        for (int s = 0; s < 30 && !splash.isFinishing(); s++) {
            Host.idle(1000);
            System.out.print(Host.screen(splash));
        }
        Activity main = Host.follow(splash, MainActivity.class).get();
        System.out.print(Host.screen(main));
    }
}
