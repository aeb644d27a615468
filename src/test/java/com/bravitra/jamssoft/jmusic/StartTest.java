/*
 * Checks how the app starts: the splash binds the player service, hands off to MainActivity only
 * after both time and its animation frames have passed, and goes through PermGrantActivity when
 * permissions are missing. askForPermissions and answer act out the grant page. The first follows
 * the splash to it, clicks the grant button and checks that three permissions are requested. The
 * second feeds one result for all three and passes the grant page's result code back to the
 * splash. They must run in that order, after the splash is launched.
 */
package com.bravitra.jamssoft.jmusic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StartTest {
    @Test
    public void launchBindsThePlayerAndHandsTheSplashOverToTheMainScreen() {
        Host.grantPermissions();
        // A non-zero scanned count marks the library as already scanned, so the splash goes on to
        // the main screen without scanning.
        Host.app().getPrefDb().putInt("media_scanned_count", 1);
        SplashScreenActivity splash = Host.launch();
        assertNotNull(Host.app().mIPlayerService);
        // The cached album image path lies inside the app's files folder.
        assertTrue(Host.app().getCachedAlbumImageFilePath("icon").startsWith(Host.app().getFilesDir().getPath()));
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.test_text).getVisibility());

        // A second of idle time alone is not enough; the splash also needs its animation frames
        // drawn.
        Host.idle(1000);
        assertFalse("the splash waits for its animation", splash.isFinishing());
        Host.drawFrames(splash, 60);
        Host.idle(1000);
        assertTrue(splash.isFinishing());
        assertNotNull(Host.follow(splash, MainActivity.class));
    }

    private PermGrantActivity askForPermissions(SplashScreenActivity splash) {
        PermGrantActivity grant = Host.follow(splash, PermGrantActivity.class).get();
        ((Button) grant.findViewById(R.id.btn_grant_permission)).performClick();
        assertEquals(3, Shadows.shadowOf(grant).getLastRequestedPermission().requestedPermissions.length);
        return grant;
    }

    private void answer(SplashScreenActivity splash, PermGrantActivity grant, int result) {
        // Request code 0, and one result for each of the three permissions. 0 is
        // PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        grant.onRequestPermissionsResult(0, MyApplication.THIS_APP_PERMISSION, new int[]{result, result, result});
        assertTrue(grant.isFinishing());
        // Passes the grant page's result code to the splash as the result of the activity it
        // started.
        Shadows.shadowOf(splash).receiveResult(new Intent(splash, PermGrantActivity.class), Shadows.shadowOf(grant).getResultCode(), null);
    }

    @Test
    public void withoutPermissionsTheGrantPageAsksAndTheSplashRunsOnlyOnceGranted() {
        Host.app().getPrefDb().putInt("media_scanned_count", 1);
        SplashScreenActivity splash = Host.launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.test_text).getVisibility());
        PermGrantActivity grant = askForPermissions(splash);
        // Granted before answering, so the app's own permission checks pass as well as the answer.
        Host.grantPermissions();
        answer(splash, grant, 0);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(grant).getResultCode());
        assertFalse(splash.isFinishing());
        // Once the grant is answered OK, the splash keeps running and hides the text it showed
        // while permissions were missing.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.test_text).getVisibility());
    }

    @Test
    public void refusedPermissionsCloseTheSplash() {
        // Neither permissions nor a scanned count is set here, so the splash opens the grant page.
        SplashScreenActivity splash = Host.launch();
        PermGrantActivity grant = askForPermissions(splash);
        answer(splash, grant, -1);
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(grant).getResultCode());
        assertTrue(splash.isFinishing());
        assertNull(Host.follow(splash, MainActivity.class));
    }
}
