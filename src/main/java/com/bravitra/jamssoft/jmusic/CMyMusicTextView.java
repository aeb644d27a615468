/*
 * The list row text view; it adds only constructors and an onDraw that defers to the base, so all
 * drawing and animation come from CMyMusicTextBase.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class CMyMusicTextView extends CMyMusicTextBase {
	
	public CMyMusicTextView(Context context) {
		super(context);
	}
	
	public CMyMusicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CMyMusicTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
}
