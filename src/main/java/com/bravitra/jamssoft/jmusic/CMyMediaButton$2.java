package com.bravitra.jamssoft.jmusic;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

/**
 * This is the support-library session callback. A true result from ICallBack consumes the key, and
 * otherwise default handling runs. callback must be set before the first event because it is not
 * null-checked.
 */
final class CMyMediaButton$2 extends MediaSessionCompat.Callback
{
	CMyMediaButton.ICallBack callback;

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
			KeyEvent event = (KeyEvent)mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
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
