package com.bravitra.jamssoft.jmusic;

import org.robolectric.shadows.ShadowApplication;

/** TestApp run as the ":player" process, where the player service, its notification, the widget and the media buttons live. */
public class PlayerApp extends TestApp {
    @Override
    public void onCreate() {
        ShadowApplication.setProcessName(getPackageName() + ":player");
        super.onCreate();
    }
}
