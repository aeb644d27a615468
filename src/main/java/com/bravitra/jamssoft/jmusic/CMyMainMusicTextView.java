/*
 * Draws the current song's title, artist and album as white text and, while playing, sweeps a
 * moving shine across it. The text is rendered into textBitmap whenever textDirty has been set by
 * a setter or a size change. On each playing frame that bitmap is copied into the buffer behind
 * bufferCanvas, diagonal stripes are erased from it with the tiled shineBitmap, the result is
 * shown and the next frame is scheduled 100 ms later. onSizeChanged builds the buffer and shine
 * bitmaps for the view size, onDetachedFromWindow frees them and onAttachedToWindow rebuilds them
 * at the saved bounds.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evlavan.graphics.CRefBitmap;
import com.evlavan.library.CMath;

public class CMyMainMusicTextView extends View {
	
	public CMyMainMusicTextView(Context context) {
		super(context);
		
		initPaint();
	}

	public CMyMainMusicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPaint();
	}

	public CMyMainMusicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initPaint();
	}
	
    /**
     * Builds a square tile, height pixels wide, of diagonal lines that each run from x at the top
     * to x - height/2 at the bottom. The alpha follows a cosine of x/height, so the pattern
     * repeats every height pixels and tiles side by side without a seam. x runs up to 2*height so
     * that slanted lines starting past the right edge still fill the lower-right part.
     */
    protected static Bitmap createShineBitmap(int height) {
    	Bitmap bm = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bm);
    	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    	p.setARGB(128, 255, 255, 255);
    	for (float x = 0.0f; x <= height * 2; x += 1.0f) {
    		p.setAlpha((int) (255.0f - CMath.lerp(128.0f, 255.0f, (float) Math.cos(2.0f * Math.PI * (x / height)))));
    		canvas.drawLine(x, 0.0f, x - height / 2, (float) height, p);
    	}
    	
    	return bm;
    }
    
    private void initPaint() {
        shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        shinePaint.setFilterBitmap(false);  
        // DST_OUT removes destination alpha where the shine is opaque, so the stripes cut through
        // the text instead of painting over it.
        shinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Starts at 1, so frames are not rescheduled until a matching resumeRedraw(true) brings the
     * count to 0. Calls must be paired, because an extra resume makes the count negative and stops
     * rescheduling.
     */
    private int suspendCount = 1;
    public final void resumeRedraw(boolean resume) {
    	if (resume) {
    		suspendCount--;
    		// Reaching 0 restarts the frame loop, which stopped rescheduling while suspended.
    		if (0 == suspendCount) invalidate();
    	} else {
    		suspendCount++;
    	}
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again at its old size there is no onSizeChanged, so the bitmaps dropped on
        // detach are rebuilt here.
        if (!bounds.isEmpty()) onSizeChanged(bounds.width(), bounds.height(), bounds.width(), bounds.height());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Shares the lock with onSizeChanged and the text setters. bounds is kept so
        // onAttachedToWindow can rebuild at the same size.
        synchronized (this) {
            if (null != glowRef) {
                glowRef.release();
                glowRef = null;
            }
	        if (null != cachedBitmap) {
	            cachedBitmap.release();
	            cachedBitmap = null;
	        }
	        
	        if (null != shineBitmap) {
	            if (!shineBitmap.isRecycled()) shineBitmap.recycle();
	            shineBitmap = null;
	        }
	        
	        if (null != textBitmap) {
	            if (!textBitmap.isRecycled()) textBitmap.recycle();
	            textBitmap = null;
	        }
	        
	        if (null != backgroundBitmap) {
	            backgroundBitmap.recycle();
	            backgroundBitmap = null;
	        }
        }
        
        super.onDetachedFromWindow();
    }

    private CRefBitmap	cachedBitmap = null;
    private CRefBitmap	glowRef = null;
    private long		lastFrameTime = 0;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		boolean run = false;
		long now = System.currentTimeMillis();
		if (0 == lastFrameTime) lastFrameTime = now;
		// Seconds since the previous frame; this is 0 on the first frame, so the shine does not
		// jump.
		float elapsed = (float) ((now - lastFrameTime) / 1000.0);
		
			// Rebuilds the text bitmap. Each line's width is measured at its own size, the widest
			// is clamped to 1..view width, and padding is added on both sides. At a height of 100
			// the title is 26 px on a baseline at y 30, and the artist and album are 20 px at 60
			// and 90.
			if (textDirty) {
				textDirty = false;
				
				if (null != textBitmap) {
					textBitmap.recycle();
					textBitmap = null;
				}

				final int width = bounds.width();
				int height = bounds.height();
				final int pl = getPaddingLeft();
				final int pr = getPaddingRight();
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
				p.setTextSize(bounds.height()*0.26f);
				int textWidth0 = (int) Math.ceil(p.measureText(songTitle));
				p.setTextSize(bounds.height()*0.20f);
				int textWidth1 = (int) Math.ceil(p.measureText(songArtist));
				p.setTextSize(bounds.height()*0.20f);
				int textWidth2 = (int) Math.ceil(p.measureText(songAlbum));

				int textWidth = Math.max(textWidth0, textWidth1);
				textWidth = Math.max(textWidth, textWidth2);
				textWidth = Math.max(Math.min(textWidth, width), 1);
				if (height <= 0) height = 1;
				textBitmap = Bitmap.createBitmap(textWidth + pl + pr, height, Bitmap.Config.ARGB_8888);
				Canvas bufferCanvas = new Canvas(textBitmap);
				
				p.setColor(Color.WHITE);
				bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// Clipping to the padded span cuts off text wider than the view.
				bufferCanvas.clipRect(pl, 0.0f, width - pr, height);

				p.setTextSize(bounds.height()*0.26f);
				bufferCanvas.drawText(songTitle, pl, height * 0.30f, p);
				p.setTextSize(bounds.height()*0.20f);
				bufferCanvas.drawText(songArtist, pl, height * 0.60f, p);
				p.setTextSize(bounds.height()*0.20f);
				bufferCanvas.drawText(songAlbum, pl, height * 0.90f, p);
			}
				if (playing) {
					run = true;
					
					// bufferBitmap과 섞어야 한다.
					if (null != textBitmap && null != shineBitmap) {
						// bufferCanvas draws into backgroundBitmap, so the cleared buffer gets the
						// text and then the stripes, and backgroundBitmap is what reaches the
						// screen.
						bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						bufferCanvas.drawBitmap(textBitmap, 0.0f, 0.0f, null);
						
						// With shineSpeed 1.0 the stripes move one tile width per second, wrapping
						// at 1.
						shineOffset = (shineOffset + shineSpeed * elapsed) % 1.0f;
						
						int bitmapWidth = shineBitmap.getWidth();
						
						final int width = textBitmap.getWidth();
						
						// Starts one tile left of the offset so the left edge is always covered: a
						// 100 px tile at offset 0.1 is drawn at -90, 10, 110 and on until past the
						// text width.
						int x = -bitmapWidth + (int) (shineOffset * bitmapWidth);
		
						for (; x < width; x += bitmapWidth) {
							bufferCanvas.drawBitmap(shineBitmap, x, 0, shinePaint);
						}
						
						canvas.drawBitmap(backgroundBitmap, 0, 0, null);
					}

					
				} else {
					// When not playing the text is drawn directly, with no shine and no next
					// frame.
					if (null != textBitmap) canvas.drawBitmap(textBitmap, 0.0f, 0.0f, null);
				}

		
		lastFrameTime = now;
		// Only playing frames reschedule, every 100 ms, and only while not suspended.
		if (run && 0 == suspendCount) postInvalidateDelayed(100);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		String msg = String.format("onSizeChanged %dx%d", w, h);
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		// 비트맵을 생성한다.
		if (0 >= w) w = 1;
		// Like w above, a height of 0 or less becomes 1 so the bitmaps can always be created.
		if (0 >= h) h = 1;

		synchronized (this) {
			bounds.left = 0;
			bounds.top = 0;
			bounds.right = w;
			bounds.bottom = h;
	
			// The buffer is as large as the view and the shine tile is h by h.
			backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(backgroundBitmap);
			if (null != shineBitmap) shineBitmap.recycle();
			shineBitmap = createShineBitmap(h);
		}
		
		// The next onDraw re-renders the text at the new height.
		textDirty = true;
	}


	private	boolean	playing = false;
	private Bitmap	textBitmap = null;
    
    private Rect	bounds = new Rect();
	private boolean textDirty = true;
	String	songTitle = "<unknown>";
	String	songArtist = "<unknown>";
	String	songAlbum = "<unknown>";

	public void setPlaying(boolean playing)
	{
		this.playing = playing;
		invalidate();
	}
	
	public void setSongAlbum(String songAlbum)
	{
		// Null or empty values show as "<unknown>". The setters do not invalidate, so new text
		// appears on the next draw.
		if(songAlbum == null || songAlbum.length() <= 0)
			songAlbum = "<unknown>";
		
		synchronized (this)
		{
			this.songAlbum = songAlbum;
			textDirty = true;
		}
	}
	public void setSongArtist(String songArtist)
	{
		if(songArtist == null || songArtist.length() <= 0)
			songArtist = "<unknown>";
		
		synchronized (this)
		{
			this.songArtist = songArtist;
			textDirty = true;
		}
	}
	
	public void setSongTitle(String songTitle)
	{
		if(songTitle == null || songTitle.length() <= 0)
			songTitle = "<unknown>";
		
		synchronized (this)
		{
			this.songTitle = songTitle;
			textDirty = true;
		}
	}
	
	// 반짝임 효과를 계산하기 위한 bitmap
	private Bitmap	shineBitmap = null;
	private Bitmap	backgroundBitmap = null;
	private float		shineOffset = 0.0f;
	/**
	 * Shine advance in tile widths per second.
	 */
	private float		shineSpeed = 1.0f;

	private Paint	shinePaint = null;
	
	Canvas	bufferCanvas = new Canvas();
}
