/*
 * Wraps a native file player behind a long pointer and forwards each playback call to a static
 * native method along with that pointer. Instances come from one of two factories. CreatePlayer
 * makes and owns a new native player, and CreateFromNativePtr adopts an existing one and owns it
 * only when asked. Both factories create a Handler on the calling thread and call nInitiaizeAsJava
 * before returning. Destroy frees the native player only when it is owned, then zeroes the
 * pointer, so calls made afterwards pass 0 to native code.
 */
package com.evlavan.sound;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Keep;

/**
 * Java wrapper around a native file player.
 */
@Keep
public class CSlesFilePlayerMan {
    private static final String MYLOGTAG = "CSlesFilePlayerMan.java";

    /**
     * Address of the native player: 0 before a factory sets it and after Destroy. Every forwarding
     * method passes it on unchanged.
     */
    private long mNativePtr = 0;

    /**
     * True when this object must free the native player in Destroy. It is always set by
     * CreatePlayer and is chosen by the caller in CreateFromNativePtr.
     */
    private boolean mDelOnDestroy = false;

    /**
     * The application handed to a factory. CreatePlayer also passes it as the Context for
     * nCreateNativePlayer.
     */
    private Application mApp = null;

    private Handler mHandler = null;

    /**
     * Recycle native pointer
     */
    public void Destroy() {
        if (mDelOnDestroy) {
            nDestroy(mNativePtr);
        }

        mNativePtr = 0;
        // Clearing the flag makes a second Destroy call skip nDestroy, so the same native player
        // is not freed twice.
        mDelOnDestroy = false;
    }

    /**
     * Inner constructor.
     */
    protected CSlesFilePlayerMan() {
        mNativePtr = 0;
        mDelOnDestroy = false;
        mHandler = null;
    }

    /**
     * Create a player with its own native object.
     */
    public static CSlesFilePlayerMan CreatePlayer(final Application clientApp) {
        CSlesFilePlayerMan fplayer = new CSlesFilePlayerMan();

        fplayer.mApp = clientApp;
        // The native player must exist before nInitiaizeAsJava, which receives its pointer below.
        fplayer.mNativePtr = nCreateNativePlayer(clientApp);
        fplayer.mDelOnDestroy = true;
        // new Handler() binds to the calling thread's Looper, so a factory must be called on a
        // thread that has one.
        fplayer.mHandler = new Handler();

        nInitiaizeAsJava(fplayer.mNativePtr);

        return fplayer;
    }

    /**
     * Use a existed native object to create a player.
     *
     * @param clientApp
     * @param nativePlayer
     * @param delOnDestroy
     */
    public static CSlesFilePlayerMan CreateFromNativePtr(
            Application clientApp,
            long nativePlayer,
            boolean delOnDestroy
    ) {
        CSlesFilePlayerMan fplayer = new CSlesFilePlayerMan();
        fplayer.mApp = clientApp;
        fplayer.mNativePtr = nativePlayer;
        // Pass false when another owner frees the native player; Destroy then only drops the
        // pointer.
        fplayer.mDelOnDestroy = delOnDestroy;
        fplayer.mHandler = new Handler();

        nInitiaizeAsJava(fplayer.mNativePtr);

        return fplayer;
    }

    /**
     * Return player's nativeObject address.
     */
    public long GetNativePtr() {
        return mNativePtr;
    }

    public int GetPlayStatus() {
        return nGetPlayStatus(mNativePtr);
    }

    public boolean SetPlayStatus(int newStatus) {
        return nSetPlayStatus(mNativePtr, newStatus);
    }

    public int GetDuration() {
        return nGetDuration(mNativePtr);
    }

    public int GetPlayPosition() {
        return nGetPlayPosition(mNativePtr);
    }

    public boolean SetPlayPosition(int position) {
        return nSetPlayPosition(mNativePtr, position);
    }

    /**
     * Play specific file by  filepath.
     *
     * @param fullName
     * @param autoPlay
     */
    public boolean playFile(String fullName, boolean autoPlay) {
        return nPlayFile(mNativePtr, fullName, autoPlay);
    }

    public String getFileName() {
        return nGetCurFileName(mNativePtr);
    }

    /**
     * Native constrcutor for init self data.
     *
     * @return native Pointer.
     */
    public native long nConstruct(Context context);

    /**
     * Native destroy method.
     */
    public native void nDestroy(long nativePlayer);

    public static native long nCreateNativePlayer(Context context);

    public static native void nInitiaizeAsJava(long nativePlayer);

    public static native boolean nPlayFile(long nativePlayer, String fileName, boolean autoPlay);

    public static native int nGetPlayStatus(long nativePlayer);

    public static native boolean nSetPlayStatus(long nativePlayer, int newStatus);

    public static native int nGetDuration(long nativePlayer);

    public static native int nGetPlayPosition(long nativePlayer);

    public static native boolean nSetPlayPosition(long nativePlayer, int seconds);

    public static native String nGetCurFileName(long nativePlayer);

    public static native void nApplyEqualizer(long nativePlayer);

    public static native long nGetEqualizerSetting(long nativePlayer);

    /**
     * Set then native callback event.
     */
    protected void SetEventCallback() {
    }
}
