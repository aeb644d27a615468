/*
 * Shares one TextToSpeech engine through static state guarded by lock. Requests wait in two
 * pending lists. processQueue hands one of them to the engine, taking file saves before speech,
 * and records it in activeTasks under its utterance id. It runs once the engine reports a
 * successful init and again each time an utterance finishes, so the queue drains one task at a
 * time. Each finished utterance also lowers refCount, and when refCount reaches zero the engine is
 * shut down and cleared.
 */
package com.evlavan.sound;

import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.util.ArrayMap;

import com.evlavan.android.CJAndroid;

import java.util.ArrayList;
import java.util.HashMap;

public class CTtsContext {
	
	static private Object lock = new Object();
	
	/**
	 * Counts outstanding uses of the engine. Each completion takes one off, and a completion at
	 * zero throws.
	 */
	static private int refCount = 0;
		
	static private TextToSpeech tts = null;
		
	/**
	 * Holds 1 only between a successful onInit and shutdown; processQueue does nothing at any
	 * other time.
	 */
	static private int initState = 0;
	
	static private ArrayList<TtsSpeakTask> pendingSpeakTasks = new ArrayList<TtsSpeakTask>();
	
	static private ArrayList<TtsSaveFileTask> pendingSaveTasks = new ArrayList<TtsSaveFileTask>();
	
	/**
	 * Lets the completion callbacks find a task by the utterance id the engine reports; an unknown
	 * id throws.
	 */
	static private ArrayMap<String, TtsTaskAbst> activeTasks = new ArrayMap<String, TtsTaskAbst>();
	
	/**
	 * Starts at most one task per call. The rest wait for the next completion to call this again.
	 */
	static private void processQueue() {
		if (null == tts) {
			CJAndroid.LOGI("CTtsContext", "postInvalidate : tts is null operation cancelled");
			return;
		} 

		if (1 != initState) {
			CJAndroid.LOGI("CTtsContext", "postInvalidate : tts is not initialized, operation cancelled");
			return;
		}

		TtsTaskAbst task = null;
		
		synchronized(lock) {
			if (pendingSaveTasks.size() > 0) {
				task = pendingSaveTasks.remove(0);
			}
		
			if (null == task && pendingSpeakTasks.size() > 0) {
				task = pendingSpeakTasks.remove(0);
			}
		}
		
		if (null != task) {
			activeTasks.put(task.utteranceId, task);
			if (task instanceof TtsSpeakTask) {
				TtsSpeakTask speakTask = (TtsSpeakTask) task;
				CJAndroid.LOGE("CTtsContext", "add speak");
				// From Lollipop on, the id is passed as its own argument. Before that it travels
				// in the params map under KEY_PARAM_UTTERANCE_ID, which is how the callbacks
				// receive it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Bundle params = new Bundle();
					tts.speak(speakTask.text, speakTask.queueMode, params, speakTask.utteranceId);
				} else {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, speakTask.utteranceId);
					tts.speak(speakTask.text, speakTask.queueMode, map);
				}
			} else if (task instanceof TtsSaveFileTask) {
				TtsSaveFileTask saveTask = (TtsSaveFileTask) task;
				CJAndroid.LOGE("CTtsContext", "add as save to filename");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, saveTask.utteranceId);
				tts.synthesizeToFile(saveTask.text, map, saveTask.fileName);
			}
		}	
	}
	
	static private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
		@SuppressWarnings("deprecation")
		public final void onInit(final int status) {
			// Any other status leaves initState at 0, so queued tasks are never started.
			if (status == TextToSpeech.SUCCESS) {
				CJAndroid.LOGD("CTtsContext", "TTS Engine Initialized");
				initState = 1;
				
				if (null == tts) {
					throw new IllegalStateException("");
				} 

				// UtteranceProgressListener exists from API 15. Older devices get an
				// OnUtteranceCompletedListener that runs the same completion steps.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

						@Override
						public void onAudioAvailable(String uter, byte[] data) {
							new StringBuilder()
								.append("onAudioAvailable uter=").append(uter)
								.append(" data length = ").append(data.length);
						}

						@Override
						public void onBeginSynthesis(String id, int sampleRate, int audioFormat, int channels) {
							new StringBuilder()
								.append("onBeginSynthesis id=[").append(id)
								.append("] sampleRate=[").append(sampleRate)
								.append("] audioFormat=[").append(audioFormat)
								.append("] channels=[").append(channels)
								.append("]");
						}

						@Override
						public void onDone(String id) {
							new StringBuilder()
								.append("onDone  id=[").append(id).append("]");
							CJAndroid.LOGE("CTtsContext", "onCompleted");		
							
							Object item = null;
							synchronized(lock) {
								item = activeTasks.remove(id);	
								if (null == item) {
									throw new IllegalStateException("null item in map");
								}
								
								if (item instanceof TtsSpeakTask) {
									
								} else if (item instanceof TtsSaveFileTask) {
									
								} else {
									throw new IllegalStateException("code can't reach here");
								}

							}
							
							if (null == item) {
								CJAndroid.LOGE("CTtsContext", "onComplete utterance id not found after synthesis");
							} 

							processQueue();
							
							synchronized(lock) {
								if (refCount <= 0) {
									throw new IllegalStateException("Invalid RefCount");
								}

								refCount--;

								if (refCount == 0) {
									if (null == tts) {
										throw new IllegalStateException("Tts engine to delete does not exist ");
									}
									CJAndroid.LOGI("CTtsContext", "Release TTS engine");
									tts.shutdown();
									initState = 0;
									tts = null;
								}

								CJAndroid.LOGI("CTtsContext", "Release() count=" + refCount);
							}
						}

						@Override
						public void onError(String id) {
							new StringBuilder()
								.append("onError id=[").append(id).append("]");
							// A failed utterance ends its task as a completed one does.
							onDone(id);
						}

						@Override
						public void onStart(String id) {
							new StringBuilder()
								.append("onStart id=[").append(id).append("]");
						}
			        });
				} else {
					CJAndroid.LOGE("CTtsContext", "Set UtteranceCompleteListener on Init");
					tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
						@Override
						public void onUtteranceCompleted(String id) {
							CJAndroid.LOGE("CTtsContext", "onCompleted");		
							
							Object item = null;
							synchronized(lock) {
								item = activeTasks.remove(id);			

								if (null == item) {
									throw new IllegalStateException("null item in map");
								}
								
								if (item instanceof TtsSpeakTask) {
									
								} else if (item instanceof TtsSaveFileTask) {
									
								} else {
									throw new IllegalStateException("code can't reach here");
								}
							}
							
							if (null == item) {
								CJAndroid.LOGE("CTtsContext", "onComplete utterance id not found after synthesis");
							}

							processQueue();
					
							synchronized(lock) {
								if (refCount <= 0) {
									throw new IllegalStateException("Invalid RefCount");
								}

								refCount--;

								if (refCount == 0) {
									if (null == tts) {
										throw new IllegalStateException("Tts engine to delete does not exist ");
									}
									CJAndroid.LOGI("CTtsContext", "Release TTS engine");
									tts.shutdown();
									initState = 0;
									tts = null;
								}

								CJAndroid.LOGI("CTtsContext", "Release() count=" + refCount);
							}
						}
					});
				}
				
				// Starts the first queued task as soon as the engine is ready.
				processQueue();
			}
		}
	};

	public static class TtsTaskAbst {
		/**
		 * This is the key into activeTasks, so ids must differ among tasks in flight; a duplicate
		 * would replace the earlier entry.
		 */
		String utteranceId;
		String text;
	}
	
	public static class TtsSpeakTask extends TtsTaskAbst {
		/**
		 * Passed to speak as its queue mode.
		 */
		private int queueMode;
	}
	
	public static class TtsSaveFileTask extends TtsTaskAbst {
		/**
		 * The target path given to synthesizeToFile.
		 */
		private String fileName;		
	}
		
	public interface IOnUtteranceComplete {
		
	}
	
	public interface IOnSaveFileComplete {
		
	}
}
