package com.bravitra.jamssoft.jmusic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The host's part of Android for the tests and the start command: Robolectric creates no service,
 * so this creates the real MyPlayerService, runs its start command and hands its binder to the
 * app's connection, as Android does.
 */
public class TestApp extends MyApplication {
    MyPlayerService mService;

    MyPlayerService playerService() {
        if (mService == null)
            mService = Robolectric.buildService(MyPlayerService.class).create().get();
        return mService;
    }

    private boolean isPlayer(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(MyPlayerService.class.getName());
    }

    @Override
    public ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        if (isPlayer(intent))
            playerService().onStartCommand(intent, 0, 1);
        return name;
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (isPlayer(intent))
            Shadows.shadowOf(this).setComponentNameAndServiceForBindService(intent.getComponent(), playerService().onBind(intent));
        return super.bindService(intent, connection, flags);
    }
}
