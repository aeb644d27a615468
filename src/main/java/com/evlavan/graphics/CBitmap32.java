package com.evlavan.graphics;

/**
 * Holds a native object handle created in the constructor.
 */
public class CBitmap32
{
	private long handle=0;

	protected native long nConstructor();

	public CBitmap32()
	{
		handle=nConstructor();
	}
}
