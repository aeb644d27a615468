/*
 * Static helpers for Android-facing code: they put images into RemoteViews, read screen, density
 * and memory figures, load text and bitmaps from assets, files and resources with optional
 * power-of-two downsampling, save bitmaps, query the media store and home-screen activities, hand
 * out view IDs and pin or release the screen orientation. The methods do not depend on one
 * another, except that SetImageOnRemoteView delegates to GetAppFilesUri4WidgetNotification on
 * Android N and later, and the LOG helpers share the IsDebug flag. Many loaders and savers catch
 * their own exceptions and return null or false instead of throwing.
 */
package com.evlavan.android;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.MediaStore;
import android.support.annotation.Keep;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class CJAndroid {
	public static final String TAG = "CJAndroid";

	/**
	 * Arguments for SetImageOnRemoteView. authority, grantPackages and flags are read only on
	 * Android N and later; filePath is used at every API level, and resId is a fallback image
	 * where 0 means none.
	 */
	public static class SetImageOnRemoteViewParam {
		public Context context;
		public RemoteViews remoteViews;
		public int viewId;
		public int resId;

		public String authority;
		public String filePath;
		public String[] grantPackages;
		public int flags;
	}

	/**
	 * Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS asks open system windows, such as the expanded
	 * notification shade, to close.
	 */
	public static void CloseNotificationArea(Context context) {
		Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.sendBroadcast(closeIntent);
	}

	/**
	 * 获取实现该文件需要访问权限的URI对象
	 * @param context 上下文
	 * @param authority Provider的Authority，在AndroidManifest.xml中定义，例如 ${applicationId}.provider
	 * @param actualPath 文件名
	 * @param grantPackages 需要授权访问的包名
	 * @param flags 授予URI权限的标记
	 * @return URI对象
	 */
	public static Uri GetAppFilesUri4WidgetNotification(Context context, String authority, String actualPath,
			String[] grantPackages, int flags) {
		// Stays null when the path is empty or FileProvider rejects it; the error is logged, not
		// thrown.
		Uri imageUri = null;
		try {
			// An empty path is turned into an exception so that it takes the same
			// log-and-return-null path as a FileProvider failure.
			if ((actualPath == null) || (actualPath.length() <= 0)) {
				throw new Exception("file path is empty or null");
			}
			imageUri = FileProvider
					.getUriForFile(context, authority, new File(actualPath));
			// Grants run after the URI is assigned, so if one grant throws, the URI is still
			// returned but the remaining packages get no grant.
			if (grantPackages != null) {
				for (int i = 0; i < grantPackages.length; i++) {
					context.grantUriPermission(grantPackages[i], imageUri, flags);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		return imageUri;
	}

	public static boolean SetImageOnRemoteView(SetImageOnRemoteViewParam param) {
		Uri imageUri = null;
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if ((param.filePath != null) && (param.filePath.length() > 0)) {
				imageUri = Uri.parse("file://" + param.filePath);
			}
		} else {
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				// 更新Notification,替换图片
				if ((param.filePath != null) && (param.filePath.length() > 0)) {
					imageUri = Uri.parse("file://" + param.filePath);
				}
			} else {
				imageUri = GetAppFilesUri4WidgetNotification(param.context, param.authority, param.filePath,
						param.grantPackages, param.flags);
			}
		}
		if (imageUri != null) {
			param.remoteViews.setImageViewUri(param.viewId, imageUri);
		} else {
			Log.e(TAG, "uri is null");
			// On failure the fallback resource is shown only when resId is non-zero, and false is
			// still returned even if that fallback was set.
			if (param.resId != 0) {
				param.remoteViews.setImageViewResource(param.viewId,
						param.resId);
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the package of each activity that handles MAIN with the HOME category; there is one
	 * entry per resolved activity, so a package with two such activities appears twice, and none
	 * gives an empty array.
	 */
	public static String[] GetInstalledLancherPackageName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.HOME");
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_ALL);
		String[] packageNames = new String[resolveInfos.size()];
		int i = 0;
		while (i < resolveInfos.size()) {
			packageNames[i] = resolveInfos.get(i).activityInfo.packageName;
			i += 1;
		}
		return packageNames;
	}

	public static String GetMemInfo(Context context) {
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();
		long nativeHeapSize = Debug.getNativeHeapAllocatedSize();
		// All figures are bytes: used is Java heap total minus free, max is the heap limit and
		// native is allocated native heap; e.g. total=8000000 and free=3000000 give used=5000000.
		return String.format("total=%d;free=%d;used=%d;max=%d;native=%d", new Object[] {
				Long.valueOf(totalMemory), Long.valueOf(freeMemory), Long.valueOf(totalMemory - freeMemory),
				Long.valueOf(maxMemory), Long.valueOf(nativeHeapSize) });
	}

	public static Drawable GetResDrawable(Context context, int resId) {
		Drawable drawable = null;
		try {
			// Before Lollipop the overload without a theme is used; on later levels the context
			// theme resolves theme-dependent attributes. Any exception yields null.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				drawable = context.getResources().getDrawable(resId);
				return drawable;
			}
			drawable = context.getResources().getDrawable(resId,
					context.getTheme());
			return drawable;
		} catch (Exception e) {
		}
		return drawable;
	}

	public static String GetResString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	public static float GetScreenDPI(Context context) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// Returns the smaller of the two axis densities, e.g. xdpi 403.4 and ydpi 402.0 give
		// 402.0.
		if (displayMetrics.xdpi < displayMetrics.ydpi) {
			return displayMetrics.xdpi;
		}
		return displayMetrics.ydpi;
	}

	/**
	 * Returns {widthPixels, heightPixels} of the default display, or null if the lookup throws.
	 */
	public static int[] GetScreenDemension(Activity activity) {
		int[] dimension = null;
		try {
			Display display = activity.getWindowManager()
					.getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			dimension = new int[] { displayMetrics.widthPixels,
					displayMetrics.heightPixels };
			return dimension;
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return dimension;
	}

	public static float GetScreenSize(Activity activity) {
		try {
			Display display = activity.getWindowManager()
					.getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			// Physical size in inches per axis, then the diagonal: 1080x1920 px at 400 dpi on both
			// axes gives 2.7 and 4.8 inches and a diagonal near 5.51. Any exception returns 0.
			float widthInches = displayMetrics.widthPixels
					/ displayMetrics.xdpi;
			float heightInches = displayMetrics.heightPixels
					/ displayMetrics.ydpi;
			return (float) Math.sqrt(Math.pow(widthInches, 2.0D)
					+ Math.pow(heightInches, 2.0D));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0.0F;
	}

	public static int GetSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String GetTextFromAsset(Activity activity, String fileName) {
		InputStream is;
		AssetManager assetManager = activity.getAssets();
		String assetData = null;
		try {
			StringBuilder builder = new StringBuilder();

			is = assetManager.open(fileName);
			// Lines are decoded as UTF-8 and appended without separators, so "a\nb" comes back as
			// "ab"; an IOException yields null.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			String nextLine;

			while ((nextLine = reader.readLine()) != null) {
				builder.append(nextLine);
			}
			reader.close();
			assetData = builder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return assetData;
	}

	public static Uri GetUriOfMediaFile(Context context, String fullPath) {
        Uri uri = null;
        // Looks up the image row whose DATA column equals fullPath exactly and builds a content
        // URI from its _ID; only the first match is used, and no match or a null cursor gives
        // null.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                null,
                MediaStore.Images.Media.DATA + " = ?", new String[] { fullPath }, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }

            cursor.close();
        }
        return uri;
    }

	/**
	 * Shared switch for the LOG helpers; LOGE and LOGW write nothing while it is false.
	 */
	public static boolean IsDebug = true;

	public static void LOGD(String tag, String format,
			Object... args) {
		if (IsDebug == true) {
			String.format(Locale.getDefault(), format, args);
		}
	}

	public static void LOGE(String tag, String format,
			Object... args) {
		// Formatting uses the default locale, so numbers follow the device language; e.g. %.2f of
		// 1.5 prints 1,50 under a German locale.
		if (IsDebug == true) {
			Log.e(tag,
					String.format(Locale.getDefault(), format, args));
		}
	}

	public static void LOGI(String tag, String format,
			Object... args) {
		if (IsDebug == true) {
			String.format(Locale.getDefault(), format, args);
		}
	}

	public static void LOGW(String tag, String format,
			Object... args) {
		if (IsDebug == true) {
			Log.w(tag,
					String.format(Locale.getDefault(), format, args));
		}
	}

	public static Bitmap LoadBitmapFromAsset(AssetManager assetManager,
			String fileName) {
		// Decodes at full size; null when the asset cannot be opened or decoded.
		Bitmap bitmap = null;
		try {
			InputStream inputStream = assetManager.open(fileName);
			bitmap = BitmapFactory
					.decodeStream(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static Bitmap LoadBitmapFromAsset(AssetManager assetManager,
			String fileName, int maxSize) {
		Bitmap bitmap = null;
		try {
			InputStream inputStream = assetManager.open(fileName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first pass only reads the dimensions into options, without allocating pixels.
			BitmapFactory.decodeStream(inputStream, null, options);

			int srcWidth = options.outWidth;
			int srcHeight = options.outHeight;
			int sampleSize = 1;
			// The bounds pass has consumed the stream, so it is rewound before the real decode.
			inputStream.reset();
			int dstWidth = srcWidth;
			int dstHeight;
			// Halves both sides while each is still at least twice maxSize, doubling sampleSize
			// each time; e.g. 2400x1800 with maxSize 500 stops at 1200x900 and sampleSize 2, since
			// 900 < 1000.
			for (dstHeight = srcHeight; (dstWidth >= maxSize * 2) && (dstHeight >= maxSize * 2); dstHeight = dstHeight >> 1) {
				dstWidth = dstWidth >> 1;
				sampleSize <<= 1;
			}
			String.format(
				   "LoadBitmapFromAsset() maxWH = %d inSampleSize=%d src[%dx%d] dst[%dx%d]", maxSize, sampleSize, srcWidth, srcHeight, dstWidth, dstHeight); 
			// The second pass decodes the pixels, subsampled by the power-of-two sampleSize.
			options.inJustDecodeBounds = false;
			options.inDither = true;
			options.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
		return bitmap;
	}

	public static Bitmap LoadImageFromFile(String filePath) { 
		return BitmapFactory.decodeFile(filePath);
	}

	public static Bitmap LoadImageFromFile(String filePath, int maxSize) {
		Bitmap bitmap = null;
		try {
			// A non-positive maxSize means no limit, so the file is decoded at full size.
			if (maxSize <= 0) {
				bitmap = LoadImageFromFile(filePath);
				return bitmap;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			// For a file that is not an image, the bounds pass leaves outWidth non-positive; this
			// is logged and null is returned.
			if ((options.outWidth <= 0) || (options.outWidth <= 0)) {
				throw new Exception("maybe not image file");
			}
			int width = options.outWidth;
			int height = options.outHeight;
			int sampleSize = 1;
			// A halving happens only while both sides are at least 2*maxSize, so no side is taken
			// below maxSize; e.g. 4000x3000 with maxSize 800 gives 2000x1500 and sampleSize 2.
			while ((width >= maxSize * 2) && (height >= maxSize * 2)) {
				width = width >> 1;
				height = height >> 1;
				sampleSize <<= 1;
			}
			options.inSampleSize = sampleSize;
			options.inDither = true;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(filePath, options);
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Overwrites the file at filePath and returns what Bitmap.compress reports; an IOException
	 * closes the stream and returns false. Lossless formats such as PNG ignore quality.
	 */
	public static boolean SaveBitmapToFile(String filePath,
			android.graphics.Bitmap bitmap, Bitmap.CompressFormat format,
			int quality) {
		FileOutputStream outputStream = null;
		boolean saved = false;
		File file = new File(filePath);
		try {
			outputStream = new FileOutputStream(file);
			saved = bitmap.compress(format, quality, outputStream);
			outputStream.close();
		} catch (IOException e) {
			Log.e("app", e.getMessage());
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			saved = false;
		}
		return saved;
	}

	/**
	 * Returns true only if the resource decodes to a bitmap and SaveBitmapToFile succeeds; when
	 * either step fails, the decoded bitmap is recycled.
	 */
	public static boolean SaveImageDrawableToFile(Context context,
			int resId, String filePath,
			Bitmap.CompressFormat format, int quality) {
		Bitmap bitmap = null;
		boolean saved = false;
		try {
			bitmap = BitmapFactory.decodeResource(
					context.getResources(), resId);
			if (bitmap == null) {
				throw new Exception("decode resource failure");
			}
			if (!SaveBitmapToFile(filePath, bitmap,
					format, quality)) {
				throw new Exception("save bmp to file failure");
			}
			saved = true;
		} catch (Exception e) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			e.printStackTrace();
		}
  		return saved;
	}

	/**
	 * Next ID to hand out; it starts at 1, so 0 is never returned.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Generates a view ID in the range 1..0x00FFFFFF.
	 *
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		// Reads the counter, computes its successor and publishes it with compareAndSet, retrying
		// if another thread moved the counter in between; at 0x00FFFFFF that value is returned and
		// the counter wraps to 1.
		for (;;) {
			final int result = sNextGeneratedId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * 锁定屏幕方向
	 * @param activity Activity
	 */
	public static void lockScreenOrientation(Activity activity) {
		WindowManager windowManager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		Configuration configuration = activity.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		// Landscape at rotation 0/180, or portrait at 90/270, means the display's natural
		// orientation is landscape, so rotations map to different SCREEN_ORIENTATION values.
		// Either way the requested orientation matches the current one, so the screen does not flip.
		if (((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
				&& ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)))
				|| ((configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
						&& ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)))) {
			// Natural landscape: rotations 0, 90, 180 and 270 map to landscape, reverse portrait,
			// reverse landscape and portrait.
			switch (rotation) {
			default:
				break;
			case Surface.ROTATION_0:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_90:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case Surface.ROTATION_270:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			// Natural portrait: 0, 90 and 180 map to portrait, landscape and reverse portrait; 270
			// leaves the switch and gets reverse landscape below it.
			switch (rotation) {
			default:
				break;
			case Surface.ROTATION_0:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			case Surface.ROTATION_90:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return;
			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				return;
			}
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
	}

	/**
	 * Blocks the calling thread; an interrupt ends the wait early and is printed rather than
	 * rethrown.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解锁屏幕方向
	 * @param activity Activity
	 */
	public static void unlockScreenOrientation(Activity activity) {
		// SCREEN_ORIENTATION_UNSPECIFIED lets the system choose again.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
