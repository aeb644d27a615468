/*
 * Drives the home-screen player widget. onUpdate reads the current track and play state from the
 * native service context and builds a RemoteViews with the title, artist and album, the album
 * images, a progress bitmap and a time string, then pushes it to each widget id. Button taps come
 * back as broadcasts to this same provider with custom actions, and onReceive routes them to
 * MyApplication playback commands. Any other action goes to the base class, which dispatches
 * update broadcasts to onUpdate. updateAllWidgets lets other code trigger that refresh.
 */
package com.bravitra.jamssoft.jmusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.evlavan.android.CJAndroid;
import com.evlavan.sound.CMusicInfo;

/**
 * Implementation of App Widget functionality.
 */
public class CMyWidget2Provider extends AppWidgetProvider {
    /**
     * Sends ACTION_APPWIDGET_UPDATE addressed to this provider with the ids of all its placed
     * widgets, so the base onReceive calls onUpdate for them; with no widgets placed the id array
     * is empty and onUpdate's loop has nothing to draw.
     */
    public static void updateAllWidgets(Context context) {
        Intent widgetIntent = new Intent(context, CMyWidget2Provider.class);
        widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        ComponentName componentName = new ComponentName(context, CMyWidget2Provider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(widgetIntent);
    }

    /**
     * Packs the arguments for CJAndroid.SetImageOnRemoteView. The image file at monoAlbumPath is
     * exposed through the app's file provider authority, with read permission granted to each
     * installed launcher package because the widget is drawn by the launcher. resId is passed
     * alongside the path.
     */
    private static void setWidgetImage(Context context, RemoteViews remoteViews, int layoutId, String monoAlbumPath, int resId) {
        String[] granPackages;
        granPackages = CJAndroid.GetInstalledLancherPackageName(context);
        CJAndroid.SetImageOnRemoteViewParam setImgParam = new CJAndroid.SetImageOnRemoteViewParam();
        setImgParam.context = context;
        setImgParam.remoteViews = remoteViews;
        setImgParam.viewId = layoutId;
        setImgParam.resId = resId;
        setImgParam.authority = "com.bravitra.jamssoft.jmusic.fileprovider";
        setImgParam.filePath = monoAlbumPath;
        setImgParam.grantPackages = granPackages;
        setImgParam.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        CJAndroid.SetImageOnRemoteView(setImgParam);

    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        if (Build.VERSION.SDK_INT >= 16) {
            int minWidth = 0;
            int minHeight = 0;
            int maxWidth = 0;
            int maxHeight = 0;

            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            int mCurrentOrientation = context.getResources().getConfiguration().orientation;

        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        Context applicationContext = context.getApplicationContext();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Context applicationContext = context.getApplicationContext();

    }

    /**
     * The three custom actions come from the PendingIntents built in onUpdate and are matched
     * before anything else; every other action, including widget updates, is handed to the base
     * class.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MyApplication mainApp = (MyApplication)context.getApplicationContext();

        if (action.equals("MYACTION_PREV_CLICKED")) {
            mainApp.cmdPlayPrevByUser();
        }
        else if ( action.equals("MYACTION_NEXT_CLICKED") ) {
            mainApp.cmdPlayNextByUser();
        }
        else if ( action.equals("MYACTION_PLAY_CLICKED")) {
            mainApp.cmdTogglePlayPause(CJukeBox.PLAYSTATUS_REASON_BY_USER);
        }
        else {
            super.onReceive(context, intent);

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        MyApplication mainApp = (MyApplication)context.getApplicationContext();

        long musicInfoPointer;

        int playStatus, playPosition, playDuration;

        // The music-info handle is fetched once and shared by every widget id in the loop. With no
        // native service context it stays 0, and the CMusicInfo getters receive 0 along with their
        // default text.
        if ( mainApp.mNativeServiceContextPtr != 0 ) {
            musicInfoPointer = CMyServiceContextJNI.GetCurrentMusicInfoPtr(mainApp.mNativeServiceContextPtr, true);
        }
        else {
            musicInfoPointer = 0;
        }

        for ( int appWidgetId : appWidgetIds ) {
            // Play state is re-read from shared memory for each widget id. Without a native
            // context the values are fixed at status 3 with zero position and duration, which
            // gives the "--:--" time text and an empty progress bar.
            if ( mainApp.mNativeServiceContextPtr != 0 ) {
                long sharedMemPtr = CMyServiceContextJNI.GetSharedMemPtr(mainApp.mNativeServiceContextPtr);

                playStatus = CMySharedMemContextPtrJNI.GetPlayStatus(sharedMemPtr);
                playPosition = CMySharedMemContextPtrJNI.nGetPlayPosition(sharedMemPtr);
                playDuration = CMySharedMemContextPtrJNI.nGetDuration(sharedMemPtr);

            }
            else {
                playStatus = 3;
                playPosition = 0;
                playDuration = 0;
            }


            // Construct the RemoteViews object
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget2_layout);


            // Tapping the album image opens MainActivity, bringing an existing instance to the
            // front rather than stacking a new one.
            Intent startActIntent = new Intent(context, MainActivity.class);
            startActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            remoteViews.setOnClickPendingIntent(R.id.widgetAlbumImage, PendingIntent.getActivity(context, 0, startActIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // All three broadcasts use request code 0 but differ by action, so each button gets
            // its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes only that one.
            Intent prevIntent = new Intent(context, CMyWidget2Provider.class);
            prevIntent.setAction("MYACTION_PREV_CLICKED");
            remoteViews.setOnClickPendingIntent(R.id.widgetPrevButton, PendingIntent.getBroadcast(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent nextIntent = new Intent(context, CMyWidget2Provider.class);
            nextIntent.setAction("MYACTION_NEXT_CLICKED");
            remoteViews.setOnClickPendingIntent(R.id.widgetNextButton, PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent playIntent = new Intent(context, CMyWidget2Provider.class);
            playIntent.setAction("MYACTION_PLAY_CLICKED");
            remoteViews.setOnClickPendingIntent(R.id.widgetPlayButton, PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            String title = com.evlavan.sound.CMusicInfo.GetTitleDefault(musicInfoPointer, "JMusic Player");
            remoteViews.setTextViewText(R.id.widgetTextTitle, title);

            String artistname = com.evlavan.sound.CMusicInfo.GetArtistDefault(musicInfoPointer, "");
            String albumname = com.evlavan.sound.CMusicInfo.GetAlbumDefault(musicInfoPointer, "");
            String artistAlbum = "";
            // Joins the two names with " -  ", or uses whichever one is non-empty; if both are
            // empty the text is "<Unknown>". For example, artist "A" with an empty album gives
            // "A".
            if ( artistname.length() > 0 && albumname.length() > 0  ) {
                artistAlbum = artistname + " -  " + albumname;
            }
            else if ( artistname.length() > 0 ) {
                artistAlbum = artistname;
            }
            else if ( albumname.length() > 0 ) artistAlbum = albumname;
            else {
                artistAlbum = "<Unknown>";
            }
            remoteViews.setTextViewText(R.id.widgetTextArtistAlbum, artistAlbum);


            // Both images go through setWidgetImage, using the cached album image variants "gray"
            // and "icon", each paired with its own mipmap resource.
            setWidgetImage(mainApp, remoteViews, R.id.widgetBkImage, mainApp.getCachedAlbumImageFilePath("gray"), R.mipmap.ic_widget_noti_gray);
            setWidgetImage(mainApp, remoteViews, R.id.widgetAlbumImage, mainApp.getCachedAlbumImageFilePath("icon"), R.mipmap.ic_widget_notification);
            // The button icon depends only on whether playStatus is 3, which is the same test that
            // chooses how the progress bar is drawn below.
            remoteViews.setImageViewResource(R.id.widgetPlayButton, playStatus == 3 ? R.drawable.icon_pause : R.drawable.icon_play);

            float fraction=0.0f;
            // The fraction stays 0 when the duration is 0, so there is no division by zero. The
            // bar is a 1000×1 bitmap: with position 30000 and duration 120000 the fraction is
            // 0.25, and the first 250 pixels are painted over the base color.
            if ( playDuration > 0 ) fraction = (float)playPosition / (float)playDuration;
            Bitmap bm = Bitmap.createBitmap(1000, 1, Bitmap.Config.ARGB_8888);
            if ( playStatus == 3 ) {
                bm.eraseColor(0x80808080);
                if ( fraction > 0 ) {
                    Paint paint = new Paint();
                    paint.setColor(0xA03030FF);
                    Canvas canvas = new Canvas(bm);
                    canvas.drawRect(0, 0, fraction * 1000, 1, paint);
                }
            }
            else {
                // In any other play status the whole bar gets one flat color and no progress.
                bm.eraseColor(0xA0FF8080);
            }
            remoteViews.setImageViewBitmap(R.id.widgetPlayProgress, bm);

            String sposition = "--:--";
            // Position and duration are divided by 1000 and split into minutes and seconds, so
            // 65000 and 245000 give "01:05 / 04:05". Minutes are not wrapped into hours, so 100
            // minutes or more shows three digits.
            if ( playDuration > 0 ) {
                playPosition /= 1000;
                playDuration /= 1000;
                sposition = String.format("%02d:%02d / %02d:%02d", (playPosition / 60), (playPosition % 60), (playDuration/60), (playDuration % 60));
            }
            remoteViews.setTextViewText(R.id.widgetTextPlayTime, sposition);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        // Released once after all widgets are built, matching the single fetch before the loop;
        // this also runs with 0 when there is no native context.
        com.evlavan.sound.CMusicInfo.Release(musicInfoPointer);
    }
}
