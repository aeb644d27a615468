/*
 * Runs the player as a sticky service whose playback state lives in a native context. onCreate has
 * native code create that context, then reads shared-memory and preference-db pointers from it.
 * Each binder call from clients, other than callback registration and getPid, is passed to a
 * native method with mPlayServiceContextPtr. Clients register IMyPlayerServiceCallback objects,
 * and sendResponseMessage queues a Message that mResponseHandler broadcasts to every one of them.
 * sendServiceMessage queues internal events to mHandlerService, where a finished track triggers a
 * native PLAY_NEXT; onStartCommand makes the service foreground with an API-level-specific
 * notification, and a headset-plug receiver caps the stream volume.
 */
package com.bravitra.jamssoft.jmusic;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.Keep;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.evlavan.sound.CMusicInfo;

import java.io.FileDescriptor;
import java.util.Locale;

@Keep
public class MyPlayerService extends Service
{
    /**
     * Binder returned by onBind. Apart from the callback methods and getPid, each method passes
     * mPlayServiceContextPtr to a native method and returns its result unchanged, on the binder
     * thread that received the call.
     */
    private final IMyPlayerService.Stub mBinder = new IMyPlayerService.Stub()
    {
        @Override
        public final int getPid()
        {
            // Reports the process id on the service side, so a client can compare it with its own.
            return android.os.Process.myPid();
        }

        @Override
        public final void registerCallback(IMyPlayerServiceCallback cb)
        {
            if (cb != null)
            {
                Log.e(TAG, "registerCallback OK");
                // Registered callbacks receive each broadcast made by mResponseHandler;
                // RemoteCallbackList drops an entry on its own when the client's process dies.
                mCallbacks.register(cb);
            } else
                Log.e(TAG, "registerCallback cb is NULL");
        }

        @Override
        public final void unregisterCallback(IMyPlayerServiceCallback cb)
        {
            if (cb != null)
            {
                Log.e(TAG, "UnregisterCallback OK");
                mCallbacks.unregister(cb);
            } else
                Log.e(TAG, "unregisterCallback cb is NULL");
        }

        @Override
        public final int sendMessage(int what, int arg1, int arg2)
        {
            // Runs synchronously on the binder thread, and the int returned is whatever the native
            // handler yields for the given code.
            return nOnSendMessage(mPlayServiceContextPtr, what, arg1, arg2);
        }

        @Override
        public final void postMessage(int what, int arg1, int arg2)
        {
            // Same as sendMessage but discards the result; it is not queued, so it still blocks
            // until native code returns.
            sendMessage(what, arg1, arg2);
        }

        @Override
        public final boolean playFile(String absolutePath, int playmode)
        {
            // playmode reaches native code as its third parameter, which the native declaration
            // names offset.
            return nPlayFile(mPlayServiceContextPtr, absolutePath, playmode);
        }

        @Override
        public final boolean addPlayListContents(String absolutePathOfM3u, boolean append)
        {
            // append is passed to native code as is; the boolean returned is the native result.
            return nAddPlayListContents(mPlayServiceContextPtr, absolutePathOfM3u, append);
        }

        @Override
        public final String getCurrentFilePath()
        {
            return nGetCurrentFilePath(mPlayServiceContextPtr);
        }

        @Override
        public final String getPlayStatusText()
        {
            return nGetPlayStatusText(mPlayServiceContextPtr);
        }

        @Override
        public final ParcelFileDescriptor getFileDescriptor()
        {
            // The descriptor comes from native code for this service context; ParcelFileDescriptor
            // lets it travel through the binder to the calling process.
            return nGetSharedParcelFileDescriptor(mPlayServiceContextPtr);
        }
    };

    /**
     * Public codes shared with other classes; their numbering is not shared between groups, so the
     * same value such as 1 or 100 means different things in each group.
     */
    public static final int SL_PLAYEVENT = 1000;

    public static final int CMD_PLAYBUTTON_CLICKED = 100;
    public static final int CMD_MOVE_CURPOS_RELATIVE = 20;

    /**
     * Codes handled by mHandlerService when posted through sendServiceMessage.
     */
    public static final int SVCMSG_PLAY_DONE = 1;
    public static final int SVCMSG_PLAY_ONNEWPOS = 2;

    /**
     * Codes sent as what by sendResponseMessage and delivered to clients as the first
     * onResponseMessage argument.
     */
    public static final int RESPONSE_PLAY_STATUS_CHANGED = 1;
    public static final int RESPONSE_PLAY_FILE_CHANGED = 2;
    public static final int RESPONSE_REPEAT_MODE_CHANGED = 4;

    // constant use in the onSendMessage()
    public static final int SET_PLAY_STATUS = 1;
    public static final int GET_PLAY_STATUS = 2;
    public static final int TOGGLE_PLAYPAUSE = 3;
    public static final int GET_PLAY_STATUS_REASON = 4;
    public static final int Set_PLAY_POS = 5;
    /**
     * PLAY_NEXT is also sent by onSvcMsgPlayDone with CJukeBox.PLAYSTATUS_REASON_BY_AUTONEXT as
     * its second parameter.
     */
    public static final int PLAY_NEXT = 11;
    public static final int PLAY_PREV = 10;

    public static final int MESSAGE_MEDIA_RESCANED = 100;

    private static final String TAG = "MyPlayerService";
    /**
     * Every beginBroadcast on this list in mResponseHandler is paired with finishBroadcast before
     * the next broadcast can start.
     */
    final RemoteCallbackList<IMyPlayerServiceCallback> mCallbacks = new RemoteCallbackList<IMyPlayerServiceCallback>();
    /**
     * 0 until nOnCreateService runs; each native method below takes it as its first argument.
     */
    long mPlayServiceContextPtr = 0; // NativePointer
    /**
     * Both are read from the service context in onCreate; showNotification reads the play status
     * through mSharedMemoryPtr.
     */
    long mSharedMemoryPtr = 0;  // NativePointer
    long mAndroidPrefDbPtr = 0; // NativePointer

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.e(TAG, "onCreate");
        MyApplication app = (MyApplication) getApplication();
        // mPlayServiceContextPtr is not assigned in Java outside its initializer, so any non-zero
        // value read after this call was set by native code.
        nOnCreateService((MyApplication) getApplication());
        String.format("mPlayServiceContextPtr = 0x%08x", mPlayServiceContextPtr);

        // The application keeps the first context pointer it sees; a later onCreate must yield the
        // same one, which is checked only when assertions are enabled.
        if (app.mNativeServiceContextPtr == 0)
            app.mNativeServiceContextPtr = mPlayServiceContextPtr;
        else
            assert app.mNativeServiceContextPtr == mPlayServiceContextPtr;

        // Both pointers are derived from the service context; the asserts below have effect only
        // with assertions enabled.
        mSharedMemoryPtr = CMyServiceContextJNI.GetSharedMemPtr(mPlayServiceContextPtr);
        assert mSharedMemoryPtr != 0;
        mAndroidPrefDbPtr = CMyServiceContextJNI.GetAndroidPrefDbPtr(mPlayServiceContextPtr);
        assert mAndroidPrefDbPtr != 0;

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered on the application context, which is why onDestroy unregisters through
        // getApplication() rather than this service.
        app.registerReceiver(mReceiverHeadsetPlug, filter);
        // Published last, after the native context and its derived pointers are in place.
        app.mPlayerService = this;
    }

    @Override
    public void onDestroy()
    {
        // Must use the same context the receiver was registered on in onCreate.
        getApplication().unregisterReceiver(mReceiverHeadsetPlug);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        MyApplication app = (MyApplication) getApplication();
        // Each start request rebuilds the notification and passes it to startForeground again.
        showNotification(app, true);

        // START_STICKY has Android recreate the service after it is killed and call onStartCommand
        // again, which restores the foreground notification.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Posting to mResponseHandler broadcasts on that handler's thread instead of the caller's.
     * what, status and prevStatus become the three onResponseMessage arguments.
     */
    public void sendResponseMessage(int what, int status, int prevStatus)
    {
        // Message.obtain reuses a pooled message; arg1 and arg2 carry status and prevStatus.
        Message m = Message.obtain(null, what, status, prevStatus);
        mResponseHandler.sendMessage(m);
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs the service, the main thread for Android services.
     */
    private final Handler mResponseHandler = new Handler()
    {
        @Override
        public void handleMessage(Message m)
        {
            int responseCode = m.what;
            int curStatus = m.arg1;
            int prevStatus = m.arg2;
            // Broadcast to all clients the new value.
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++)
            {
                try
                {
                    // A RemoteException from one client is caught inside the loop, so delivery to
                    // the remaining clients continues.
                    mCallbacks.getBroadcastItem(i).onResponseMessage(responseCode, curStatus, prevStatus);
                } catch (RemoteException e)
                {
                    // The RemoteCallbackList will take care of removing
                    // the dead object for us.
                    e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();
        }
    };

    protected native boolean nOnCreateService(MyApplication app);

    protected native int nOnSendMessage(long playServiceContextPtr, int msg, int param1, int param2);

    /**
     * Receives the playmode value from the binder's playFile.
     */
    protected native boolean nPlayFile(long playServiceContextPtr, String filePath, int offset);

    protected native boolean nAddPlayListContents(long playServiceContextPtr, String string, boolean append);

    protected native ParcelFileDescriptor nGetSharedParcelFileDescriptor(long playServiceContextPtr);

    protected native FileDescriptor nGetSharedMemFd(long playServiceContextPtr);

    protected native String nGetCurrentFilePath(long playServiceContextPtr);

    protected native String nGetPlayStatusText(long playServiceContextPtr);

    public native float[] getWaveForm(long playServiceContextPtr);

    /**
     * Builds the notification for the current track and either makes the service foreground with
     * it or just posts it. Both use id 777, so each call replaces the previous notification.
     */
    public void showNotification(MyApplication app, boolean shouldStartForeground)
    {
        String.format("showNotification mPlayServiceContextPtr [" + mPlayServiceContextPtr + "]");
        long curMusicInfoPtr = 0;
        // Without a service context no track info is fetched, and curMusicInfoPtr stays 0 for the
        // view builders and Release below.
        if (mPlayServiceContextPtr != 0)
        {
            // The info obtained here is freed at the end with CMusicInfo.Release.
            curMusicInfoPtr = CMyServiceContextJNI.GetCurrentMusicInfoPtr(mPlayServiceContextPtr, true);
        } else
        {
            Log.e(TAG, "ServiceContextPtr is NULL, this function called only service process");
        }
        CMyNotification notification = new CMyNotification(app);
        // playstat is handed to both custom-view builders in the newer branches.
        int playstat = CMySharedMemContextPtrJNI.GetPlayStatus(mSharedMemoryPtr);
        Notification oldNotification = null;
        Notification newNotification = null;

        // API 21+ and 16+ set custom normal and expanded views plus the foreground flag at max
        // priority, with different small icons. 11+ sets only the normal view at high priority,
        // and 9+ builds its view inline with title, artist, images and tap intents. Below 9 no
        // branch runs and both notifications stay null.
        if (Build.VERSION.SDK_INT >= 21)  // Android 5.0+
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(notification.app);
            //set icon to notification bar
            builder.setSmallIcon(R.drawable.rollipop_icon);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            // Both variables name the same object, so the flag and views set next are part of what
            // gets posted.
            oldNotification = newNotification = builder.build();
            newNotification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            // The views are assigned on the built Notification, replacing whatever content the
            // builder produced.
            newNotification.contentView = notification.createNotificationViews(curMusicInfoPtr, notification.app, playstat);
            newNotification.bigContentView = notification.createBigNotificationViews(curMusicInfoPtr, notification.app, playstat);
        } else if (Build.VERSION.SDK_INT >= 16) // Android 4.1+, JellyBean
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(notification.app);

            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setAutoCancel(false);
            builder.setOngoing(true);

            oldNotification = newNotification = builder.build();
            newNotification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

            newNotification.contentView = notification.createNotificationViews(curMusicInfoPtr, notification.app, playstat);
            newNotification.bigContentView = notification.createBigNotificationViews(curMusicInfoPtr, notification.app, playstat);
        } else if (Build.VERSION.SDK_INT >= 11)  // Android 3.0+ Honeycomb
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(notification.app);
            //set icon to notification bar
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            oldNotification = newNotification = builder.build();
            newNotification.contentView = notification.createNotificationViews(curMusicInfoPtr, notification.app, playstat);
        } else if (Build.VERSION.SDK_INT >= 9)  // Android 2.3+ (Since API 9: Android 2.3 (GINGERBREAD))
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(notification.app);
            RemoteViews mainView = new RemoteViews(notification.app.getPackageName(), R.layout.notification_gb);
            // GetTitleDefault supplies "JMusic Player" in place of a title; the artist line has no
            // such default.
            mainView.setTextViewText(R.id.noti_titleText, CMusicInfo.GetTitleDefault(curMusicInfoPtr, "JMusic Player"));
            mainView.setTextViewText(R.id.noti_artistText, CMusicInfo.GetArtist(curMusicInfoPtr));

            // Add All Listener
            Intent iconIntent = new Intent(notification.app, MainActivity.class);
            // Request code 0 with the same target activity and FLAG_UPDATE_CURRENT resolves to one
            // PendingIntent, so the icon click and the content intent below share it.
            PendingIntent iconPendingIntent = PendingIntent.getActivity(notification.app, 0, iconIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mainView.setOnClickPendingIntent(R.id.noti_icon, iconPendingIntent);

            // Add Album Cover Image
            notification.setNotificationImage(mainView, R.id.noti_icon, notification.app.getCachedAlbumImageFilePath("icon"), R.mipmap.ic_widget_notification);
            // The background image gets 0 as its fallback resource, while the icon falls back to
            // the widget notification mipmap.
            notification.setNotificationImage(mainView, R.id.noti_bkImage, notification.app.getCachedAlbumImageFilePath("gray"), 0);

            // Add Main Intent
            Intent mainIntent = new Intent(notification.app, MainActivity.class);
            PendingIntent mainPendingIntent = PendingIntent.getActivity(notification.app, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            //set icon to notification bar
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentIntent(mainPendingIntent);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setContent(mainView);
            oldNotification = newNotification = builder.build();
            // Set again after build so the custom view is the notification's content.
            newNotification.contentView = mainView;
        }
        if (shouldStartForeground)
            startForeground(777, oldNotification);
        else
        {
            NotificationManager nm = (NotificationManager) notification.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the same id 777 updates the shown notification in place.
            nm.notify(777, oldNotification);
        }

        // Pairs with the GetCurrentMusicInfoPtr call above; runs even when that pointer stayed 0.
        CMusicInfo.Release(curMusicInfoPtr);
    }

    // handles service-internal messages on the main thread
    private final Handler mHandlerService = new Handler()
    {
        @Override
        public void handleMessage(Message m)
        {
            int msg = m.what;
            // Codes other than the two SVCMSG values go to Handler's default handleMessage, which
            // does nothing.
            switch (msg)
            {
                case SVCMSG_PLAY_DONE:
                    onSvcMsgPlayDone();
                    break;
                case SVCMSG_PLAY_ONNEWPOS:
                    onSvcMsgOnNewPos();
                    break;
                default:
                    super.handleMessage(m);
            }
        }
    };

    private void onSvcMsgPlayDone()
    {
        // Moves to the next track in native code, passing CJukeBox.PLAYSTATUS_REASON_BY_AUTONEXT
        // as the reason parameter.
        nOnSendMessage(mPlayServiceContextPtr, PLAY_NEXT, 0, CJukeBox.PLAYSTATUS_REASON_BY_AUTONEXT);
    }

    private void onSvcMsgOnNewPos()
    {
    }

    /**
     * Any message code handled by mHandlerService can be passed.
     */
    public void sendServiceMessage(int what, int param1, int param2)
    {
        Message m = Message.obtain(null, what, param1, param2);
        // Messages are handled in posting order on mHandlerService's looper thread, not on the
        // caller's.
        mHandlerService.sendMessage(m);
    }

    BroadcastReceiver mReceiverHeadsetPlug = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // ACTION_HEADSET_PLUG extras: state 1 means plugged and 0 unplugged; a missing state
            // reads as 0 and leads to no action.
            int state = intent.getIntExtra("state", 0);
            String name = intent.getStringExtra("name");
            int microphone = intent.getIntExtra("microphone", 0);

            String debugLog = String.format(Locale.getDefault(), "onReceive action[%s] state[%d] name[%s] microphone[%d]", intent.getAction(), state, name, microphone);

            if (state == 1)    // plugged in earphone
            {
                // Only ever lowers the volume: with a stored headset maximum of 8, a current
                // volume of 12 is set to 8 while a volume of 5 is left alone.
                if (CMyVisOverlay.IsAnyTypeHeadsetOn(context))
                {
                    // A new CJMusicPrefDb is built from the application context on each plug
                    // event.
                    CJMusicPrefDb db = new CJMusicPrefDb((Application) (context.getApplicationContext()));
                    int dbVolume = db.getMaxVolOnHeadset();
                    int streamVolume = CMyVisOverlay.GetCurStreamVolume(context);
                    if (streamVolume > dbVolume)
                    {
                        CMyVisOverlay.SetStreamVolume(context, dbVolume);
                        debugLog = String.format(Locale.getDefault(), "volume changed %d=>%d", streamVolume, dbVolume);
                    }
                }
            }
        }
    };
}
