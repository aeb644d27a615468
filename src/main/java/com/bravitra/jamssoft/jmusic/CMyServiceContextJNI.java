/*
 * Declares static native lookups that take a service pointer and return native pointers to shared
 * memory, current music info, the preference database and the wallpaper context.
 */
package com.bravitra.jamssoft.jmusic;

import android.support.annotation.Keep;

@Keep
public class CMyServiceContextJNI
{
  public static native long  GetSharedMemPtr(
      long servicePtr
    );
  public static native long  GetCurrentMusicInfoPtr(
      long servicePtr,
      boolean isFromFile
  );
  public static native long GetAndroidPrefDbPtr(
      long servicePtr
  );
  public static native long GetWallPaperContextPtr(
      long servicePtr
  );

}
