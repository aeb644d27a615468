/*
 * Application base that keeps a registration-ordered list of activities, the thread that
 * constructed it, a Handler bound to that thread, and display metrics taken from the first
 * registered activity. The last registered activity counts as the top one. Subclasses implement
 * OnAction; SendAction runs it on the main thread from any thread and waits for its int result,
 * while RunOnUIThread does the same for a Runnable without waiting.
 */
package com.evlavan.android;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class CMyApplication extends Application {
	  
	public CDisplayMetrics mDisplayMetrics = null;
	/**
	 * Both are captured while the Application is constructed on the main thread, so mHandler posts
	 * to the main Looper and IsMainThread compares against that thread.
	 */
	Handler mHandler = new Handler();
	Thread mMainThread = Thread.currentThread();
	/**
	 * Activities in registration order; duplicates are kept.
	 */
	protected ArrayList<CMyActivityAbst> mActivityList = new ArrayList<CMyActivityAbst>();

	/**
	 * Returns the live list, so changes made by callers alter the registration state.
	 */
	public ArrayList<CMyActivityAbst> GetActivities() {
		return this.mActivityList;
	}

	/**
	 * Matches the exact runtime class only; a subclass of cls does not match, and the first match
	 * in registration order wins.
	 */
	public Activity GetActivityByClass(Class<?> cls) {
		CMyActivityAbst activity = null;
        int count = this.mActivityList.size();
        for (int i = 0; i < count; i++) {
        	activity = this.mActivityList.get(i);
        	Class<?> objClass = activity.getClass();
        	if ((objClass != null) && (cls == objClass)) {
        		return activity;
        	}
        }
		return null;
	}

	public Handler GetHandler() {
		return this.mHandler;
	}

	/**
	 * get Main Thread
	 * @return Thread object
	 */
	public Thread GetMainThread() {
		return this.mMainThread;
	}

	public Handler GetNewHandler() {
		return null;
	}

	public Activity GetTopActivity() {
		Activity activity = null;
		if (this.mActivityList.size() > 0) {
			activity = this.mActivityList.get(this.mActivityList.size() - 1);
		}
		return activity;
	}

	public boolean IsMainThread() {
	    if (mMainThread == null) {
            return false;
        }
	    if ( mMainThread == Thread.currentThread() ) {
			return true;
		}
		return false;
	}

	/**
	 * Sizes the buffer from available() and reads into it once; a zero estimate or an IOException
	 * gives null.
	 */
	public byte[] LoadAssetData(String fileName) {
		AssetManager assetManager = getAssets();
		byte[] assetData = null;

		try {
			InputStream is = assetManager.open(fileName);
			int nLen = is.available();
			if (nLen > 0) {
				assetData = new byte[nLen];
				is.read(assetData);
			} else {
				assetData = null;
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return assetData;
	}

	public abstract int OnAction(int action, int param1, int param2);

	public boolean RegisterActivity(CMyActivityAbst act) {
		if ( act == null) {
			return false;
		}
		
		boolean isAdded = false;

		
		// Metrics are captured once, from the first activity registered, and are not refreshed by
		// later registrations.
		if (this.mDisplayMetrics == null) {
			this.mDisplayMetrics = new CDisplayMetrics();
			DisplayMetrics metrics = this.mDisplayMetrics;
			Display display = act.getWindowManager()
					.getDefaultDisplay();
			display.getMetrics(metrics);
		}
		isAdded = this.mActivityList.add(act);
		return isAdded;
	}

	public void RunOnUIThread(Runnable run) {
		// Runs inline when already on the main thread; otherwise the Runnable is queued and this
		// method returns at once.
		if (this.mMainThread == Thread.currentThread()) {
		    // 当前用线程是主线程
			run.run();
		} else {
			this.mHandler.post(run);
		}
	}

	/**
	 * On the main thread OnAction runs directly. Otherwise this thread blocks until the runnable
	 * posted to the main thread has run it, and returns 0 if interrupted.
	 */
	public int SendAction(int action, int p1, int p2) {
		if (IsMainThread()) {
			return OnAction(action, p1, p2);
		}
		// Always the main-thread handler: one on this thread's own Looper would never run the
		// runnable while this thread waits.
		Handler handler = GetHandler();
		
		if ( handler == null ) {
			return 0;
		}
		final Lock lock = new ReentrantLock();
		final Condition condition = lock.newCondition();
		final int actionType = action;
		final int param1 = p1;
		final int param2 = p2;
		// Per call, so concurrent callers each wait for and return their own result.
		final int[] sigValue = {0};
		final int[] result = {0};
		
		// The lock is taken before posting, so the runnable cannot set sigValue and signal before
		// this thread waits. await releases the lock while waiting.
		lock.lock();
		
		handler.post(new Runnable() {
				@Override
				public void run() {
					lock.lock();
					try {
							result[0] = OnAction( actionType, param1, param2);
							sigValue[0] = 1;
							condition.signal();
					} finally {
						lock.unlock();
					}
				}
			});
		
		try {
			// Loops on the flag so that a spurious wakeup cannot return before OnAction has run.
			while (sigValue[0] == 0) {
				condition.await();
			}
			return result[0];
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		// Reached only when the wait was interrupted; the posted OnAction may still run later on
		// the main thread.
		return 0;
	}

	public boolean UnregisterActivity(Activity act) {
		// Removes the first entry equal to act; returns false if it was never registered.
		return this.mActivityList.remove(act);
	}

	@Override
	public void finalize() {
	}

	public String getCacheDirPath() {
		String path = "";
		try {
			File dir = getCacheDir();
			path = dir.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	public String getDataDirPath() {
		String path = "";
		File dir = getDir("dataDir", MODE_PRIVATE);
		path = dir.getAbsolutePath();
		return path;
	}

	public CDisplayMetrics getDisplayMetrics() {
		return this.mDisplayMetrics;
	}
}
