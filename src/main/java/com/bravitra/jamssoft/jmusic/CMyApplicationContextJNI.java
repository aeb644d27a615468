/*
 * Declares static native methods that each take the native service context pointer and return
 * another native pointer as a long.
 */
package com.bravitra.jamssoft.jmusic;

import android.support.annotation.Keep;

// 이클래스는 nativeApplicationServiceContext(c++)와 Java 사이를 중개한다.
@Keep
public class CMyApplicationContextJNI {
    public static native long nGetMusicInfoDbPtr(long nativeServiceContextPtr);
    public static native long nGetSharedMemPtr(long nativeServiceContextPtr);
    public static native long nGetAndroidPrefPtr(long nativeServiceContextPtr);

}
