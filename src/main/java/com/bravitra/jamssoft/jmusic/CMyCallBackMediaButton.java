/*
 * Handles media button events: each event is appended to a short history of key, action and
 * arrival time, and key releases are mapped to play, pause, toggle, next or previous commands. For
 * the headset hook button the history is searched backwards to decide whether this release
 * completes a double press, which skips to the next track instead of toggling. Press events are
 * consumed without a command, and any other action is reported as not consumed.
 */
package com.bravitra.jamssoft.jmusic;

import android.util.Log;
import android.view.KeyEvent;

import java.util.LinkedList;

public class CMyCallBackMediaButton implements CMyMediaButton.ICallBack {


	protected static class CHookInfo
	{
		int keyCode;
		int action;
		long timeMillis;
	}
	
	/**
	 * Oldest first; trimmed to 8 before each append, so it holds at most 9 entries.
	 */
	LinkedList<CHookInfo> hookHistory;
	private MyApplication application = null;
	
	public CMyCallBackMediaButton(MyApplication app) {
		application  = app;
		hookHistory  = new LinkedList<CHookInfo>();
	}

	@Override
	public final boolean onMediaKey(final int action, final int keyCode) {
		boolean consumed = true;
		
		// Arrival time at this callback, not the key event's own time.
		final long timeMillis = System.currentTimeMillis();
		String log = String.format("ACTION_MEDIA_BUTTON action[%d] keyCode[%d]", action, keyCode );

		while( hookHistory.size()>8) {
			hookHistory.removeFirst();
		}

		{
			CHookInfo info = new CHookInfo();
			info.keyCode = keyCode;
			info.action = action;
			info.timeMillis = timeMillis;
			hookHistory.addLast(info);
		}
		switch (action) {
			case KeyEvent.ACTION_DOWN:
				break;

			case KeyEvent.ACTION_UP:
				switch (keyCode) {
					case KeyEvent.KEYCODE_HEADSETHOOK :
						// two presses within one second count as a double tap
						boolean doubleTap = false;
						// Needs at least four entries, enough for two press and release pairs.
						if(hookHistory.size()>=4)
						{
							CHookInfo info = hookHistory.get(hookHistory.size()-1);
							if( info.action == KeyEvent.ACTION_UP
									&& info.keyCode == KeyEvent.KEYCODE_HEADSETHOOK )
							{
								if( info.timeMillis == timeMillis )
								{
									int countCudown = 2;
									long diffTimeMillis =0;
									// Walks back over hook-button entries only, skipping releases,
									// until two presses are found; diffTimeMillis ends on the
									// earlier one. Presses at 0 and 500 ms with this release at
									// 600 ms give 0.6 s, a double tap; a first press 1200 ms back
									// does not.
									for(int i=hookHistory.size()-2; i>=0; --i)
									{
										info = hookHistory.get(i);
										if( info.keyCode != KeyEvent.KEYCODE_HEADSETHOOK )
										{
											break;
										}
										if( info.action != KeyEvent.ACTION_DOWN )
										{
											continue;
										}

										diffTimeMillis = info.timeMillis;
										--countCudown;
										if( countCudown==0 )
										{
											break;
										}
									}

									if( countCudown==0 )
									{
										double delay = (double)(timeMillis - diffTimeMillis)/1000.0f;
										if( delay < 1.00f )
										{
											doubleTap = true;
										}
									}
								}
								else
								{
									Log.e("CMyCallBackMB.java", "timestamp is not matched now");
								}
							}
							else
							{
								Log.e("CMyCallBackMB.java", "not correspond action");
							}
						}

						// The first press's release already went through this branch as a single
						// tap and toggled playback.
						if(doubleTap) {
							application.cmdPlayNextByUser();
						} else {
							application.cmdTogglePlayPause( CJukeBox.PLAYSTATUS_REASON_BY_USER );
						}
						break;

					case KeyEvent.KEYCODE_MEDIA_PLAY :
						application.cmdSetPlayStatusToPlay( CJukeBox.PLAYSTATUS_REASON_BY_USER );
						break;

					case KeyEvent.KEYCODE_MEDIA_PAUSE :
						application.cmdSetPlayStatusToPause( CJukeBox.PLAYSTATUS_REASON_BY_USER );
						break;

					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE :
						// 이부분 동작은 플레이되어있으면 pause, pause되어있으면 play
						application.cmdTogglePlayPause( CJukeBox.PLAYSTATUS_REASON_BY_USER );
						break;

					case KeyEvent.KEYCODE_MEDIA_NEXT :
						application.cmdPlayNextByUser();
						break;

					case KeyEvent.KEYCODE_MEDIA_PREVIOUS :
						application.cmdPlayPrevByUser();
						break;
				}
				break;
			default:
				log = String.format("unhandled ACTION_MEDIA_BUTTON event.getAction[%s]", String.valueOf(action) );
				consumed = false;
				break;
				
		}
				
		

		return consumed;
	}

}
