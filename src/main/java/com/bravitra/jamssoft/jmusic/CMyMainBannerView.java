/*
 * Fades a bottom ad banner in and out based on whether an ad is loaded and on recent user
 * activity. The AdListener callbacks set adLoaded. A self-reposting InjectBannerHandler checks
 * every handlerDelay ms and fades the banner in only when an ad is loaded, the banner is hidden
 * and showDelay ms have passed since the last fadeOut. fadeOut, called by hideBanner, records the
 * time and fades the banner out from its current opacity. bannerState, adLoaded and lastUpdateTime
 * are shared by the listener, the handler and the animation callbacks.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.evlavan.android.JAndroid;

/**
 * 메인 화면의 하단 배너광고를 설정하고 제어한다.
 * 
 */
public class CMyMainBannerView extends AdListener {
	// 사용자가 조작한 뒤 배너를 다시 보여주기까지 기다리는 시간(ms).
	private static int showDelay = 30000;
				
	/**
	 * The handler loop keeps reposting only while this is RESUMED; any other value stops it after
	 * the current message.
	 */
	JAndroid.ACTIVITY_STATE activityState = JAndroid.ACTIVITY_STATE.UNKNOWN;
	
	// 광고 배너 보여주기 상태
	enum	BANNER_SHOW_STATE {GONE, FADEIN, FADEOUT, SHOWN,}
	/**
	 * Goes GONE to FADEIN to SHOWN on a fade-in and to FADEOUT then GONE on a fade-out, each
	 * change made in an animation callback.
	 */
	BANNER_SHOW_STATE bannerState = BANNER_SHOW_STATE.GONE;
	
	// 광고 로딩 상태
	private boolean adLoaded = false;
	
	Context	context = null;
	
	// 기본 광고 배너.
	AdView	adView = null;
	
	public CMyMainBannerView(Context ctx) {
		context = ctx;
		adView = new AdView(ctx);
	}
	
	/**
	 * 구글 애드 이벤트 처리기
	 */
	@Override
	public final void onAdLoaded() {
		// Lets the handler start a fade-in on its next check.
		adLoaded = true;
	}

	@Override
	public final void onAdFailedToLoad(int errorCode) {
		Log.e("CMyMainBannerView", "bannerAd onAdFailedToLoad["+errorCode+"]");
	}

	@Override
	public final void onAdOpened() {
	}

	@Override
	public final void onAdLeftApplication() {
	}

	@Override
	public final void onAdClosed() {
		// Clears the flag so no fade-in starts until another ad loads.
		adLoaded = false;
	}
	
    /**
     * Returns true only when the banner is visible and a handler exists to fade it out, so the
     * caller can consume the Back key. Each failed check throws to the catch, which logs it and
     * leaves the result false.
     */
    public final boolean hideBanner() {
    	// 하단 광고 배너가 보여지고 있으면 Back 키 버튼이 동작이 안되게 해야 한다.
		boolean	result = false;
		final	AdView	ad = adView;
		final	InjectBannerHandler	hander = bannerHandler;
    	try {
    		if (null == ad) throw new Exception("adView is null");
    		
    		if (!ad.isShown()) throw new Exception("adView is not show");
    		
    		if (null == hander) throw new Exception("hander is null");
    		
    		// 하단 광고 배너를 내린다.
    		hander.fadeOut();
    		result = true;
    	} catch (Exception exo) {
    		Log.e("CMyMainBannerView", "onBackPressed msg : " + exo.getMessage());
    	}
    	return result;
    }
    
    public class InjectBannerHandler extends Handler {
    	public final void fadeOut() {
    		final	AdView rv = adView;
    		
        	synchronized (this) {
        		// Marks user activity, which holds off the next fade-in for showDelay ms.
        		lastUpdateTime = System.currentTimeMillis();
        	}
    		
        	if (null == rv || !rv.isShown()) {
        		return;
        	}
    		
    		boolean run = false;
    		float alpha = 0.0f;
    		// From SHOWN the fade starts fully opaque; in GONE or FADEOUT run stays false and
    		// nothing is animated.
    		if (bannerState == BANNER_SHOW_STATE.SHOWN) {
    			run = true; alpha = 1.0f;
    		} else if (bannerState == BANNER_SHOW_STATE.FADEIN) {
    			Animation anime = rv.getAnimation();
    			if (null != anime) {
    				long millis = anime.getDuration();
    				// Mid fade-in, the fade-out starts from the opacity reached so far: 1000 ms
    				// into the 2000 ms fade-in gives 0.5, clamped to 0..1, and the running fade-in
    				// is reset.
    				alpha = (float) (AnimationUtils.currentAnimationTimeMillis() - anime.getStartTime()) / (float) millis;
    				if (1.0f < alpha) alpha = 1.0f;
    				if (0 > alpha) alpha = 0.0f;
    				anime.reset();
    				run = true;
    			} else {
    				run = true;
    				alpha = 1.0f;
    			}
    		}
    		
    		// 배너 광고 창 닫기.
    		if (run) {
        		Animation anime = new AlphaAnimation(alpha, 0.0f);
        		// Duration scales with the starting opacity, 500 ms from fully shown and 250 ms
        		// from 0.5, so the fade-out speed stays constant.
        		anime.setDuration((long) (alpha * 500.0));
        		anime.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						bannerState = BANNER_SHOW_STATE.FADEOUT;
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// 숨김 정보를 여기서 갱신한다.
						rv.setVisibility(View.GONE);
						rv.setAnimation(null);
						
						bannerState = BANNER_SHOW_STATE.GONE;
					}
				});
        		rv.startAnimation(anime);
    		}
    	}
    		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Skips the fade-in while less than showDelay ms have passed since the last fadeOut.
			if (lastUpdateTime > (System.currentTimeMillis() - showDelay)) {
				// 조작 중에는 아무 일도 안 할 것이다.
			} else {
					final	AdView	ad = adView;
					if (null != ad && !ad.isShown() && adLoaded) {
						ad.setVisibility(View.VISIBLE); 
						Animation anime = new AlphaAnimation(0.0f, 1.0f);
						anime.setDuration(2000);
						anime.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								bannerState = BANNER_SHOW_STATE.FADEIN;
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								if (animation.hasEnded()) {
									Log.e("CMyMainBannerView", "fade-in complete");
									bannerState = BANNER_SHOW_STATE.SHOWN;
								}else {
									Log.e("CMyMainBannerView", "fade-in not end");
								}
							}
						});
						ad.startAnimation(anime);
					}
			}
			// 화면이 활성 상태인 동안 주기적으로 다시 확인한다.
			InjectBannerHandler bannerHandler2 = bannerHandler;
			// Reposts only if this handler is still the installed one and the screen is resumed,
			// so a replaced handler or a paused screen ends its own loop.
			if (null != bannerHandler2 && bannerHandler2 == this && activityState == JAndroid.ACTIVITY_STATE.RESUMED)
				this.sendMessageDelayed(Message.obtain(bannerHandler2), handlerDelay);
		}
    }
    /**
     * Interval in ms between the handler's checks.
     */
    static int  handlerDelay = 11000; 
	InjectBannerHandler bannerHandler = null;

	// 마지막으로 사용자가 사용한 시간.
		private long lastUpdateTime = System.currentTimeMillis();
}
