package com.evlavan.sound;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import com.evlavan.graphics.CBitmap;
import com.evlavan.graphics.CImageFactoryJNI;
import com.evlavan.graphics.CJpegTurbo;

/**
 * Java wrapper for native CMusicInfo class.
 */
@Keep
public class CMusicInfo {
    public final static String MYLOGTAG = "CMusicInfo.java";

    // Bridge with native-core CMusicInfo class.
    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_SECTION = 1;
    public final static int TYPE_MUSIC = 2;

    /**
     * Parse state codes, kept in step with the native side like the type codes above.
     */
    public final static int STATUS_NOTPARSED = 0;
    public final static int STATUS_ONPARSING = 1;
    public final static int STATUS_PARSED = 2;

    /**
     * Wrapped native-point, for jni call.
     */
    long mNativePtr = 0;

    /**
     * Is need close native-pointer in the method Destroy() called.
     *
     * true: self-create, need free native-pointer
     * false: passby, don't release native-pointer by itself.
     */
    boolean mDelNativePtr = false;

    /**
     * Get the absolute file path of music readed.
     */
    String mFilePath;

    /**
     * consturtor.
     */
    public CMusicInfo() {
        // Created here, so this instance owns it and Destroy() frees it.
        mNativePtr = nConstruct();
        mDelNativePtr = true;
    }

    /**
     * Passby nativePtr to self embed
     * @param nativePtr
     * @param delOnDestroy
     */
    public CMusicInfo(long nativePtr, boolean delOnDestroy){
        // Wraps an existing native object; delOnDestroy decides whether Destroy() frees it.
        mNativePtr = nativePtr;
        mDelNativePtr = delOnDestroy;
    }

    /**
     * Release the native object if owned and clear the pointer.
     */
    public void Destroy() {
        // Borrowed pointers are only cleared, never freed. Afterwards mNativePtr is 0.
        if(mDelNativePtr){
            nDestruct(mNativePtr);
        }

        mNativePtr = 0;
    }

    /**
     * 添加native的释放引用
     * @param ptr
     */
    public static native void  Release(long ptr);
    /**
     * 添加native的引用
     * @param ptr
     */
    public static native long AddRef(long ptr);

    /**
     * Static accessors take the native pointer explicitly and need no wrapper instance.
     */
    public static native String GetTitle(long ptr);
    /**
     * Falls back to defVal when the native title is null or empty.
     */
    public static String GetTitleDefault(long ptr, String defVal){
        String title = GetTitle(ptr);
        return (title == null || title.isEmpty()) ? defVal : title;
    }

    public static native String GetArtist(long ptr);
    /**
     * Same fallback rule as GetTitleDefault.
     */
    public static String GetArtistDefault(long ptr, String defVal){
        String artist = GetArtist(ptr);
        return (artist == null || artist.isEmpty()) ? defVal : artist;
    }

    public static native String GetAlbum(long ptr);
    /**
     * Same fallback rule as GetTitleDefault.
     */
    public static String GetAlbumDefault(long ptr, String defVal){
        String album = GetAlbum(ptr);
        return (album == null || album.isEmpty()) ? defVal : album;
    }
    public static native int GetDuration(long ptr);

    /**
     * Hash of the image found by file path.
     */
    public native int getFilePathImageHash();

    /**
     * return a filepath of image.
     */
    public native String getFilePathOfImage();

    public native byte[] getFilePathImageContent();

    /**
     * get hash of path of audio
     */
    public native int getFileNameHash();

    /**
     * True if either an embedded image or an image found by file path exists.
     */
    public boolean hasRelativeImage(){
        return this.hasEmbedImage() || this.hasFilePathImage();
    }

    /**
     * Decode the relative image content into a bitmap.
     *
     * @param width
     * @param height
     * @param cutEdge
     * @param degree
     */
    public Bitmap getRelativeBitmap(int width, int height, boolean cutEdge, int degree) {
        // Stays null when there is no relative image content or both decoders fail.
        Bitmap val = null;

        byte[] bytes = this.getRelativeImageContent();
        if (bytes != null) {
            // The JPEG decoder runs first; its exceptions are printed and then CBitmap is tried.
            try {
                // 同步加载。
                val = CJpegTurbo.LoadBitmapFromMemory(bytes, width, height, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // cutEdge and degree are not used.
            if (val == null) {
                val = CBitmap.decodeByteArrayApproxSquare(bytes, width, height);
            }
        }

        return val;
    }

    public native int getRelativeImageHash();

    public native  byte[] getRelativeImageContent();
    /**
     * Initilaize this object from a music file.
     *
     * @param pathMusic
     * @return is initilized done.
     */
    public native boolean Initilaize(String pathMusic);

    public native boolean update();
    /**
     * Set title name.
     *
     * @param val
     */
    public native boolean setTitle(String val);

    /**
     * Get Title property.
     */
    public native String getTitle();

    /**
     * Get artists list.
     */
    public native String getArtist();

    /**
     * Get album property.
     */
    public native String getAlbum();

    /**
     * Get bitrate.
     */
    public native int getBitRate();

    /**
     * Get the bit per sample rate.
     */
    public native int getBitPerSample();

    /**
     * Get sample rate.
     */
    public native int getSampleRate();

    public native int getDuration();

    /**
     * Get channels.
     */
    public native int getChannels();

    public native int getContainerSize();

    /**
     * Get normalized path name.
     */
    public native String getFilePath();

    public native int getEmbedImageHash();

    /**
     * Return embed image content.
     */
    public native byte[] getEmbedImageContent();

    /**
     * 获取缩放至相应尺寸的内存图像。
     * @param w
     * @param h
     */
    public Bitmap getEmbedImage(int w, int h){
        Bitmap ret = null;

        // No embedded content yields a null bitmap.
        byte[] bytes = getEmbedImageContent();
        if (bytes != null ) {
            ret = CImageFactoryJNI.DecodeByteArray(bytes, w, h);
        }

        return ret;
    }

    /**
     * Native constrcutor for init self data.
     * @return native Pointer stored in mNativePtr.
     */
    public native long nConstruct();

    public native void nDestruct(long nptr);

    /**
     * Get MIME type string.
     */
    public native String getMimeType();

    /**
     * Get track count.
     */
    public native int getSongCount();

    /**
     * Has image property.
     *
     * @return True if media file have embed image.
     */
    public native boolean hasEmbedImage();
    /**
     * Has image property.
     *
     * @return True if media has a imgfilepath.
     */
    public native boolean hasFilePathImage();

    /**
     * Get the format sign.
     */
    public native int getType();
}
