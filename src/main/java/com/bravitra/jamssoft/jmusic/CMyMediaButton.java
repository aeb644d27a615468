/*
 * Routes hardware media button presses to an ICallBack, using the API that fits the running
 * platform version. From API 21, create builds an active MediaSession whose callback passes key
 * events to the ICallBack and whose media button receiver points at CMyReceiver. Below API 21 it
 * registers CMyReceiver at priority 1001 and with AudioManager. The ICallBack is held in a static
 * field, so the latest create replaces it for every instance; release undoes what that object's
 * create set up.
 */
package com.bravitra.jamssoft.jmusic;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

@SuppressLint("NewApi")
public class CMyMediaButton 
{
	public interface ICallBack
	{
		/**
		 * Returns true when the key was handled, which stops further handling of the event.
		 */
		public boolean onMediaKey(int action, int keyCode);
	}
	
	public static class CMyReceiver extends BroadcastReceiver
	{
		/**
		 * Shared by all receivers and set by each create call.
		 */
		static ICallBack callback = null;
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String intentAction = intent.getAction();

			// Ignores anything but media button intents, and also intents without a key event.
			if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction))
			{
				return;
			}

			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			if (event == null)
			{
				return;
			}

			if(callback != null)
			{
				boolean result = callback.onMediaKey(event.getAction(), event.getKeyCode());
				// Aborting keeps lower-priority receivers of the ordered broadcast from seeing a
				// handled key.
				if(result)
					abortBroadcast();
			}
		}
	}
	
	MediaSession mediaSession = null;
	MediaSessionCompat compatSession = null;
	Context context = null;
	CMyReceiver receiver = null;

	/**
	 * Gives back what create took: the session, or below API 21 the receiver and the media button
	 * registration.
	 */
	public void release()
	{
		if (mediaSession != null)
		{
			mediaSession.release();
			mediaSession = null;
		}
		// Set only below API 21, where context is stored too, so context is not null here.
		if (receiver != null)
		{
			context.unregisterReceiver(receiver);
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.unregisterMediaButtonEventReceiver(new ComponentName(context, CMyReceiver.class));
			receiver = null;
		}
	}
	
	public static CMyMediaButton create(Context context, final ICallBack callback)
	{
		if (Build.VERSION.SDK_INT >= 21)
		{
			CMyMediaButton result = new CMyMediaButton();
			
			// 5.0 이상
			ComponentName mMediaButtonReceiverComponent = new ComponentName(context.getPackageName(), CMyReceiver.class.getName());
			Intent mMediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
	
			mMediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
			// The pending intent routes this session's media button broadcasts to CMyReceiver.
			PendingIntent mMediaButtonPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, mMediaButtonIntent, 0);
	
			MediaSession mediaSession = new MediaSession(context, "TAG");
			mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
			mediaSession.setMediaButtonReceiver(mMediaButtonPendingIntent);
			mediaSession.setCallback(new MediaSession.Callback()
			{
		        @Override 
		        public boolean onMediaButtonEvent(Intent mediaButtonEvent)
		        {
					boolean result = false;

					// Non-button intents, intents without a key and keys the callback declines all
					// fall through to the platform's default session handling.
					if (!Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction()))
					{
						result = super.onMediaButtonEvent(mediaButtonEvent);
					}
					else
					{
						KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

						if (event == null)
						{
							result = super.onMediaButtonEvent(mediaButtonEvent);
						}
						else
						{
							boolean ret = callback.onMediaKey(event.getAction(), event.getKeyCode());
							if(ret)
							{
								result = true;
							}
							else
							{
								result = super.onMediaButtonEvent(mediaButtonEvent);
							}
						}
					}
					
					return result;
		        }
			});
	
			// Advertises play, pause, skip and play-from-id actions and a playing state at
			// position 0 and speed 1.0.
			PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
					.setActions(
							PlaybackState.ACTION_PLAY |
							PlaybackState.ACTION_PAUSE |
							PlaybackState.ACTION_SKIP_TO_NEXT |
							PlaybackState.ACTION_SKIP_TO_PREVIOUS |
							PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
							PlaybackState.ACTION_PLAY_PAUSE
							);
			stateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 1.0f);
			mediaSession.setPlaybackState(stateBuilder.build());
			
	        // 미디어 버튼 누르기 가능
	        mediaSession.setActive(true);    
			// Only the session is stored; context and receiver stay null, so release frees just
			// the session.
			result.mediaSession = mediaSession;
			
			// Also set on this path so CMyReceiver can forward keys when the session's pending
			// intent starts it.
			CMyReceiver.callback = callback;
			return result;
		}
		else			
		{
			// 5.0 이하
			CMyReceiver receiver = new CMyReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
			// The high priority lets this receiver see the ordered broadcast before lower-priority
			// receivers and abort it.
			filter.setPriority(1001);
			context.registerReceiver(receiver, filter);
			
			ComponentName cn = new ComponentName(context, CMyReceiver.class);
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.registerMediaButtonEventReceiver(cn);
			
			CMyMediaButton result = new CMyMediaButton();
			result.context = context;
			result.receiver = receiver;
			CMyReceiver.callback = callback;
			return result;
		}
	}

	/**
	 * Same key routing as the API 21 session callback, but for MediaSessionCompat; callback must
	 * be set before any event arrives.
	 */
	static final class CCompatSessionCallback extends MediaSessionCompat.Callback
	{
		ICallBack callback;

		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent)
		{
			boolean result = false;

			if (!Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction()))
			{
				result = super.onMediaButtonEvent(mediaButtonEvent);
			}
			else
			{
				KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event == null)
				{
					result = super.onMediaButtonEvent(mediaButtonEvent);
				}
				else
				{
					boolean ret = callback.onMediaKey(event.getAction(), event.getKeyCode());
					if (ret)
					{
						result = true;
					}
					else
					{
						result = super.onMediaButtonEvent(mediaButtonEvent);
					}
				}
			}

			return result;
		}
	}
}
