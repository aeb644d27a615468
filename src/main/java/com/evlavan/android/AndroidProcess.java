package com.evlavan.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class AndroidProcess {

	/**
	 * Name of the calling process, for example "<package>:player" for a service declared with
	 * android:process=":player". Falls back to the application's process name, then to the
	 * package name, so it never returns null.
	 */
	public static String getProcessName(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String name = Application.getProcessName();
			if (name != null && name.length() > 0)
				return name;
		}

		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = (manager != null) ? manager.getRunningAppProcesses() : null;
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid && info.processName != null)
					return info.processName;
			}
		}

		String name = context.getApplicationInfo().processName;
		return (name != null) ? name : context.getPackageName();
	}
}
