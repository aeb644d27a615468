/*
 * Serves as the Application for both the UI and player-service processes, which onCreate tells
 * apart by process name before creating matching native contexts. Both processes start and bind
 * MyPlayerService; once connected, each registers a callback, and the UI process passes the
 * service's shared memory to native code. Service responses go to a main-thread Handler that, for
 * play status and file changes, informs native code and in the service process refreshes
 * notification and widgets, then relays every message to each registered activity. The UI process
 * offers equalizer accessors on its native context and cmd methods forwarding player commands to
 * the service.
 */
package com.bravitra.jamssoft.jmusic;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.annotation.Keep;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.evlavan.android.AndroidProcess;
import com.evlavan.android.CAndroidSharedMem;
import com.evlavan.android.CJAndroid;
import com.evlavan.android.CMyApplication;

import java.util.Locale;
import java.util.Vector;

import junit.framework.Assert;

/**
 * Keep stops the code shrinker from removing or renaming this class and its members.
 */
@Keep
public class MyApplication extends CMyApplication {
    private static final String	TAG = "MyApplication";
    static {
        // Loads libJMusic when the class is initialised, so the native methods below are linked
        // before first use; if the library cannot be found, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("JMusic");
    }

    /**
     * Dangerous permissions grouped in one array: reading external storage, reading phone state
     * and recording audio.
     */
    public static final String[] THIS_APP_PERMISSION = {
            Manifest.permission.READ_EXTERNAL_STORAGE
            ,Manifest.permission.READ_PHONE_STATE
            ,Manifest.permission.RECORD_AUDIO
    };

    /**
     * Native context made by nNewCommonContext in onCreate for either kind of process; the service
     * process reads its preference pointer from it.
     */
    public long                     mCommonContextPtr = 0;
    /**
     * Set equal to mNativeUserInterfaceContextPtr in onCreate_UiProcess; it is the context handed
     * to nServiceConnected, nOnMessage, rescans and the music item lookup.
     */
    public long 	                mNativePtr = 0;				///< Pointer to native application context.
    public long                     mNativeUserInterfaceContextPtr = 0; ///< Pointer to native user interface context.
    public long						mNativeServiceContextPtr = 0;   	///< Pointer to native service context.
    public long                     mNativeAndroidPrefPtr = 0;      	///< Pointer to Android Prefer, Application Specific preference structure.

    /**
     * Decided once in onCreate from the process name; the equalizer accessors, the
     * service-connection steps and the shared-memory lookup all branch on it.
     */
    boolean							mIsServiceProcess = false;          ///< true if process is service.
    String                          m_strPrefDbFilePath = "";           ///< full file path of pref db.

    IBinder                         mIBinder;                       ///< binder of the connected player service.
    IMyPlayerService                mIPlayerService;                ///< Player Service interface.
    MyPlayerService                 mPlayerService = null;          ///< Bounded Player Service instance. null means detached state.
    /**
     * Activities registered by addActivity, held without duplicates; mHandler relays each message
     * to all of them in insertion order.
     */
    Vector<Activity>                mRunningActivities = new Vector<>();    ///< running activities
    CMyMediaButton                  mMediaButton = null;            ///< media button.
    /**
     * Built in onCreate_PlayerService and passed to CMyMediaButton.create, so it exists only in
     * the service process.
     */
    CMyCallBackMediaButton          mMediaButtonCallBack;
    boolean                         mShowToast = true;              ///< false suppresses toast messages.

    public static native long nGetSharedMemContextPtr(long selfContextPtr);
    protected static native boolean nSaveEqualizerToPref(long nativeContextPtr);
    protected static native boolean nLoadEqualizerFromPref(long nativeContextPtr, long nativeAndroidPrefPtr);
    protected static native float nGetEqualizerPreampGain(long nativeContextPtr);
    protected static native float nGetEqualizerBandGain(long nativeContextPtr, int index);
    protected static native void nSetEqualizerBandInfo(long nativeContextPtr, int index, int unused, float fHz, float fBw, float fDb);
    protected static native void nSetEqualizerPreampGain(long nativeContextPtr, float fDb);
    protected static native String nGetEqualizerPresetName(long nativeContextPtr);
    protected static native boolean nSetEqualizerPreset(long nativeContextPtr, String strSavedPreset);
    protected static native boolean nIsEqualizerEnabled(long nativeContextPtr);
    protected static native void nEnableEqualizer(long nativeContextPtr, boolean bEnable);
    protected static native float nGetLeftRightBalanceValue(long nativeContextPtr);
    protected static native void nSetLeftRightBalanceValue(long nativeContextPtr, float fValue);
    protected static native float nGetEqualizerStereoEnhancerFactor(long nativeContextPtr);
    protected static native void nSetEqualizerStereoEnhancerFactor(long nativeContextPtr, float fValue);
    protected static native long nGetMusicItemManagerPtr(long nativeContextPtr, boolean bFromPref, String strPlaylistId); ///< get ref of Music Item Manager
    protected native void nRescanMedia(long nativeContextPtr, Handler handler);
    protected native long nNewCommonContext(boolean bService);
    protected native int  nOnMessage(long nativeContextPtr, int message, int arg1, int arg2);
    protected native long nInitialize();
    protected native long nOnCreate();
    protected native void nServiceConnected(long nativeContextPtr, long nativeSharedMemPtr);
    protected native void nServiceDisconnected(long nativeContextPtr);

    static public String[] TEST_DEVICES = {
            "E3B13CDBEFEC13103E28A9CD5C480D43"
            ,"6A8D3BF3AD25EF38A8729AB3F2C60A3C"
            ,"DD1B89D9FE06B425CA6D436259E51E8F"
            ,"0A3462B0EE8B38A6742619517D354B37"
    };

    /**
     * Returns a fresh AdRequest.Builder with nothing added to it; the throw and catch only log the
     * text "Release Build" through CJAndroid.LOGE.
     */
    static public AdRequest.Builder GetNewAdmobBuilder() {
        AdRequest.Builder newBuilder = new AdRequest.Builder();

        try {
            throw new Exception("Release Build");
        } catch (Exception e) {
            CJAndroid.LOGE(TAG, "%s", e.getMessage());
        }

        return newBuilder;
    }

    /**
     * Shared by both processes' bindService calls; its callbacks run on the main thread after
     * onCreate has returned, so no proxy is available during onCreate itself.
     */
    private ServiceConnection  	    mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.e(TAG, String.format("Service has connected[%s]", className.toShortString()));
            MyApplication application = MyApplication.this;
            // asInterface turns the raw binder into the proxy used by the cmd and message methods;
            // from here mIPlayerService stays non-null until a disconnect.
            mIPlayerService = IMyPlayerService.Stub.asInterface(service);
            mIBinder = service;
            try {
                // Registered before the descriptor step, so responses from the service reach
                // mHandler even if fetching the descriptor below throws.
                mIPlayerService.registerCallback(mCallback);
                // Only the UI process maps the service's shared memory; the service process stops
                // after registering its callback.
                if (!mIsServiceProcess) {
                    ParcelFileDescriptor serviceParcelFileDescriptor = mIPlayerService.getFileDescriptor();
                    // Without a descriptor, native code is still told the service connected, with
                    // 0 in place of a shared memory pointer.
                    if (serviceParcelFileDescriptor == null) {
                        Log.e(TAG, "Filedescriptor is Null");
                        application.nServiceConnected(application.mNativePtr, 0);
                    } else {
                        int fd = CAndroidSharedMem.GetFD(serviceParcelFileDescriptor);
                        // GetSharedMemPtr yields the address of the mapped region, which is passed
                        // to native code alongside the UI context.
                        long p = CAndroidSharedMem.GetSharedMemPtr(serviceParcelFileDescriptor);
                        String szMessage = String.format("Getting Filedescriptor success fd[%d] ptr=[0x%08x]", fd, p);
                        application.nServiceConnected(application.mNativePtr, p);
                        // The mapping outlives the descriptor, which is closed once mapped.
                        try { serviceParcelFileDescriptor.close(); } catch (java.io.IOException e) { }
                    }
                }
            } catch (RemoteException e) {
                // A remote failure only prints the trace; mIPlayerService keeps the proxy assigned
                // above.
                e.printStackTrace();
            }
        }

        // Android calls this when the service's process is lost, not on unbind; the UI process
        // tells native code, and clearing the proxy makes post and send calls log instead of
        // calling out.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "Service has unexpectedly disconnected");
            MyApplication application = MyApplication.this;
            if (!mIsServiceProcess)
                application.nServiceDisconnected(application.mNativePtr);
            mIPlayerService = null;
        }
    };

    /**
     * AIDL callbacks from the other process arrive on a binder thread. onResponseMessage therefore
     * only posts its what, arg1 and arg2 to mHandler.
     */
    IMyPlayerServiceCallback mCallback  = new IMyPlayerServiceCallback.Stub() {
        // Playback events are ignored; only onResponseMessage delivers data into this process.
        @Override
        public void onPlaybackEvent(final int event) {
        }

        @Override
        public void onResponseMessage(int what, int arg1, int arg2) {
            // Message.obtain takes a pooled message with no target; sendMessage assigns mHandler
            // as target, so handleMessage runs on the main thread rather than the binder thread.
            Message msg = Message.obtain(null, what, arg1, arg2);
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Built with the no-argument constructor, so it is tied to the looper of the thread
     * constructing the application, the main thread; responses, rescans and relays are handled
     * there in order.
     */
    private final Handler			mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String.format("onHandleMessage( %d, %d, %d )", msg.what, msg.arg1, msg.arg2);
            MyApplication application = MyApplication.this;
            // player events: the service process also refreshes notification and widgets
            switch (msg.what) {
                // Relies on mPlayerService being non-null in the service process, since it is
                // dereferenced before native code sees the message.
                case MyPlayerService.RESPONSE_PLAY_STATUS_CHANGED: {
                    if (application.mIsServiceProcess) {
                        application.mPlayerService.showNotification(application, false);
                        CMyWidget2Provider.updateAllWidgets(application);
                    }

                    // Native code receives the same what, arg1 and arg2 through the context in
                    // mNativePtr.
                    int nOnMessage = application.nOnMessage(application.mNativePtr, msg.what, msg.arg1, msg.arg2);
                } break;
                // Handled like a status change, so native code learns of the new file after
                // notification and widgets update.
                case MyPlayerService.RESPONSE_PLAY_FILE_CHANGED: {
                    if (application.mIsServiceProcess) {
                        application.mPlayerService.showNotification(application, false);
                        CMyWidget2Provider.updateAllWidgets(application);
                    }

                    int nOnMessage = application.nOnMessage(application.mNativePtr, msg.what, msg.arg1, msg.arg2);
                } break;
                // Any other what, such as MESSAGE_MEDIA_RESCANED from rescanMedia, skips native
                // code and goes straight to the activity relay.
                default:
                    break;
            }

            // relay to activities
            for (Activity activity : application.mRunningActivities) {
                try {
                    // An activity that does not implement IPlayerServiceResponsor throws
                    // ClassCastException here; the catch logs it and the loop goes on to the next
                    // activity, as it does for any exception from onHandleMessage.
                    IPlayerServiceResponsor responser = (IPlayerServiceResponsor) activity;
                    if (responser != null) {
                        responser.onHandleMessage(msg.what, msg.arg1, msg.arg2);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Exposes mHandler so other code can inject messages that take the same native and activity
     * route as service responses.
     */
    public Handler getHander() {
        return mHandler;
    }

    CJMusicPrefDb getPrefDb() {
        // Builds a new CJMusicPrefDb on every call; nothing is cached here.
        return new CJMusicPrefDb(this);
    }

    public void addActivity(Activity activity) {
        int nIndex;
        // Adds the activity only if absent, so repeated calls leave a single entry and it receives
        // each relayed message once.
        nIndex = mRunningActivities.indexOf(activity);
        if (nIndex < 0) {
            mRunningActivities.add(activity);
            String szMessage = String.format("addActivity.. after add activity count = %d", mRunningActivities.size());
        }
    }

    public long getMusicItemManagerPtr(boolean bRandomPlay, String strPlaylistId) {
        // Passes bRandomPlay as the native bFromPref argument with the playlist id and returns the
        // native pointer as is.
        return nGetMusicItemManagerPtr(mNativePtr, bRandomPlay, strPlaylistId);
    }

    public void showMusicListActivity() {
        Intent i = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context;
        // REORDER_TO_FRONT and SINGLE_TOP bring an existing MainActivity forward instead of
        // stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    public void removeActivity(Activity activity) {
        // Removes the first matching entry; an activity not in the list leaves it unchanged.
        mRunningActivities.remove(activity);
        String szMessage = String.format("removeActivity.. after remove activity count = %d", mRunningActivities.size());
    }

    public void showSplashScreen4MediaScan() {
        Intent i = new Intent(this, SplashScreenActivity.class);
        // NEW_TASK is needed because the application context is not an activity; the extra
        // "reason" tells the splash screen to start a rescan.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra( "reason", SplashScreenActivity.SHOW_REASON_START_RESCAN );
        startActivity(i);
    }

    public void rescanMedia(Handler handler) {
        nRescanMedia(mNativePtr, handler);
        // Queued only after nRescanMedia returns; mHandler then relays it to every registered
        // activity without calling native code.
        mHandler.sendEmptyMessage(MyPlayerService.MESSAGE_MEDIA_RESCANED);
    }

    // ================================ Equalizer API
    public void enableEqualizer(boolean bEnable) {
        // assertTrue throws junit's AssertionFailedError in the service process, whereas the later
        // accessors only log and return a default.
        Assert.assertTrue( !mIsServiceProcess );  // must be called in non-service process.
        // mNativeUserInterfaceContextPtr is set only by onCreate_UiProcess, which is why these
        // accessors require the UI process.
        nEnableEqualizer(mNativeUserInterfaceContextPtr, bEnable);
    }

    public boolean isEqualizerEnabled() {
        Assert.assertTrue( !mIsServiceProcess );  // must be called in non-service process.
        return  nIsEqualizerEnabled(mNativeUserInterfaceContextPtr );
    }
    // SetValue methods should be called from activity process.
    public void setEqualizerPreampGain(float fDb) {
        if ( mIsServiceProcess )
            Log.e(TAG, "setEqualizerPreampGain called in service process");
        else
            nSetEqualizerPreampGain(mNativeUserInterfaceContextPtr, fDb);
    }

    /**
     * Returns 0.0f in the service process without calling native code.
     */
    public float getEqualizerPreampGain() {
        float fResult = 0.0f;
        if ( mIsServiceProcess )
            Log.e(TAG, "setEqualizerPreampGain called in service process");
        else
            fResult = nGetEqualizerPreampGain(mNativeUserInterfaceContextPtr);
        return fResult;
    }

    /**
     * Returns 0.0f in the service process; otherwise nBandIndex passes unchecked to native code.
     */
    public float getEqualizerBandGain(int nBandIndex) {
        float fResult = 0.0f;
        if ( mIsServiceProcess )
            Log.e(TAG, "setEqualizerBandInfo called in service process");
        else
            fResult = nGetEqualizerBandGain(mNativeUserInterfaceContextPtr, nBandIndex);
        return fResult;
    }

    /**
     * All five values go to native code unchecked; in the service process the call only logs.
     */
    public void setEqualizerBandInfo(int nBandIndex, int unused, float fHz, float fBw, float fDb) {
        if ( mIsServiceProcess )
            Log.e(TAG, "setEqualizerBandInfo called in service process");
        else
            nSetEqualizerBandInfo(mNativeUserInterfaceContextPtr, nBandIndex, unused, fHz, fBw, fDb);
    }

    /**
     * Falls back to "CUSTOM" in the service process, where the thrown exception only carries the
     * text to the log in the catch.
     */
    public String getEqualizerPresetName() {
        String strResult = "CUSTOM";
        try {
            if ( mIsServiceProcess )
                throw new Exception("setEqualizerBandInfo called in service process");
            else
                strResult = nGetEqualizerPresetName(mNativeUserInterfaceContextPtr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return strResult;
    }

    /**
     * Returns the native success flag, or false in the service process.
     */
    public boolean setEqualizerPreset(String presetName) {
        boolean bResult = false;
        try {
            if ( mIsServiceProcess )
                throw new Exception("setEqualizerBandInfo called in service process");
            else
                bResult = nSetEqualizerPreset(mNativeUserInterfaceContextPtr, presetName);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return  bResult;
    }

    /**
     * Returns 0.0f in the service process via the same throw-and-catch route to the log.
     */
    public float getLeftRightBalanceValue() {
        float fResult = 0.0f;
        try {
            if ( mIsServiceProcess )
                throw new Exception("setEqualizerBandInfo called in service process");
            else
                fResult = nGetLeftRightBalanceValue(mNativeUserInterfaceContextPtr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return fResult;
    }

    /**
     * In the service process only logs; otherwise hands fValue to native code unchecked.
     */
    public void setLeftRightBalanceValue(float fValue) {
        try {
            if ( mIsServiceProcess )
                throw new Exception("setEqualizerBandInfo called in service process");
            else
                nSetLeftRightBalanceValue(mNativeUserInterfaceContextPtr, fValue);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns 0.0f in the service process, else the native factor.
     */
    public float getEqualizerStereoEnhancerFactor() {
        float fResult = 0.0f;
        try {
            if ( mIsServiceProcess )
                throw new Exception("setEqualizerBandInfo called in service process");
            else
                fResult = nGetEqualizerStereoEnhancerFactor(mNativeUserInterfaceContextPtr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return fResult;
    }

    public void setEqualizerStereoEnhancerFactor(float fValue) {
        if ( mIsServiceProcess )
            Log.e(TAG, "setEqualizerBandInfo called in service process");
        else
            nSetEqualizerStereoEnhancerFactor(mNativeUserInterfaceContextPtr, fValue);
    }

    /**
     * Unlike the other accessors, this makes no process check and calls native code with the UI
     * context pointer in either process.
     */
    public void saveEqualizerToPref() {
        nSaveEqualizerToPref(mNativeUserInterfaceContextPtr);
    }

    // ================================ End of Equalizer API
    @Override
    public void onCreate() {
        super.onCreate();

        // The service process's name ends with ":player"; any other name, such as the main package
        // process, takes the UI path.
        mIsServiceProcess = ( AndroidProcess.getProcessName( this ).endsWith(":player") ? true : false );
        // Path is the app files directory plus "/pref.db"; it is only stored here.
        m_strPrefDbFilePath = getFilesDir() + "/pref.db";
        // Created before either branch, since onCreate_PlayerService reads the preference pointer
        // from it.
        mCommonContextPtr = nNewCommonContext( mIsServiceProcess );

        String szAppId = new String( String.format("Common Context Pointer = %d", mCommonContextPtr) );
        if ( !mIsServiceProcess )
            onCreate_UiProcess();
        else
            onCreate_PlayerService();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // mMediaButton is created only in the service process, hence the null check.
        if ( mMediaButton != null )
            mMediaButton.release();
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    protected void onCreate_PlayerService() {
        // Starting before binding keeps the service running as a started service after an unbind.
        startService(new Intent(this, MyPlayerService.class));
        // wait a moment for the service to start
        try {
            // The sleep blocks this process's main thread for one second before binding.
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        // BIND_AUTO_CREATE creates the service if it is not running yet; the connection callback
        // arrives later on the main thread.
        bindService(new Intent(this, MyPlayerService.class), mServiceConnection, BIND_AUTO_CREATE);
        try {
            // The service's onCreate, which sets mNativeServiceContextPtr, runs only after this
            // onCreate returns; the preferences belong to the common context made above.
            mNativeAndroidPrefPtr = CMyApplicationContextJNI.nGetAndroidPrefPtr(mCommonContextPtr);
            // A zero pointer is only logged; the media button setup below runs either way.
            if ( mNativeAndroidPrefPtr == 0 ) {
                String szMessage = String.format("Service Part mNativeAndroidPrefPtr[0x%08x] commonContextPtr=[0x%08x]", mNativeAndroidPrefPtr, mCommonContextPtr);
                Log.e(TAG, szMessage);
            } else {
                String szMessage = String.format("Service Part mNativeAndroidPrefPtr[0x%08x]", mNativeAndroidPrefPtr);
            }
        } catch ( Exception e ) {
            Log.e(TAG, e.getMessage());
        }

        // Built first because CMyMediaButton.create takes it as an argument.
        mMediaButtonCallBack = new CMyCallBackMediaButton(this);
        mMediaButton = CMyMediaButton.create(MyApplication.this, mMediaButtonCallBack);
    }

    protected void onCreate_UiProcess() {
        // nInitialize creates the UI native context, shared with mNativePtr so message handling
        // and equalizer calls use the same context.
        mNativeUserInterfaceContextPtr = nInitialize();
        mNativePtr = mNativeUserInterfaceContextPtr;
        // start the service first as a STARTED service. and then bind to service.
        Intent startIntent = new Intent(this, MyPlayerService.class);  // start player service
        startService(startIntent);

        bindService(new Intent(this, MyPlayerService.class), mServiceConnection, BIND_AUTO_CREATE);  // this will start the player service if service was not started yet.

        // Retrieve prefer pointer
        mNativeAndroidPrefPtr = CMyApplicationContextJNI.nGetAndroidPrefPtr(mNativeUserInterfaceContextPtr);

        String szMessage = String.format("mNativeAndroidPrefPtr[0x%08x]", mNativeAndroidPrefPtr);
    }

    /**
     * Returns nothing to the caller; when the service is not connected the request is dropped
     * after a log line.
     */
    public void postMessageToPlayerService(int msg, int arg1, int arg2) {
        if ( mIPlayerService == null )
            Log.e(TAG, "Service is not connected");
        else {
            try {
                mIPlayerService.postMessage(msg, arg1, arg2);
            } catch (RemoteException e) {
                Log.e(TAG, "postMessage to Player Service failure");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the service's reply, or -1 when not connected or when the remote call fails.
     */
    public int sendMessageToPlayerService(int msg, int arg1, int arg2) {
        int nResult = -1;
        if ( mIPlayerService == null )
            Log.e(TAG, "Service is not connected");
        else {
            try {
                nResult = mIPlayerService.sendMessage(msg, arg1, arg2);
            } catch (RemoteException e) {
                Log.e(TAG, "postMessage to Player Service failure");
                e.printStackTrace();
            }
        }
        return nResult;
    }

    /*
     * @description get the cached or optimized album art image file path.
     * @param szFileType "icon", "gray", or any other value for the optimized image.
     * @return if error, returns "". 
     */
    public String getCachedAlbumImageFilePath( String szFileType ) {
        // Example: in the UI process with type "gray" and a gray index of 7, the result is the
        // files directory followed by "/7"; a null type throws NullPointerException, which is
        // caught, giving "".
        String szResult = "";
        
        try {
            long nSharedMemContextPtr = 0;
            // Each process reaches the shared memory through its own native context: the service
            // context in the service process, the UI context otherwise.
            if ( mIsServiceProcess )
                nSharedMemContextPtr = CMyServiceContextJNI.GetSharedMemPtr( mNativeServiceContextPtr ); // Retrieve shared memory pointer from local service context.
            else 
                nSharedMemContextPtr = CMyApplicationContextJNI.nGetSharedMemPtr( mNativePtr );            
            // A zero pointer means no shared memory is reachable, so the throw sends control to
            // the catch and "" is returned.
            if ( nSharedMemContextPtr == 0 )
                throw new Exception("share mem. ptr. is null");
            
            int nFileIndex = 0;
            if ( szFileType.equals("icon") )
                nFileIndex = CMySharedMemContextPtrJNI.GetIconFileIndex( nSharedMemContextPtr );
            else if ( szFileType.equals("gray") )
                nFileIndex = CMySharedMemContextPtrJNI.GetGrayFileIndex( nSharedMemContextPtr );
            else
                nFileIndex = CMySharedMemContextPtrJNI.GetOptiFileIndex( nSharedMemContextPtr );
            // The index becomes a decimal file name directly under the files directory.
            String szBackupFilePath = String.format("%s/%d", getFilesDir(), nFileIndex);
            szResult = szBackupFilePath;
        } catch ( Exception e ) {
            Log.e(TAG, String.format("%s", e.getMessage()));
        }
        
        return szResult;
    }

    @Override
    public int OnAction(final int nOrder, int arg1, int arg2) {
        int nResult = 0;
        return nResult;
    }

    public void showToastShort(final String message) {
        // Hands the toast to RunOnUIThread; when mShowToast is false nothing is shown.
        if ( mShowToast )
            RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(MyApplication.this, message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        else
            new StringBuilder().append("disabled toast : [").append(message).append("]");
    }

    public void showToastShortParam(int nResourceID, Object... args) {
        // Resolves the resource string, then formats it like the String overload.
        String szText = getResources().getString(nResourceID);
        if (szText != null)
            showToastShortParam(szText, args);
    }

    public void showToastShortParam(String format, Object... args) {
        // Uses the default locale for formatting; too few args throw
        // MissingFormatArgumentException to the caller.
        String szMessage = String.format( Locale.getDefault(), format, args);
        showToastShort(szMessage);
    }

    public void showToastShort(int nReason) {
        // Maps a reason code to a message: 1 myerror_success, 0 myerror_unknown, 101
        // myerror_playlist_dbfail, 100 myerror_playlist_empty, anything else myerror_unspecified;
        // for example nReason 100 shows the empty-playlist text.
        int nRscId = R.string.myerror_unspecified;
        if ( nReason == 1 )
            nRscId = R.string.myerror_success;
        else if ( nReason == 0 )
            nRscId = R.string.myerror_unknown;
        else if ( nReason == 101 )
            nRscId = R.string.myerror_playlist_dbfail;
        else if ( nReason == 100 )
            nRscId = R.string.myerror_playlist_empty;

        String szText = getResources().getString(nRscId);
        if (szText == null)
            szText = "<null>";

        showToastShort(szText);
    }

    public void cmdPlayButtonClicked() {
        // Posts CMD_PLAYBUTTON_CLICKED with zero args and does not wait for a result.
        postMessageToPlayerService(MyPlayerService.CMD_PLAYBUTTON_CLICKED, 0, 0);
    }

    public void cmdPlayContent(String strAbsoluteFilePath, int nMusicId) {
        try {
            if ( mIPlayerService != null ) {
                // Calls playFile directly over the binder rather than through the message path;
                // without a connection it only logs.
                mIPlayerService.playFile(strAbsoluteFilePath, nMusicId);
            } else {
                Log.e(TAG, "mIPlayerService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public int cmdGetPlayStatusReason() {
        // Synchronous query; -1 means no connection or a remote failure.
        return sendMessageToPlayerService(MyPlayerService.GET_PLAY_STATUS_REASON, 0, 0);

    }

    public void cmdPlayPrevByUser() {
        // PLAYSTATUS_REASON_BY_USER in arg2 marks the request as coming from the user.
        postMessageToPlayerService(MyPlayerService.PLAY_PREV, 0, CJukeBox.PLAYSTATUS_REASON_BY_USER);
    }
    public void cmdPlayNextByUser() {
        postMessageToPlayerService(MyPlayerService.PLAY_NEXT, 0, CJukeBox.PLAYSTATUS_REASON_BY_USER);
    }

    public void cmdTogglePlayPause(int nReason) {
        // nReason travels in arg2; arg1 is always 0.
        postMessageToPlayerService(MyPlayerService.TOGGLE_PLAYPAUSE, 0, nReason);
    }

    public void cmdSetPlayPosition(int nPos) {
        // The position goes in arg1; arg2 is 0.
        postMessageToPlayerService(MyPlayerService.Set_PLAY_POS, nPos, 0);
    }

    /**
     * The three play-status commands share SET_PLAY_STATUS: arg1 selects stop (1), pause (2) or play (3),
     * and arg2 carries nReason.
     */
    public void cmdSetPlayStatusToPause(int nReason) {
        postMessageToPlayerService(MyPlayerService.SET_PLAY_STATUS, 2, nReason);
    }

    public void cmdSetPlayStatusToPlay(int nReason) {
        postMessageToPlayerService(MyPlayerService.SET_PLAY_STATUS, 3, nReason);
    }

    public void cmdSetPlayStatusToStop(int nReason) {
        postMessageToPlayerService(MyPlayerService.SET_PLAY_STATUS, 1, nReason);
    }

    public int cmdGetPlayStatus() {
        // Returns the status from the service, or -1 when unreachable.
        return sendMessageToPlayerService(MyPlayerService.GET_PLAY_STATUS, 0, 0);
    }

    public String cmdGetCurrentContentPath() {
        String szFile = "";

        try {
            // A null proxy raises NullPointerException, which the broad catch absorbs, so an
            // unconnected call returns "".
            szFile = mIPlayerService.getCurrentFilePath();
        } catch (Exception e) {
        }
        return szFile;
    }

    public String cmdGetPlayStatusText() {
        String szStatusText = "";
        try {
            // Only RemoteException is caught, so this needs a connected service; a remote failure
            // returns "".
            szStatusText = mIPlayerService.getPlayStatusText();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return szStatusText;
    }
}
