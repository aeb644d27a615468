/*
 * Builds the compact and expanded RemoteViews for the playback notification. Both builders fill
 * the title, artist and album texts from the native music-info pointer and hook the icon to open
 * MainActivity. They load the icon and background images from cached album-image files through
 * setNotificationImage. They also bind the play, previous and next buttons to broadcasts sent to
 * CMyBroadcastReceiver. The two builders differ only in the layout they inflate, so a change to
 * one usually needs the same change in the other; the app field, set once in the constructor,
 * supplies the cached image paths and the context used for image loading.
 */
package com.bravitra.jamssoft.jmusic;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evlavan.android.CJAndroid;
import com.evlavan.sound.CMusicInfo;

public class CMyNotification
{
  /**
   * Owning application, used for the cached album-image paths and as the base context when images
   * are set on the views.
   */
  MyApplication app;
  public CMyNotification(MyApplication app)
  {
    this.app=app;
  }

  /**
   * Returns a new RemoteViews on every call, so callers must post it again to show a new track or
   * play state. A playStatus of 3 puts the pause icon on the play button and any other value shows
   * the play icon.
   */
  final RemoteViews createNotificationViews(long mptr,Context context,int playStatus)
  {
    RemoteViews rvs = new RemoteViews(context.getPackageName() , R.layout.notification_content);
    // A zero pointer means there is no track info, so app-level placeholder texts are shown and
    // the album line is blank; otherwise any missing tag falls back to <Unknown>.
    if(mptr==0)
    {
      rvs.setTextViewText(R.id.noti_titleText, CMusicInfo.GetTitleDefault(mptr, "JMusic Player"));
      rvs.setTextViewText(R.id.noti_artistText,CMusicInfo.GetArtistDefault(mptr,"Brightwave Studio"));
      rvs.setTextViewText(R.id.noti_albumText,CMusicInfo.GetAlbumDefault(mptr,""));

    }
    else
    {
      rvs.setTextViewText(R.id.noti_titleText, CMusicInfo.GetTitleDefault(mptr, "<Unknown>"));
      rvs.setTextViewText(R.id.noti_artistText,CMusicInfo.GetArtistDefault(mptr,"<Unknown>"));
      rvs.setTextViewText(R.id.noti_albumText,CMusicInfo.GetAlbumDefault(mptr,"<Unknown>"));
    }

    Intent appIntent = new Intent(context, MainActivity.class);
    // Request code 0 with FLAG_UPDATE_CURRENT makes a later call reuse any matching PendingIntent
    // and replace its extras, rather than create a new one.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    rvs.setOnClickPendingIntent(R.id.noti_icon, pendingIntent);
    // The icon passes a mipmap resource as resId alongside the cached file path, while the
    // background below passes 0.
    setNotificationImage(rvs,R.id.noti_icon,app.getCachedAlbumImageFilePath("icon"), R.mipmap.ic_widget_notification);
    setNotificationImage(rvs,R.id.noti_bkImage,app.getCachedAlbumImageFilePath("gray"),0);
    Intent playIntent = new Intent(context,CMyBroadcastReceiver.class);
    playIntent.setAction("MYACTION_PLAY_CLICKED");
    // All three button broadcasts share request code 0 and the same receiver and differ only in
    // their action strings. Because the action takes part in Intent matching, each button still
    // gets its own PendingIntent.
    PendingIntent playpendingIntent = PendingIntent.getBroadcast(context,0,playIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    rvs.setOnClickPendingIntent(R.id.noti_playButton,playpendingIntent);
    // 3 is the playing state, so the button offers pause.
    if (playStatus == 3)
    {
      rvs.setImageViewResource(R.id.noti_playButton, R.drawable.icon_pause);
    }
    else
    {

      rvs.setImageViewResource(R.id.noti_playButton, R.drawable.icon_play);
    }

    Intent prevIntent = new Intent(context,CMyBroadcastReceiver.class);
    prevIntent.setAction("MYACTION_PREV_CLICKED");
    PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context,0,prevIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    rvs.setOnClickPendingIntent(R.id.noti_prevButton,prevPendingIntent);

    Intent nextIntent = new Intent(context,CMyBroadcastReceiver.class);
    nextIntent.setAction("MYACTION_NEXT_CLICKED");
    PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context,0,nextIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    rvs.setOnClickPendingIntent(R.id.noti_nextButton,nextPendingIntent);

    return rvs;
  }
  /**
   * Packs the view id, file path, fallback resource and a read-URI grant for the system UI package
   * into one parameter object for CJAndroid.SetImageOnRemoteView. The grant is requested because
   * notification views are drawn outside this app's process and reach the file through the
   * file-provider authority.
   */
  final void setNotificationImage(RemoteViews rv,int id,String fname, int defResID)
  {
    String[] displays = new String[1];
    displays[0] = "com.android.systemui";
    CJAndroid.SetImageOnRemoteViewParam param = new CJAndroid.SetImageOnRemoteViewParam();
    param.context = app.getBaseContext();
    param.remoteViews = rv;
    param.viewId = id;
    param.resId = defResID;
    param.authority = "com.bravitra.jamssoft.jmusic.fileprovider";
    param.filePath = fname;
    param.grantPackages = displays;
    param.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
    CJAndroid.SetImageOnRemoteView(param) ;
  }

  /**
   * Runs the same steps as createNotificationViews on the expanded notification layout, so every
   * view id used here must exist in both layouts.
   */
  final RemoteViews createBigNotificationViews(long mptr,Context context,int playStatus)
  {
    RemoteViews rvs = new RemoteViews(context.getPackageName() , R.layout.notification_big_content);
    if(mptr==0)
    {
      rvs.setTextViewText(R.id.noti_titleText, CMusicInfo.GetTitleDefault(mptr, "JMusic Player"));
      rvs.setTextViewText(R.id.noti_artistText,CMusicInfo.GetArtistDefault(mptr,"Brightwave Studio"));
      rvs.setTextViewText(R.id.noti_albumText,CMusicInfo.GetAlbumDefault(mptr,""));
    }
    else
    {
      rvs.setTextViewText(R.id.noti_titleText, CMusicInfo.GetTitleDefault(mptr, "<Unknown>"));
      rvs.setTextViewText(R.id.noti_artistText,CMusicInfo.GetArtistDefault(mptr,"<Unknown>"));
      rvs.setTextViewText(R.id.noti_albumText,CMusicInfo.GetAlbumDefault(mptr,"<Unknown>"));
    }

    Intent appIntent = new Intent(context, MainActivity.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    rvs.setOnClickPendingIntent(R.id.noti_icon, pendingIntent);
    setNotificationImage(rvs,R.id.noti_icon,app.getCachedAlbumImageFilePath("icon"),R.mipmap.ic_widget_notification);
    setNotificationImage(rvs,R.id.noti_bkImage,app.getCachedAlbumImageFilePath("gray"),0);

    Intent playIntent = new Intent(context,CMyBroadcastReceiver.class);
    playIntent.setAction("MYACTION_PLAY_CLICKED");
    PendingIntent playpendingIntent = PendingIntent.getBroadcast(context,0,playIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    rvs.setOnClickPendingIntent(R.id.noti_playButton,playpendingIntent);
    if(playStatus==3)
    {
      rvs.setImageViewResource(R.id.noti_playButton, R.drawable.icon_pause);
    }
    else
    {

      rvs.setImageViewResource(R.id.noti_playButton, R.drawable.icon_play);
    }

    Intent prevIntent = new Intent(context,CMyBroadcastReceiver.class);
    prevIntent.setAction("MYACTION_PREV_CLICKED");
    PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context,0,prevIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    rvs.setOnClickPendingIntent(R.id.noti_prevButton,prevPendingIntent);

    Intent nextIntent = new Intent(context,CMyBroadcastReceiver.class);
    nextIntent.setAction("MYACTION_NEXT_CLICKED");
    PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context,0,nextIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    rvs.setOnClickPendingIntent(R.id.noti_nextButton,nextPendingIntent);

    return rvs;

  }
}
