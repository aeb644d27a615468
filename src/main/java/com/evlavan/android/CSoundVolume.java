/*
 * Moves an audio stream's volume one step up or down through the system AudioManager, optionally
 * showing the system volume UI.
 */
package com.evlavan.android;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public class CSoundVolume
{
    /**
     * Shortcut for the media stream, without the volume UI.
     */
    public static boolean streamMusicVolumeUpOrDown(final Context _context, final boolean _bVolumeUpOrLow)
    {
        return volumeUpOrDown(_context, AudioManager.STREAM_MUSIC, _bVolumeUpOrLow, false);
    }

    public static boolean volumeUpOrDown(final Context _context, final int _streamType, final boolean _bVolumeUpOrLow, final boolean _bShowUi)
    {
        int l_flags = 0;

        if (_bShowUi)
        {
            l_flags |= AudioManager.FLAG_SHOW_UI;
        }

        final AudioManager audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(_streamType
                                    , (_bVolumeUpOrLow ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER)
                                    , l_flags);

        // True whenever the call returns, since adjustStreamVolume returns nothing to check.
        return true;
    }
}
