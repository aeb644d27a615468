/*
 * Wraps one native object, held as an int handle, that every JNI method works on; each Java
 * wrapper just passes that handle in as the first argument. The handle either comes from
 * nCreateNativeObejct, which this instance then owns, or is handed in by a caller with a flag
 * saying whether DeleteMe may free it. A GL renderer forwards its surface lifecycle through the
 * onSurface… and onDrawFrame wrappers. Items named by a file path are inserted, updated or
 * animated. After DeleteMe the handle is 0, and every later wrapper call passes 0 to native code.
 */
package com.evlavan.android.gles;

import android.support.annotation.Keep;

import javax.microedition.khronos.opengles.GL10;

@Keep
public class COverlayFixedTexture {

  public final static String MYLOGTAG = "COverlayFixedTexture.java";

  /**
   * Handle of the native object; 0 means none is held, which is also the state after DeleteMe.
   */
  private int mNativePtr;
  /**
   * Decides whether DeleteMe calls nRemoveNativeObject or only clears the handle.
   */
  private boolean mFreeOnDelete;

  public COverlayFixedTexture() {
    mNativePtr = nCreateNativeObejct();
    mFreeOnDelete = true;
    // This check only runs when Java assertions are enabled, so a zero handle is otherwise
    // accepted silently.
    assert mNativePtr != 0;
  }

  /**
   * With freeOnDelete false, DeleteMe clears only this wrapper's handle and leaves the native
   * object alive for whoever created it.
   */
  public COverlayFixedTexture(int nativeObject, boolean freeOnDelete) {
    assert(nativeObject != 0);
    mNativePtr = nativeObject;
    mFreeOnDelete = freeOnDelete;
  }

  /************ native c/c++ methods ***************/
  public static native int nCreateNativeObejct();
  public static native void nRemoveNativeObject(int ptr);

  public static native int nGetTexId(int ptr);

  public static native int nGetScreenW(int ptr);

  public static native int nGetScreenH(int ptr);

  public static native boolean nInsertNewItem(int ptr, String filePath, float x, float y, float z,
                                              float size, float alpha);

  public static native boolean nInsertOrUpdateItem(int ptr, String filePath, float x, float y,
                                                                      float z, float size, float alpha);

  public static native boolean nUpdateItem(int ptr, String filePath, float x, float y, float z,
                                           float size, float alpha);

  public static native int nGetNativeConstant(String name);

  public static native boolean nStartAnimation(int ptr, String filePath, int type,
                                                                              float delay);

  public static native void nOnSurfaceCreated(int ptr);

  public static native void nOnDrawFrame(int ptr, double restoertime, double materialtime);

  public static native void nOnSurfaceChanged(int ptr, int width, int height);

  public static native void nOnSurfaceDestroying(int ptr);




  /********** java wrappers of the native methods *******************************/

  public void DeleteMe() {
    // Frees the native object at most once, and only when this instance owns it. Resetting the
    // handle to 0 makes repeated calls do nothing.
    if (mNativePtr != 0) {
      if (mFreeOnDelete)
        nRemoveNativeObject(mNativePtr);
      mNativePtr = 0;
    }
  }

  /**
   * Returns 0 once DeleteMe has run.
   */
  public int getNativePtr() {
    return mNativePtr;
  }

  public int getTexId() {
    return nGetTexId(mNativePtr);
  }

  public int getScreenW() {
    return nGetScreenW(mNativePtr);
  }

  public int getScreenH() {
    return nGetScreenH(mNativePtr);
  }

  public boolean insertNewItem(String filePath, float x, float y, float z, float size, float alpha) {
    return nInsertNewItem(mNativePtr, filePath, x, y, z, size, alpha);
  }

  public boolean updateItem(String filePath, float x, float y, float z, float size, float alpha) {
    return nUpdateItem(mNativePtr, filePath, x, y, z, size, alpha);
  }

  public boolean insertOrUpdateItem(String filePath, float x, float y, float z, float size, float alpha) {
    return nInsertOrUpdateItem(mNativePtr, filePath, x, y, z, size, alpha);
  }

  public boolean startAnimation(String filePath,String animationType, float delay) {
    // The animation type name is turned into the native enum value first; the result of
    // nStartAnimation is ignored and true is always returned.
    int animationEnum = nGetNativeConstant(animationType);
    nStartAnimation(mNativePtr, filePath, animationEnum, delay);
    return true;
  }

  public void onSurfaceCreated() {
    nOnSurfaceCreated(mNativePtr);
  }

  public void onSurfaceChanged(int w, int h) {
    nOnSurfaceChanged(mNativePtr, w, h);
  }

  public void onSurfaceDestroying() {
    nOnSurfaceDestroying(mNativePtr);
  }

  /**
   * gl and fps are not passed on; only the two time values reach the native draw call.
   */
  public void onDrawFrame(GL10 gl, int fps, double restoertime, double materialtime) {
    nOnDrawFrame(mNativePtr, restoertime, materialtime);

  }
}
