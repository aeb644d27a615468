/*
 * Declares static native reads from a shared-memory pointer: track duration, play position, play
 * status and three image-file indexes. @Keep keeps the class and its natives from being stripped,
 * so JNI can still bind them.
 */
package com.bravitra.jamssoft.jmusic;

import android.support.annotation.Keep;

@Keep
public class CMySharedMemContextPtrJNI {
  public static native int nGetDuration
      (
          long sharedMemPtr
      );
  public static native int nGetPlayPosition
      (
          long sharedMemPtr
      );

  public static native int GetPlayStatus
      (
          long sharedMemPtr
      );
  public static native int GetIconFileIndex
      (
          long sharedMemPtr
      );
  public static native int GetGrayFileIndex
      (
          long sharedMemPtr
      );
  public static native int GetOptiFileIndex
      (
          long sharedMemPtr
      );
};
