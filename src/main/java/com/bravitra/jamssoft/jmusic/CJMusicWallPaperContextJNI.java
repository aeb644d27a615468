/*
 * Declares static native entry points that pass wallpaper offset changes, a color matrix and a
 * blur radius to a native object chosen by a long handle.
 */
package com.bravitra.jamssoft.jmusic;

import android.support.annotation.Keep;

/**
 * 배경화면 네이티브 컨텍스트용 JNI 브릿지
 */
@Keep
public class CJMusicWallPaperContextJNI {
	public native static boolean OnOffsetsChanged(long	handle, 
											float	xOffset, 	
											float	yOffset, 
											float	xOffsetStep, 
											float	yOffsetStep, 
											int		xPixelOffset, 
											int		yPixelOffset);
	public native static boolean SetColorMatrix(long handle, float[]	columnMatrix);
	public native static boolean SetBlurRadius(long	handle, float blurRadius);
}
