/*
 * Redraws a transparent overlay on a cached canvas and provides static helpers for music-stream
 * volume and headset detection. MyUpdateBitmap is the entry point. It reads the touch state from
 * native code through touchHandle and lazily sets up the shared paint, the icon font and a text
 * measurement. It then clears the canvas, draws outlined song text and, when needed, a
 * wedge-shaped volume gauge at the centre. The gauge helpers and DrawVolumeText all draw with
 * mCachePaint, which only MyUpdateBitmap creates, so they need it to have run first. Sizes come
 * from the native dpCm value or from the canvas's smaller side.
 */
package com.bravitra.jamssoft.jmusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.Keep;

import com.evlavan.android.CJAndroid;
import com.evlavan.graphics.CCanvas;

import java.util.Locale;

/**
 * Every member is static, so the overlay keeps its state in the three static fields below rather
 * than in instances.
 */
@SuppressLint("Assert")
@Keep
public class CMyVisOverlay{
	/**
	 * Log tag passed to every CJAndroid logging call in this class.
	 */
	public static final String TAG = "CMyVisOverlay";
	/**
	 * Icon typeface, loaded from assets on the first MyUpdateBitmap call. DrawVolumeText sets it
	 * on the paint and passes it for the volume glyph.
	 */
	private static Typeface mAwesomeFont = null;
	/**
	 * Width of "100%" at the paint's state when first measured. Zero means not yet measured; once
	 * it is above zero it is not measured again.
	 */
	private static float m100PercentW = 0.f;
	/**
	 * The one Paint shared by all draw helpers. Each helper calls reset() before setting it up, so
	 * colours, alpha or text settings from an earlier draw do not carry over.
	 */
	private static Paint mCachePaint = null;
	
	/**
	 * The result scales every physical size here. For example, one volume step is 0.25f * dpCm
	 * tall and the gauge is 0.3f * dpCm or 0.5f * dpCm wide.
	 */
	protected static native float nGetDeviceDpCm();
	
	/**
	 * These touch queries all read from the native state behind touchHandle. MyUpdateBitmap treats
	 * operations 1 and 2 as showing the volume axis.
	 */
	protected static native int nGetCurTouchOperation(long touchHandle) ;
	protected static native float nGetTouchDownPosX(long touchHandle);
	protected static native float nGetTouchDownPosY(long touchHandle);
	protected static native float nGetTouchCurPosX(long touchHandle);
	protected static native float nGetTouchCurPosY(long touchHandle);
	protected static native int nGetVolumeWhenTouchDown(long touchHandle);
	protected static native int nGetHeadPhoneLimitVolume(long touchHandle);
	
	/**
	 * Draws a gauge anchored at the touch. The bottom sits volumeWhenTouchDown steps below the
	 * touch-down Y, so the finger starts at the level of the volume it began with. The top sits
	 * maxStreamVolume steps above the bottom, and the current volume is filled green.
	 */
	protected static void DrawVolumeAxis_v1(long touchHandle, Context context, Canvas cacheCanvas, float canvasWidth, float canvasHeigth, boolean btempForSeeBar) {
		final float dpCm = nGetDeviceDpCm();
		final float DefaultVolumeStepOutside = 0.25f * dpCm;
		final int volumeWhenTouchDown = nGetVolumeWhenTouchDown(touchHandle);

		{
			RectF rt = new RectF();
			Path aPathBG = new Path();
			Path aPathVolume = new Path();
			// Max and current music volume are read fresh from AudioManager on each call.
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			final int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			final float fTouchDownPosX = nGetTouchDownPosX(touchHandle);
			final float fTouchDownPosY = nGetTouchDownPosY(touchHandle);
			final float fTouchCurPosX = nGetTouchCurPosX(touchHandle);
			final float fTouchCurPosY = nGetTouchCurPosY(touchHandle);
			// If the finger is in the left half, the bar sits 1 dpCm right of the touch-down X.
			// Otherwise its left edge is 1.5 dpCm left of it, which puts the 0.5 dpCm bar's right
			// edge 1 dpCm left of the finger.
			final boolean bLeftHand = fTouchCurPosX < canvasWidth / 2;
			// With dpCm 100 (step 25), touch-down Y 500, volume at touch-down 6, max 15 and
			// current 10: bottom is 650, top is 275 and the current-volume line is at 400.
			final float fBottomPosY = fTouchDownPosY + DefaultVolumeStepOutside * volumeWhenTouchDown;
			final float fTopPosY = fBottomPosY - DefaultVolumeStepOutside * maxStreamVolume;
			final float fTopCurVoumePosY = fBottomPosY - DefaultVolumeStepOutside * curVolume;

			// In this mode the bar starts at the canvas centre instead of beside the finger, but
			// it keeps the touch-derived bottom.
			if (btempForSeeBar) {
				rt.left = canvasWidth/2;
				rt.top = canvasHeigth/2;
				rt.right = rt.left + 0.5f * dpCm;
				rt.bottom = fBottomPosY;
			} else {
				rt.left = fTouchDownPosX + (bLeftHand ? 1 : -1.5f) * dpCm;
				rt.top = fTopPosY;
				rt.right = rt.left + 0.5f * dpCm;
				rt.bottom = fBottomPosY;
			}

			// rt2 is rt grown by 10 px on each side. It is the white backdrop and also sets the
			// limit line's span and the label's position.
			RectF rt2 = new RectF(rt);
			rt2.inset(-10, -10);
			// The triangle runs bottom-left, top-right, top-left, covering the upper-left half of
			// the rect: a wedge that narrows toward the bottom.
			aPathBG.moveTo(rt.left, rt.bottom);
			aPathBG.lineTo(rt.right, rt.top);
			aPathBG.lineTo(rt.left, rt.top);
			aPathBG.close();
			
			//tang_dou(slope): y increment / x increment of the diagonal from the bottom-left to the top-right corner.
            float tang_dou = -rt.height() / rt.width();
            
            //x on that diagonal where y == fTopCurVoumePosY
            float fRX = (fTopCurVoumePosY - (rt.bottom - rt.left * tang_dou)) / tang_dou;

			// The green fill is the same wedge, cut at the current volume. With left 100, width
			// 50, bottom 650 and height 375, the slope is -7.5, so at y 400 fRX = (400 - 1400) /
			// -7.5 ≈ 133.3, two thirds of the way across.
			aPathVolume.moveTo(rt.left, rt.bottom);
			aPathVolume.lineTo(fRX, fTopCurVoumePosY);
			aPathVolume.lineTo(rt.left, fTopCurVoumePosY);
			aPathVolume.close();
			
			// The draw order matters because each layer paints over the last: translucent white
			// backdrop (alpha 204), then the black wedge, then the green fill.
			mCachePaint.reset();
			mCachePaint.setAntiAlias(true);
			mCachePaint.setColor(Color.WHITE);
			mCachePaint.setAlpha(204);
			cacheCanvas.drawRect(rt2, mCachePaint);

			mCachePaint.setColor(Color.BLACK);
			cacheCanvas.drawPath(aPathBG, mCachePaint);

			mCachePaint.setColor(Color.GREEN);
			cacheCanvas.drawPath(aPathVolume, mCachePaint);

			// The limit line sits that fraction of the bar's height above the bottom. For example,
			// limit 10 of 15 on a 375 px bar is 250 px up. It is drawn last so it shows over the
			// green.
			if(IsAnyTypeHeadsetOn(context)) {
				int headPhoneLimitVolume = nGetHeadPhoneLimitVolume(touchHandle);
				float headphoneLimitYPosition = rt.bottom - ((float)headPhoneLimitVolume / maxStreamVolume) * rt.height();
				mCachePaint.setColor(Color.RED);
				cacheCanvas.drawLine(rt2.left, headphoneLimitYPosition, rt2.right, headphoneLimitYPosition, mCachePaint);
			}

			// The label "cur/max" is centred 0.1 dpCm above the backdrop in bold white at 0.3
			// dpCm.
			mCachePaint.reset();
			mCachePaint.setAntiAlias(true);
			mCachePaint.setTextAlign(Align.CENTER);
			mCachePaint.setTextSize(0.3f * dpCm);
			mCachePaint.setColor(Color.WHITE);
			mCachePaint.setFakeBoldText(true);

			cacheCanvas.drawText(String.format(Locale.getDefault(), "%d/%d", curVolume, maxStreamVolume), rt2.centerX(), rt2.top - 0.1f * dpCm, mCachePaint);
			mCachePaint.setColor(Color.WHITE);
			mCachePaint.setTextSize(0.2f * dpCm);
			mCachePaint.setTextAlign(Align.RIGHT);
		}
	}

	/**
	 * Draws the same kind of wedge gauge, centred on centerPos, using volume values the caller
	 * supplies. With dpCm 100 and max 15, the bar is 30 px wide and 375 px tall.
	 */
	protected static void DrawVolumeAxis_vLast(long touchHandle, Context context, Canvas cacheCanvas, PointF centerPos, int maxStreamVolume, int curVolume) {
		final float dpCm = nGetDeviceDpCm();
		RectF rt = new RectF();
		rt.left = centerPos.x - 0.3f / 2 * dpCm;
		rt.top = centerPos.y - (0.25f * maxStreamVolume * dpCm) / 2;
		rt.right = centerPos.x + 0.3f / 2 * dpCm;
		rt.bottom = centerPos.y + (0.25f * maxStreamVolume * dpCm) / 2;
		RectF rt2 = new RectF(rt);
		// The halo rect grows by one tenth of the bar width on each side, which is 3 px in the
		// example above.
		rt2.inset(-1.0f * rt.width() / 10, -1.0f * rt.width() / 10);
		
		RectF curVolumeRT = new RectF(rt);
		// Only this rect's bottom, which equals rt.bottom, is read below, as the base of the limit
		// line.
		curVolumeRT.top = curVolumeRT.bottom - (curVolumeRT.height() * curVolume / maxStreamVolume); 
		
		Path aPathBG = new Path();
		aPathBG.moveTo(rt.left, rt.bottom);
		aPathBG.lineTo(rt.right, rt.top);
		aPathBG.lineTo(rt.left, rt.top);
		aPathBG.close();

		// Scaling the width and height by the same volume fraction keeps the fill's corner on the
		// diagonal, so no slope is needed. For current 10 of 15, dx = 20 and dy = 250.
		float tangendx = rt.width() * curVolume/ maxStreamVolume;
		float tangendy = rt.height() * curVolume/ maxStreamVolume;
		Path aPathVolume = new Path();
		aPathVolume.moveTo(rt.left, rt.bottom);
		aPathVolume.lineTo(rt.left + tangendx, rt.bottom - tangendy);
		aPathVolume.lineTo(rt.left, rt.bottom - tangendy);
		aPathVolume.close();
		
		// A wedge over the enlarged rect, drawn first at alpha 127, leaves a translucent white
		// border around the black wedge.
		Path aPathvBG = new Path();
		aPathvBG.moveTo(rt2.left, rt2.bottom);
		aPathvBG.lineTo(rt2.right, rt2.top);
		aPathvBG.lineTo(rt2.left, rt2.top);
		aPathvBG.close();
		
		// Each layer resets the paint before use. The order is halo, black wedge, green fill, then
		// the red limit line on top.
		mCachePaint.reset();
		mCachePaint.setAntiAlias(true);
		mCachePaint.setColor(Color.WHITE);
		mCachePaint.setAlpha(127);
		cacheCanvas.drawPath(aPathvBG, mCachePaint);

		mCachePaint.reset();
		mCachePaint.setAntiAlias(true);
		mCachePaint.setColor(Color.BLACK);
		cacheCanvas.drawPath(aPathBG, mCachePaint);

		mCachePaint.reset();
		mCachePaint.setAntiAlias(true);
		mCachePaint.setColor(Color.GREEN);
		cacheCanvas.drawPath(aPathVolume, mCachePaint);

		if(IsAnyTypeHeadsetOn(context)) {
			int headPhoneLimitVolume = nGetHeadPhoneLimitVolume(touchHandle);
			// The limit line's Y is measured up from the bar's bottom by the limit's share of the
			// full height.
			float fRemainLineTop = curVolumeRT.bottom - rt.height() * headPhoneLimitVolume / maxStreamVolume;
			
			mCachePaint.reset();
			mCachePaint.setAntiAlias(true);
			mCachePaint.setColor(Color.RED);
			cacheCanvas.drawLine(rt2.left, fRemainLineTop, rt2.right, fRemainLineTop, mCachePaint);
		}
	}

	/**
	 * The font size is the smaller canvas side times 0.9 * 0.25 * 0.5, i.e. 0.1125 of it; a 1080
	 * px side gives about 121.5.
	 */
	protected static void DrawVolumeText(Context context, Canvas cacheCanvas, int canvasWidth, int canvasHeigth, int nShowVolumeType) {
		float fFontSize = Math.min(canvasWidth, canvasHeigth);
		fFontSize *= 0.9f;
		fFontSize *= 0.25;
		fFontSize *= (1/2.f);
		
		final float fCenterY = canvasHeigth / 2.f;

		// The argument is checked before any drawing, so a value of 0 or less throws and leaves
		// the canvas untouched.
		if(nShowVolumeType <= 0)
		{
			throw new IllegalArgumentException("showVolumeType > 0");
		}
		
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		final int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		final int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The text is shown as a rounded percentage when the maximum is positive, otherwise as the
		// raw volume. For example, 7 of 15 gives "47%".
		final String strTxt = maxStreamVolume > 0 ? String.format(Locale.getDefault(), "%.0f%%", ((float)curVolume / maxStreamVolume) * 100.f) : String.format(Locale.getDefault(), "%d", curVolume);

		// The icon typeface and font size are set here so that measureText("100%") below measures
		// at this size and font.
		mCachePaint.reset();
		mCachePaint.setTypeface(mAwesomeFont);
		mCachePaint.setAntiAlias(true);
		mCachePaint.setTextSize(fFontSize);

		Rect boundRc = new Rect();
		mCachePaint.getTextBounds(strTxt, 0, strTxt.length(), boundRc);

		final float fStartX;		
		// A value of 1 centres the text at a quarter of the width; any other positive value
		// centres it at three quarters.
		if(nShowVolumeType == 1){
			CJAndroid.LOGE(TAG, "Right hand");
			fStartX = canvasWidth/4.f;
		}
		else{
			CJAndroid.LOGE(TAG, "Left hand");
			fStartX = canvasWidth*3.f/4.f;
		}

		// One of two icon glyphs is chosen by whether the volume is above zero. The icon turns
		// gray at zero and is placed up and to the left of the percentage.
		final String volumeIcon = curVolume > 0 ? "\uF028" : "\uF026";
		// The icon is shifted left by the width of "100%" at the font size and raised 1.1 font
		// sizes above the percentage text.
		CCanvas.DrawTextWithOutLine(cacheCanvas, volumeIcon, fStartX - mCachePaint.measureText("100%"), fCenterY - 1.1f * fFontSize, fFontSize, curVolume > 0 ? Color.WHITE : Color.GRAY, 0xC0404040, 2.0f, false, Align.LEFT, mAwesomeFont);
		// The percentage is drawn centred at fStartX on the canvas's vertical middle, with outline
		// and no typeface argument.
		CCanvas.DrawTextWithOutLine(cacheCanvas, strTxt, fStartX, fCenterY, fFontSize, Color.WHITE, 0xC0404040, 2.0f, true, Align.CENTER, null);
	}

	public static int GetCurStreamVolume(Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Returns current volume over maximum volume as a float, e.g. 7 / 15 ≈ 0.467.
	 */
	public static float GetCurVolumeNormal(Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		final int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return (float)curVolume / maxStreamVolume;
	}
	
	public static int GetMaxStreamVolume(Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * With flags 0, AudioManager sets the volume without showing its volume UI or playing a sound.
	 */
	public static void SetStreamVolume(Context context, int nVolume) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, 0);			
	}

	/**
	 * On API 23 and later, it scans the output devices for an A2DP type. The loop does not stop at
	 * a match, so every device is logged. Older versions ask AudioManager directly.
	 */
	public static boolean IsBlueToothHeadsetOn(Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		boolean bBlueToothHeadsetOn = false;
		
		{
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		        for (int i = 0; i < audioDevices.length; i++) {
		        	AudioDeviceInfo info = audioDevices[i];
		        	int nType = info.getType();
		        	switch(nType)
		        	{
		        	case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
		        		bBlueToothHeadsetOn = true;
		        		break;
		        	}
		        	CJAndroid.LOGD(TAG, "info type = %d %s", nType, info.getProductName());
		        }
		    } 
		    else {
		        bBlueToothHeadsetOn =  audioManager.isBluetoothA2dpOn();
		    }
		}
		return bBlueToothHeadsetOn;
	}

	/**
	 * Same scan as above, matching the wired headset and wired headphone device types.
	 */
	public static boolean IsWiredHeadsetOn(Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		boolean bWiredHeadsetOn = false;
		{
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		        for (int i = 0; i < audioDevices.length; i++) {
		        	AudioDeviceInfo info = audioDevices[i];
		        	int nType = info.getType();
		        	switch(nType)
		        	{
		        	case AudioDeviceInfo.TYPE_WIRED_HEADSET:
		        	case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
		        		bWiredHeadsetOn = true;
		        		break;
		        	}
		        	CJAndroid.LOGD(TAG, "info type = %d %s", nType, info.getProductName());
		        }
		    } 
		    else {
		    	bWiredHeadsetOn = audioManager.isWiredHeadsetOn();
		    }
		}
		return bWiredHeadsetOn;
	}
	
	/**
	 * Matches either check above. Both gauge helpers use it to decide whether to draw the red
	 * headphone-limit line.
	 */
	public static boolean IsAnyTypeHeadsetOn(Context context) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		boolean bAnyTypeHeadsetOn = false;
		{
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		        for (int i = 0; i < audioDevices.length; i++) {
		        	AudioDeviceInfo info = audioDevices[i];
		        	int nType = info.getType();
		        	switch(nType)
		        	{
		        	case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
		        	case AudioDeviceInfo.TYPE_WIRED_HEADSET:
		        	case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
		        		bAnyTypeHeadsetOn = true;
		        		break;
		        	}
		        	CJAndroid.LOGD(TAG, "info type = %d %s", nType, info.getProductName());
		        }
		    } 
		    else {
		    	bAnyTypeHeadsetOn =  audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
		    }
		}
		return bAnyTypeHeadsetOn;
	}

	/**
	 * Asset path of the icon typeface loaded into mAwesomeFont.
	 */
	private static final String MyFontAwesomeFont = "fontawesome.ttf";
	/**
	 * Steps run in order: read the touch state, choose whether to show the axis, set up the paint,
	 * font and measurement, clear the canvas, draw the text lines, then the gauge. Returning early
	 * during setup leaves the canvas uncleared.
	 */
	public static void MyUpdateBitmap( long touchHandle, Context context, Canvas cacheCanvas, int canvasWidth, int canvasHeigth, String albumArt, String artistName, String songName, String englishName, int nShowVolumeType )
	{
		final float dpCm = nGetDeviceDpCm();
		final int op = nGetCurTouchOperation(touchHandle);
		float fTouchDownPosX = nGetTouchDownPosX(touchHandle);
		float fTouchDownPosY = nGetTouchDownPosY(touchHandle);
		float fTouchCurPosX = nGetTouchCurPosX(touchHandle);
		float fTouchCurPosY = nGetTouchCurPosY(touchHandle);
		CJAndroid.LOGI(TAG, "op[%d] dpCm=%.2f down[%.1fx%.1f] cur[%.1fx%.1f]", op, dpCm, fTouchDownPosX, fTouchDownPosY, fTouchCurPosX, fTouchCurPosY);

		// touch operations 1 and 2 show the volume axis
		boolean bNeedShowVolumeAxis = false;
		// Operation 0 and any value other than 1 or 2 leave the axis hidden.
		switch(op)
		{
		case 0:
			bNeedShowVolumeAxis = false;
			break;
		case 1:
			bNeedShowVolumeAxis = true;
			break;
		case 2:
			bNeedShowVolumeAxis = true;
			break;
		}

		if(mCachePaint == null)
		{
			mCachePaint = new Paint();;
		}

		// The font is loaded once; if loading yields null, this frame draws nothing.
		if(mAwesomeFont == null)
		{
			mAwesomeFont = Typeface.createFromAsset(context.getAssets(), MyFontAwesomeFont);
			if(mAwesomeFont == null)
			{
				CJAndroid.LOGE(TAG, "awesome fount not found at assets draw operation cancelled");
				return;
			}
		}

		// Drawing is skipped while the paint cannot measure text. The volume text measures "100%"
		// again at its own size.
		if(m100PercentW <= 0.f)
		{
			m100PercentW = mCachePaint.measureText("100%");
			if(m100PercentW <= 1.f)
			{
				CJAndroid.LOGE(TAG, "measure '100%'text failure");
				return;
			}
		}
		
		// Sizes scale with the smaller side. For 1080 px: unit 67.5, margin 21.6, title 63.5,
		// artist 49.1 and bottom text 45.
		final int minWH = Math.min(canvasWidth, canvasHeigth);
		final float _1_16 = minWH/16.f;
		final float TextMarginSize = minWH/50.f;
		final float AlbumArtTextSize = minWH/17.f;
		final float ArtistTextSize = minWH/22.f;
		final float EnglishTextSize = minWH/24.f;
		// If both album and artist are empty, fixed default strings are used for both. If only the
		// artist is empty, "<unknown artist>" is shown.
		final String displayAlbumArt = (albumArt == null || albumArt.isEmpty()) ? "JMusic Player - Live WallPaper " : albumArt;
		String displayArtistName;
		if((albumArt == null || albumArt.isEmpty()) && (artistName == null || artistName.isEmpty()))
		{
			displayArtistName = "Acme Studio";
		}
		else
		{
			displayArtistName = (artistName == null || artistName.isEmpty()) ? "<unknown artist>" : artistName;
		}

		// The second line is "artist - song" when a song name is given, otherwise just the artist.
		final String displaySongName = (songName == null || songName.length() <= 0) ? displayArtistName : displayArtistName + " - " + songName;;
		final String displayEnglishText = englishName;

		// The CLEAR mode wipes the cached bitmap to fully transparent; without it, earlier frames
		// would stay under the new text.
		cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		int nStrokeColotr = 0xC0404040;
		// Baselines sit at margin plus 1.2 and 2.7 units, e.g. 102.6 and 203.85 on a 1080 px side.
		// The last line is right-aligned, 1.5 units above the bottom.
		CCanvas.DrawTextWithOutLine(cacheCanvas, displayAlbumArt, TextMarginSize, TextMarginSize + 1.2f * _1_16, AlbumArtTextSize, Color.WHITE, nStrokeColotr, 2.0f, true, Align.LEFT, null);
		CCanvas.DrawTextWithOutLine(cacheCanvas, displaySongName, TextMarginSize, TextMarginSize + 2.7f * _1_16, ArtistTextSize, Color.WHITE, nStrokeColotr, 2.0f, true, Align.LEFT, null);
		CCanvas.DrawTextWithOutLine(cacheCanvas, displayEnglishText, canvasWidth - TextMarginSize, canvasHeigth - 1.5f * _1_16, EnglishTextSize, Color.WHITE, nStrokeColotr, 2.0f, true, Align.RIGHT, null);

		// The gauge is drawn at the canvas centre with a fresh volume reading whenever the touch
		// shows the axis or a positive volume type is given.
		boolean bNeedShowVolumeText = nShowVolumeType > 0;
		if((bNeedShowVolumeAxis || bNeedShowVolumeText)) {
			PointF center = new PointF();
			center.set(canvasWidth/2.f, canvasHeigth/2.f);
			final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			final int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			final int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			DrawVolumeAxis_vLast(touchHandle, context, cacheCanvas, center, maxStreamVolume, curVolume);
		}
	}
}
