/*
 * Animates a change between two bitmaps on a SurfaceView and draws each frame on its own thread.
 * setImageBitmap moves the current bitmap and its center crop into the previous slot, stamps the
 * start time and releases frameSemaphore. In render mode 0 the draw thread waits on that
 * semaphore, locks the canvas and calls drawFrame under the holder's lock. drawFrame draws a fade,
 * slide or blur chosen by transitionType, and while the transition is still running it releases
 * the semaphore again, so each frame schedules the next until the duration has passed. The surface
 * callbacks start and stop the thread and recompute the crops when the size changes.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evlavan.library.CMath;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CJFakeTransitionView extends SurfaceView implements SurfaceHolder.Callback {
	protected DrawThread drawThread = null;
	int viewWidth = 1, viewHeight = 1;
	/**
	 * Starts with one permit. Each release lets the waiting draw thread render one more frame, and
	 * permits add up, so several releases give several frames.
	 */
	private Semaphore frameSemaphore = new Semaphore(1);
	int renderMode = 0; // 0. draw when signalled 1. draw continuously
	
	/**
	 * Times are in milliseconds from System.currentTimeMillis. Once the elapsed time reaches
	 * duration, only the final image is drawn.
	 */
	long startTime = 0, duration = 1000;
	/**
	 * A value of -1 makes setImageBitmap pick a random transitionType for each new bitmap.
	 */
	int transitionMode = 0;
	/**
	 * 0 is fade, 1 is slide and 2 is blur; any other value falls back to fade.
	 */
	int transitionType = 0;

	/**
	 * Each bitmap is drawn through its crop rect, given in bitmap pixels, into viewRect, whose
	 * right and bottom hold the surface size.
	 */
	Bitmap prevBitmap = null, currBitmap = null;
	Rect prevRect = new Rect(0, 0, 100, 100);
	Rect currRect = new Rect(0, 0, 100, 100);
	Rect viewRect = new Rect(0, 0, 100, 100);
	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

	public class DrawThread extends Thread {
		private SurfaceHolder surfaceHolder;
		private CJFakeTransitionView owner;
		boolean running = false;

		public DrawThread(SurfaceHolder surfaceHolder, CJFakeTransitionView owner) {
			this.surfaceHolder = surfaceHolder;
			this.owner = owner;
		}

		@Override
		public void run() {
			while (running) {
				Canvas canvas = null;
				try {
					// In continuous mode no permit is needed. Otherwise the 60 second timeout
					// makes the loop recheck running even when no frame is signalled.
					if (renderMode != 0) {
					} else if (!frameSemaphore.tryAcquire(60000, TimeUnit.MILLISECONDS)) {
						continue;
					}

					canvas = surfaceHolder.lockCanvas(null);
					if (canvas != null) {
						// setImageBitmap swaps the bitmap pairs under this same lock, so a frame
						// never mixes old and new pairs.
						synchronized (surfaceHolder) {
							owner.drawFrame(canvas);
						}
					}
				} catch (InterruptedException e) {

				} finally {
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}

	/**
	 * Returns the largest centered region of b that has the view's aspect ratio, or null for a
	 * null bitmap. viewRect's right and bottom serve as its width and height. For a 400x200 bitmap
	 * in a 100x100 view, bratio 2 exceeds vratio 1, so transX = (400 - 200) * 0.5 = 100 and the
	 * crop spans columns 100..300 and rows 0..200.
	 */
	private static Rect centerCropRect(Rect viewRect, Bitmap b) {
		if (null == b) {
			return null;
		}

		Rect ret = new Rect(0, 0, 0, 0);
		float bratio = b.getWidth() / (float) b.getHeight();
		float vratio = viewRect.right / (float) viewRect.bottom;

		// A bitmap relatively narrower than the view keeps its full width and is trimmed at top
		// and bottom: 200x400 in a 100x100 view keeps rows 100..300.
		if (bratio <= vratio) {
			// test with aspect ratio
			float transY = (b.getHeight() - b.getWidth() / vratio) * 0.5f;
			ret.left = 0;
			ret.right = b.getWidth();
			ret.top = (int)transY;
			ret.bottom = b.getHeight() - (int)transY; 
		} else {
			float transX = (b.getWidth() - vratio * b.getHeight()) * 0.5f;
			ret.left = (int)transX;
			ret.right= b.getWidth() - (int)transX;
			ret.top = 0;
			ret.bottom = b.getHeight();
		}

		return ret;
	}

	public CJFakeTransitionView(Context context) {
		super(context);

		init();
	}

	public CJFakeTransitionView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		init();
	}

	private void init() {
		getHolder().addCallback(this);
		// Places this surface above another SurfaceView in the same window.
		setZOrderMediaOverlay(true);
	}

	private boolean drawSlideTransition(Canvas canvas, long currentTime) {
		// The ratio is not clamped, so the offsets follow elapsed time. With a 1000 pixel wide
		// view and ratio 0.25, the new image spans -750..250 and the old one 250..1250.
		float ratio = (currentTime - startTime) / (float) duration;

		try {
			// The new bitmap slides in from the left while the old one slides out to the right,
			// each cropped to the view as in the other transitions.
			if (currBitmap != null) {
				Rect r = new Rect(viewRect);
				r.offset((int)(viewRect.right * (ratio - 1.0f)), 0);
				canvas.drawBitmap(currBitmap, currRect, r, null);
			}

			if (prevBitmap != null) {
				Rect r = new Rect(viewRect);
				r.offset((int)(viewRect.right * ratio), 0);
				Paint p = new Paint();
				canvas.drawBitmap(prevBitmap, prevRect, r, null);
			}
		} catch (Exception e) {
			Log.e("CJFakeTransitionView", e.getMessage());
		}

		return (ratio < 1.0f);
	}

	private boolean drawFadeTransition(Canvas canvas, long currentTime) {
		// 400 ms into a 1000 ms transition, the current bitmap gets alpha (int)(0.4 * 255) = 102
		// and is drawn over the opaque previous image.
		float ratio = ((float) (currentTime - startTime) / (float) duration);
		ratio = CMath.clamp(0.0f, 1.0f, ratio);

		try {
			if (prevBitmap != null) {
				canvas.drawBitmap(prevBitmap, prevRect, viewRect, null);
			}

			if (currBitmap != null) {
				Paint p = null;

				if (ratio < 1.0f) {
					p = new Paint(Paint.FILTER_BITMAP_FLAG
							| Paint.DITHER_FLAG
							| Paint.ANTI_ALIAS_FLAG);
					p.setAlpha((int) (ratio * 255.0f));
				}

				canvas.drawBitmap(currBitmap, currRect, viewRect, p);
			}
		} catch (Exception e) {
			Log.e("CJFakeTransitionView", e.getMessage());
		}

		return (ratio < 1.0f);
	}

	private boolean drawBlurTransition(Canvas canvas, long currentTime) {
		// Draws only the current bitmap, unscaled at the origin and without its crop rect, through
		// a blur mask filter of radius 500. It keeps asking for frames while ratio is at most 1.
		float ratio = (currentTime - startTime) / (float) duration;

		try {
			if (currBitmap != null) {
				Paint p = new Paint();
				p.setMaskFilter(new BlurMaskFilter(500.0f, BlurMaskFilter.Blur.NORMAL));
				canvas.drawBitmap(currBitmap, 0.0f, 0.0f, p);
			}
		} catch (Exception e) {
			Log.e("CJFakeTransitionView", e.getMessage());
		}

		return (ratio <= 1.0f);
	}
	
	final public void drawFrame(Canvas canvas) {
		long currentTime = System.currentTimeMillis();
		
		if (null == canvas) {
			Log.e("CJFakeTransitionView", "canvas is null no drawing");
			return;
		}

		canvas.drawColor(Color.BLUE);

		if (prevBitmap == null && currBitmap == null) {
			Log.e("CJFakeTransitionView", "both bitmap is null drawing cancelled");
			return;
		}
		
		// After the transition the current crop is drawn alone and no permit is released, so in
		// mode 0 the thread waits for the next signal.
		if ((currentTime - startTime) >= duration) {
			if (currBitmap != null) {
				canvas.drawBitmap(currBitmap, currRect, viewRect, null);
			}
			return;
		}

		boolean shouldReleaseSignal = false;

		switch (this.transitionType) {
		case 0:
			shouldReleaseSignal = drawFadeTransition(canvas, currentTime);
			break;
		case 1:
			shouldReleaseSignal = drawSlideTransition(canvas, currentTime);
			break;
		case 2:
			shouldReleaseSignal = drawBlurTransition(canvas, currentTime);
			break;
		default:
			shouldReleaseSignal = drawFadeTransition(canvas, currentTime);
			break;
		}

		if (shouldReleaseSignal) {
			this.frameSemaphore.release();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		drawFrame(canvas);
	}

	void setImageBitmap(Bitmap currentBitmap) {
		// The old current bitmap and its crop become the previous pair. The new crop uses the
		// current viewRect. The pairs change under the holder's lock, which the draw thread draws
		// under.
		synchronized (getHolder()) {
			prevBitmap = currBitmap;
			this.prevRect = currRect;
			currBitmap = currentBitmap;
			currRect = centerCropRect(viewRect, currBitmap);

			startTime = System.currentTimeMillis();
		}

		if (transitionMode == -1) {
			// Math.random is below 1, so the cast gives 0, 1 or 2.
			transitionType = (int)(Math.random() * 3.0);
		}

		this.frameSemaphore.release();
	}
	
	void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
		
		switch (this.renderMode) {
		case 1:
			// One permit wakes a thread blocked in tryAcquire; from then on it loops without
			// waiting.
			this.frameSemaphore.release();
			break;
		default:
			break;
		}
	}
	
	void setTransitionMode(int transitionMode) {
		this.transitionMode = transitionMode;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.e("CJFakeTransitionView", "surfaceChanged");
		
		this.viewWidth = width;
		this.viewHeight = height;
		
		viewRect.right = width;
		viewRect.bottom = height;
		
		// Crops depend on the view's aspect ratio, so both are recomputed for the new size before
		// the release asks for a redraw.
		if (prevBitmap != null) {
			prevRect = centerCropRect(viewRect, prevBitmap);
		}
		
		if (currBitmap != null) {
			currRect = centerCropRect(viewRect, currBitmap);
		}
		
		frameSemaphore.release(1);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e("CJFakeTransitionView", "surfaceCreated");
		
		try {
			// A new thread is made for each surface. running is set before start so that its loop
			// does not exit at once.
			drawThread = new DrawThread(holder, this);
			drawThread.running = true;
			drawThread.start();
			
			frameSemaphore.release(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e("CJFakeTransitionView", "surfaceDestroyed");
		boolean retry = true;
		// running is cleared before the permits are released, so the woken thread sees it as false
		// and leaves its loop.
		drawThread.running = false;
		frameSemaphore.release(100); // hang 까지 방지
		
		// join is retried after each interrupt, so this method returns only once the thread has
		// stopped.
		while (retry) {
			try {
				drawThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}

		drawThread = null;
	}
}
