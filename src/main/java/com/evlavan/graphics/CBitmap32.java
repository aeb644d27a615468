package com.evlavan.graphics;

/**
 * Holds a native object handle created in the constructor. Destroy frees it.
 */
public class CBitmap32
{
	private long handle=0;

	protected native long nConstructor();
	protected native void nDestructor(long handle);

	public CBitmap32()
	{
		handle=nConstructor();
	}

	/**
	 * Frees the native object at most once; afterwards the handle is 0.
	 */
	public void Destroy()
	{
		if(handle!=0) nDestructor(handle);
		handle=0;
	}
}
