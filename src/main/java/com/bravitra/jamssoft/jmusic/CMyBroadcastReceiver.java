/*
 * Turns broadcast intents into MyApplication commands: the custom play, previous and next actions
 * issue user commands, an audio-becoming-noisy broadcast pauses with the noisy reason, and a
 * finished media scan bumps a preference counter. Close, outgoing-call and headset-plug actions
 * have no effect, any other action is logged, and an intent without an action is ignored.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class CMyBroadcastReceiver extends BroadcastReceiver {
	public MyApplication application;

	public void onReceive(Context context, Intent intent) {
		String logstr = "onreceive action=[" + intent.getAction()+ "]";
		// Looked up on every broadcast, so the field holds the application only after the first
		// onReceive.
		application = (MyApplication)context.getApplicationContext();

        if(intent.getAction()!=null) {
            if (intent.getAction().equals("MYACTION_PLAY_CLICKED")) {
                application.cmdTogglePlayPause( CJukeBox.PLAYSTATUS_REASON_BY_USER );
            } else if (intent.getAction().equals("MYACTION_PREV_CLICKED")) {
                application.cmdPlayPrevByUser();
            } else if (intent.getAction().equals("MYACTION_NEXT_CLICKED")) {
                application.cmdPlayNextByUser();
            } else if (intent.getAction().equals("MYACTION_CLOSE_NOTIFICATION")) {
                // ignored
            } else if (intent.getAction().equals( AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                // Tagged with the noisy reason, so CMyCallReceiver, which resumes only pauses
                // tagged with the call reason, will not restart playback after a call.
                application.cmdSetPlayStatusToPause( CJukeBox.PLAYSTATUS_REASON_BY_BECOME_NOISY );
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

                Log.e("CMyBroadcastReceiver", "ACTION_MEDIA_SCANNER_FINISHED action " );

                // Each finished media scan raises the request_media_scan_count counter in the
                // preference store, so the splash screen rescans while it is above zero.
                application.getPrefDb().increment("request_media_scan_count");

            }
            else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                // ignored
            }
            else if( intent.getAction().equals( Intent.ACTION_HEADSET_PLUG) ) {
                // ignored
            }
            else {
                String log = "broad cast action [" + intent.getAction() + "]";
                Log.e("CMyBroadcastReceiver", log);
            }
        }
	}

};
