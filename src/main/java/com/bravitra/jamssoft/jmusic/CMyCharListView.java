/*
 * Draws a vertical strip of index labels, one per CMyListIndexItem, centered across the view's
 * width and placed at each item's offsetRatio of its height. Labels too close to the previous one
 * or repeating its text are skipped, and drawing stops once a baseline reaches the bottom.
 */
package com.bravitra.jamssoft.jmusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Vector;

@SuppressLint("NewApi")
public class CMyCharListView extends View{
	

	Paint paint = null;

	private Vector<CMyListIndexItem> items;
	

	
	public CMyCharListView(Context context) {
		super(context);
		initItems();
	}


    public CMyCharListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initItems();
    }
    
    public CMyCharListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initItems();
    }
    
    public CMyCharListView(Context context, AttributeSet attrs, int themeAttrs, int defStyle) {
        super(context, attrs, themeAttrs, defStyle);
        initItems();
    }


    private void initItems()
	{
		items = new Vector<CMyListIndexItem>();
		
	}



	protected void onDraw(Canvas canvas) {
		
		int cx  = this.getMeasuredWidth();
		int cy  = this.getMeasuredHeight();

		// Text size is 70% of the width, fixed when the paint is made on the first draw.
		float fontHeight = cx*0.7f;
		
		if(paint==null)
		{
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor( 0xffffffff );
			paint.setTextSize( fontHeight );
			paint.setTextAlign(Paint.Align.CENTER );
		}		
		
		String prev = "?????????????????";
		float prevY = -fontHeight;
		int index;
		
		int itemCount = items.size();
		for(index=0;index<itemCount;++index)
		{
			CMyListIndexItem item;
			item = items.get(index);
			float y = item.offsetRatio*cy;
			// Adds one font height so offsetRatio marks the label's top; width 40 gives font 28,
			// and ratio 0.1 of height 1000 gives baseline 128.
			y += fontHeight;
			
			// A label is drawn only if its baseline is more than 1.2 font heights below the last
			// drawn one; with font 28, an item at 148 after one at 128 is skipped.
			if( prevY < y-fontHeight*1.2f )
			{
				// 근접한 위치에 글자 출력하는거 방지용
				if( !prev.equals( item.text ) ) 
				{
					prev = item.text;
					prevY = y;
					
					if(prevY>=cy)
					{
						break;
					}
					String text = item.text;
					if(text==null || text.length()==0)
					{
						text = "@";
					}
					canvas.drawText( text, cx/2.0f, prevY, paint );	
				}
			}
		}
	}



}
