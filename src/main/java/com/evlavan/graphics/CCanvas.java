/*
 * Draws text with an outline by drawing it twice at the same point. The first pass uses
 * fill-and-stroke in the outline color with the given stroke width, and the second pass uses a
 * plain fill in the text color, so the stroke shows as a border around the glyphs. Both passes use
 * one static Paint, which is created on first use and reset before each pass so no setting carries
 * over from an earlier call.
 */
package com.evlavan.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Keep;

@Keep
public class CCanvas 
{
	public static Paint sCachePaint=null;

	public static void DrawTextWithOutLine(
			Canvas c, 
			String text, 
			float x, float y, 
			float textSize, int textColor, int outlineColor,
			float outLineWidth, 
			boolean bold, 
			Paint.Align align,
			Typeface fontface)
	{
		if(sCachePaint==null) sCachePaint=new Paint();
		
		// outline pass
		sCachePaint.reset();
		sCachePaint.setAntiAlias(true);
		sCachePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		sCachePaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		
		sCachePaint.setColor(outlineColor);
		sCachePaint.setTextSize(textSize);
		
	    sCachePaint.setStrokeWidth(outLineWidth);
	    sCachePaint.setStrokeCap(Paint.Cap.SQUARE);
	    sCachePaint.setStrokeJoin(Paint.Join.MITER);
	    
	    if(align!=null) sCachePaint.setTextAlign(align);
	    // Setting the typeface after the bold choice means a given fontface replaces the default
	    // bold or regular face.
	    if(fontface!=null) sCachePaint.setTypeface(fontface);
	    
		c.drawText(text, x, y, sCachePaint);
		
		// fill pass
		sCachePaint.reset();
		sCachePaint.setAntiAlias(true);
		sCachePaint.setStyle(Paint.Style.FILL);
		sCachePaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		sCachePaint.setColor(textColor);
		sCachePaint.setTextSize(textSize);
		
	    if(fontface!=null) sCachePaint.setTypeface(fontface);
		
	    if(align!=null) sCachePaint.setTextAlign(align);
		
		c.drawText(text, x, y, sCachePaint);
		
	}
	
}
