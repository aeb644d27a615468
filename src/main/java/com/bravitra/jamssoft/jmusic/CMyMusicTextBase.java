/*
 * Draws title, artist and album into an offscreen text bitmap sized to the view, then paints it in
 * one of three modes. In plain mode it draws the text as is. In paused mode the text's alpha
 * pulses on a two-second cosine cycle. In playing mode a pattern bitmap is tiled across the text
 * with DST_OUT, erasing the text wherever the pattern is opaque, and the tiling shifts every
 * frame. The setters mark the layout dirty so onDraw rebuilds the text bitmap, while onSizeChanged
 * rebuilds the pattern and buffer bitmaps. The bitmaps and song fields are guarded by
 * synchronized(this).
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.evlavan.library.CMath;

public class CMyMusicTextBase extends View {
	// DISPLAY MODE
	public static enum DRAW_MODE
	{
		SIMPLE_TEXT, // 단순 문자열만 출력
		PAUSED_TEXT, // 일시정지 된 문자열 출력
		PLAYING_TEXT, // 현재 실행중이여서 스크롤링 하는 문자열 출력
	}
	
	/**
	 * Zero until the first draw, so the first frame's elapsed time is 0.
	 */
	private long				lastDrawTime = 0L;
	private boolean				animating = true;
	// DRAW MANAGE
	private Paint				pausedPaint;
	private DRAW_MODE 			drawMode = DRAW_MODE.SIMPLE_TEXT;
	// SONG INFO
	String						songTitle = "<unknown>";
	String						songArtist = "<unknown>";
	String						songAlbum = "<unknown>";
	// TEXT SCROLL ANIM.
	private long				animFps = 15;
	private boolean 			layoutDirty = true;
	private Rect				bounds = new Rect();
	/**
	 * Rebuilt in onDraw whenever layoutDirty is set and recycled on detach.
	 */
	private Bitmap 				textBitmap = null;
	private Bitmap				patternBitmap = null;
	private Canvas				bufferCanvas = null;
	private Bitmap				bufferBitmap = null;
	/**
	 * Scroll position as a fraction of one pattern width, kept in [0, 1). A scrollSpeed of 1.0
	 * moves one full pattern width per second.
	 */
	private float				scrollOffset = 0.0f;
	private float				scrollSpeed = 1.0f;
	private Paint				tilePaint = null;
	/**
	 * Seconds into the pause pulse, kept in [0, 2).
	 */
	private double				pausedPhase = 0;

	public CMyMusicTextBase(Context context) {
		super(context);
		initView();
	}
	
	public CMyMusicTextBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public CMyMusicTextBase(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}
	
	/**
	 * The 1x1 buffer is only a placeholder until onSizeChanged gives it the view's size.
	 */
	private void initView()
	{
		tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		tilePaint.setFilterBitmap(false);
		tilePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		bufferBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(bufferBitmap);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
		   this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	/**
	 * Setting it to false lets the current frame finish without scheduling the next one; true
	 * invalidates to restart the loop.
	 */
	public final void setAnimating(boolean animating) {
		this.animating = animating;
		if (animating)
			invalidate();
	}

	
	public long getAnimFps()
	{
		return this.animFps;
	}
	
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again at its old size there is no onSizeChanged, so the bitmaps dropped on
		// detach are rebuilt here.
		if (!bounds.isEmpty()) onSizeChanged(bounds.width(), bounds.height(), bounds.width(), bounds.height());
	};
	
	/**
	 * The buffer bitmap is kept; the pattern and text bitmaps are recycled and later rebuilt by
	 * onAttachedToWindow.
	 */
	protected void onDetachedFromWindow() {
		synchronized (this) {
			if (patternBitmap != null)
			{
				if (!patternBitmap.isRecycled())patternBitmap.recycle();
				patternBitmap = null;
			}
			if (textBitmap != null)
			{
				if (!textBitmap.isRecycled()) textBitmap.recycle();
				textBitmap = null;
			}
		}
		super.onDetachedFromWindow();
	};
	
	/**
	 * Does nothing until both the text and pattern bitmaps exist. Example: with a pattern 40 wide
	 * and an offset of 0.25, tiles go at -30, 10, 50 and onward until x passes the text width.
	 */
	private void drawScrolling(Canvas canvas, double elapsedTime)
	{
		if (textBitmap != null && patternBitmap != null)
		{
			if (bufferCanvas == null)
				bufferCanvas = new Canvas(bufferBitmap);
			// Draw text bitmap to buffer
			bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			bufferCanvas.drawBitmap(textBitmap, 0, 0, null);
			// Draw pattern bitmap to buffer at the scroll offset
			scrollOffset += this.scrollSpeed * elapsedTime;
			scrollOffset %= 1.0f;
			int x = (int)(scrollOffset * patternBitmap.getWidth());
			x -= patternBitmap.getWidth();
			while (x < textBitmap.getWidth())
			{
				bufferCanvas.drawBitmap(patternBitmap, x, 0, tilePaint);
				x += patternBitmap.getWidth();
			}
			// Draw buffer to top-level canvas
			canvas.drawBitmap(bufferBitmap, 0, 0, null);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		synchronized (this) {
			long currentTime = System.currentTimeMillis();
			
			if (lastDrawTime == 0L)
				lastDrawTime = currentTime;
			
			// Seconds since the previous frame; this drives both the pulse and the scroll.
			double timeInSecond = (currentTime - lastDrawTime) / 1000.0;
			
			// Font sizes and baselines scale with the height; for a height of 100, the title is
			// drawn at size 26 on baseline 30, and artist and album at size 20 on baselines 60 and
			// 90.
			if (layoutDirty) {
				
				layoutDirty = false;
				if (textBitmap != null)
				{
					textBitmap.recycle();
					textBitmap = null;
				}
				int width = bounds.width();
				int height = bounds.height();
				int left = getPaddingLeft();
				int right = getPaddingRight();
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
				paint.setTextSize(bounds.height() * 0.26f);
				float textWidth0 = paint.measureText(songTitle);
				paint.setTextSize(bounds.height() * 0.20f);
				float textWidth1 = paint.measureText(songArtist);
				paint.setTextSize(bounds.height() * 0.20f);
				float textWidth2 = paint.measureText(songAlbum);
				int textWidth = (int) Math.ceil(textWidth0);
				textWidth = Math.max(textWidth, (int) Math.ceil(textWidth1));
				textWidth = Math.max(textWidth, (int) Math.ceil(textWidth2));
				
				textWidth = Math.min(textWidth, width);
				textWidth = Math.max(textWidth, 1);
				textWidth += left + right;
				if (height <= 0)
					height = 1;
				
				textBitmap = Bitmap.createBitmap(textWidth, height, Bitmap.Config.ARGB_8888);
				Canvas bufferCanvas = new Canvas(textBitmap);
				
				paint.setColor(0xffffffff);
				bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
				bufferCanvas.clipRect(left, 0, width - right, height);
				paint.setTextSize(bounds.height() * 0.26f);
				bufferCanvas.drawText(songTitle, left, (height * 0.3f), paint);
				paint.setTextSize(bounds.height() * 0.20f);
				bufferCanvas.drawText(songArtist, left, (height * 0.6f), paint);
				paint.setTextSize(bounds.height() * 0.20f);
				bufferCanvas.drawText(songAlbum, left, (height * 0.9f), paint);
			}
			
			switch (drawMode)
			{
			case SIMPLE_TEXT:
				if (textBitmap != null)
				canvas.drawBitmap(textBitmap, 0, 0, null);
				break;
			case PAUSED_TEXT:
				if (textBitmap != null)
				{
					if (pausedPaint == null)
					{
						pausedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
					}
					
					// Maps two seconds to one full cosine turn; for example, pausedPhase 0.5 gives
					// an angle of π/2 and a cosine of 0, while 1.0 gives -1.
					pausedPhase += timeInSecond;
					pausedPhase %= 2.0; 			// 2초를 돌린다.
					double phase = pausedPhase / 2.0;
					phase = phase * 2.0 * Math.PI;
					phase = Math.cos(phase);
					float alpha = CMath.lerp(60, 255, (float) phase);
					pausedPaint.setAlpha((int) alpha);
					
					canvas.drawBitmap(textBitmap, 0, 0, pausedPaint);
				}
				break;
			case PLAYING_TEXT:
				drawScrolling(canvas, timeInSecond);
				break;
			}
			
			lastDrawTime = currentTime;
		}
		
		// Only the paused and playing modes reschedule themselves; plain text redraws only when
		// something invalidates it.
		if (drawMode == DRAW_MODE.PAUSED_TEXT || drawMode == DRAW_MODE.PLAYING_TEXT)
		{
			if (animating == true)
				postInvalidateDelayed((long) (1000L / this.getAnimFps()));
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		String.format("onSizeChanged %dx%d", w, h);
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (w <= 0) w = 1;
		if (h <= 0) h = 1;
		
		synchronized (this) {
			bounds.left = 0;
			bounds.top = 0;
			bounds.right = w;
			bounds.bottom = h;
			
			if (patternBitmap != null)
			{
				patternBitmap.recycle();
			}
			patternBitmap = CMyMainMusicTextView.createShineBitmap(h);
			if (bufferBitmap != null)
			{
				bufferBitmap.recycle();
			}
			bufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bufferCanvas.setBitmap(bufferBitmap);
		}
		layoutDirty = true;
	}
		
	/**
	 * Does not invalidate; updateItemView in the list adapter calls invalidate after setting the
	 * mode.
	 */
	public void setDrawMode(DRAW_MODE drawMode)
	{
		this.drawMode = drawMode;
	}
	
	/**
	 * Null or empty becomes "<unknown>". The text is redrawn at the next onDraw; this setter does
	 * not invalidate.
	 */
	public void setSongAlbum(String album) {
		if (album == null || album.length() <= 0) album = "<unknown>";
		synchronized (this) {
			this.songAlbum = album;
			layoutDirty = true;	
		}
	}
	
	public void setSongArtist(String artist) {
		
		if (artist == null || artist.length() <= 0) artist = "<unknown>";
		synchronized (this) {
			this.songArtist = artist;
			layoutDirty = true;	
		}
	}

	public void setSongTitle(String title) {
		
		if (title == null || title.length() <= 0) title = "<unknown>";
		synchronized (this) {
			this.songTitle = title;
			layoutDirty = true;
		}
	}
}
