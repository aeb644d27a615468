/*
 * Queues speech and save-to-file requests for a platform TextToSpeech engine and hands them to it
 * by utterance id. speakNext first starts every queued file synthesis, then at most one speech
 * task, recording each in a map keyed by utterance id. The engine's completion callback reaches
 * onUtteranceFinished through a listener chosen by API level. That method removes the finished
 * task and calls speakNext again. A reference count is decremented after each completion and after
 * initialization. When it reaches zero, a shutdown is posted five seconds later, and it releases
 * the engine only if the count is still zero.
 */
package com.evlavan.sound;

import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CTextToSpeech implements TextToSpeech.OnInitListener{

    private static CTextToSpeech instance = null;
    /**
     * Id of the constructing thread; onInit throws unless it runs on this same thread.
     */
    private long threadId = Thread.currentThread().getId();
    /**
     * Bound to the constructing thread's Looper, so the delayed shutdown runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Decremented after each finished utterance and after a successful onInit; ShutdownRunnable
     * releases the engine only when it reads zero.
     */
    int refCount;
    boolean ready;
    TextToSpeech tts;
    /**
     * Picked once by API level, so onInit can cast it to exactly the listener type it registers.
     */
    private Object listener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
            ? new ProgressListener(this) : new CompletedListener(this);


    public static class TaskAbst {
        String text;
        String utteranceId;
        float pitch;
        float speechRate;
    }

    public static class SpeakTask extends TaskAbst {
        int streamType;
    }

    public static class SaveFileTask extends TaskAbst {
        File file;
    }

    private ArrayList<SpeakTask> speakQueue = new ArrayList<>();
    private ArrayList<SaveFileTask> saveFileQueue = new ArrayList<>();
    /**
     * In-flight tasks keyed by utterance id. They are added when a task is handed to the engine
     * and removed in onUtteranceFinished.
     */
    private ArrayMap<String, SpeakTask> speakTasks = new ArrayMap<>();
    private ArrayMap<String, SaveFileTask> saveFileTasks = new ArrayMap<>();

    public interface OnSynthesisComplete {

    }

    Runnable shutdownRunnable = new ShutdownRunnable(this);

    private void scheduleShutdownIfIdle() {
        int refc;
        synchronized (this) {
            // Decrements under the object's lock, the same lock ShutdownRunnable takes, so its
            // count check never sees a half-done update.
            refc = --refCount;
        }

        if (refc == 0) {
            // This only posts; if refCount is nonzero when the runnable runs 5000 ms later, the
            // engine is left running.
            handler.postDelayed(shutdownRunnable, 5000);
        }
    }

    private void speakNext() {
        // Drains the whole file queue first, because synthesizeNext returns true for each task it
        // starts. For example, two file tasks and one speak task are all submitted in one call.
        while (synthesizeNext()) {
        }

        if (!ready) {
            return;
        }

        SpeakTask task = null;
        synchronized (this) {
            if (speakQueue.size() > 0) {
                task = speakQueue.remove(0);
            }
        }

        if (task != null) {
            tts.setPitch(task.pitch);
            tts.setSpeechRate(task.speechRate);
            // Registered before speak, so the task is already in the map whenever the engine
            // reports this id.
            speakTasks.put(task.utteranceId, task);
            // API 21 and later take the utterance id directly. Older levels pass it in the
            // KEY_PARAM_UTTERANCE_ID map entry so that completion callbacks carry it back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(task.text, task.streamType, null, task.utteranceId);
            } else {
                HashMap<String, String> mapParams = new HashMap<>();
                mapParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, task.utteranceId);
                tts.speak(task.text, task.streamType, mapParams);
            }
        }
    }

    private boolean synthesizeNext() {
        if (!ready) {
            return false;
        }

        SaveFileTask task = null;
        synchronized (this) {
            if (saveFileQueue.size() > 0) {
                task = saveFileQueue.remove(0);
            }
        }

        if (task == null) {
            return false;
        }

        tts.setPitch(task.pitch);
        tts.setSpeechRate(task.speechRate);
        saveFileTasks.put(task.utteranceId, task);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.synthesizeToFile(task.text, null, task.file, task.utteranceId);
        } else {
            HashMap<String, String> mapParams = new HashMap<>();
            mapParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, task.utteranceId);
            tts.synthesizeToFile(task.text, mapParams, task.file.getAbsolutePath());
        }

        return true;
    }

    protected final void onUtteranceFinished(String utteranceId) {
        String.format(Locale.getDefault(), "onSynthesisComplete( id[%s] )", utteranceId);
        TaskAbst task = null;
        // The id prefix picks the map: "speak_" ids use speakTasks and "file_" ids use
        // saveFileTasks. Any other id leaves task null.
        if (utteranceId.startsWith("speak_")) {
            task = speakTasks.remove(utteranceId);
        } else if (utteranceId.startsWith("file_")) {
            task = saveFileTasks.remove(utteranceId);
        }

        // An unknown or already-finished id throws, so each utterance id must be registered once
        // and finished once.
        if (task == null) {
            throw new IllegalStateException("");
        }

        // Each finished utterance starts the next queued work and then drops one reference.
        speakNext();
        scheduleShutdownIfIdle();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onInit(int status) {
        // On a non-success status nothing is registered and ready stays false, so queued tasks are
        // never started.
        if (status == TextToSpeech.SUCCESS) {
            if (tts == null) {
                throw new IllegalStateException("What happen?");
            }

            if (threadId != Thread.currentThread().getId()) {
                throw new IllegalStateException("thread mismatch");
            }

            // UtteranceProgressListener is available from API 15
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                tts.setOnUtteranceProgressListener((UtteranceProgressListener) listener);
            } else {
                tts.setOnUtteranceCompletedListener((TextToSpeech.OnUtteranceCompletedListener) listener);
            }

            // ready must be set before speakNext, which returns at once while it is false.
            ready = true;
            speakNext();
            scheduleShutdownIfIdle();
        }
    }

    /**
     * Success and error both count as finished, so a failed utterance still frees its map entry
     * and advances the queue.
     */
    static class ProgressListener extends UtteranceProgressListener {
        CTextToSpeech speech;
        ProgressListener(CTextToSpeech speech) { this.speech = speech; }
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            speech.onUtteranceFinished(utteranceId);
        }

        @Override
        public void onError(String utteranceId) {
            speech.onUtteranceFinished(utteranceId);
        }
    }

    /**
     * Pre-API-15 listener; forwards completion like ProgressListener.
     */
    @SuppressWarnings("deprecation")
    static class CompletedListener implements TextToSpeech.OnUtteranceCompletedListener {
        CTextToSpeech speech;
        CompletedListener(CTextToSpeech speech) { this.speech = speech; }
        @Override
        public void onUtteranceCompleted(String utteranceId) {
            speech.onUtteranceFinished(utteranceId);
        }
    }

    static class ShutdownRunnable implements Runnable{
        CTextToSpeech speech;
        ShutdownRunnable(CTextToSpeech speech) { this.speech = speech; }
        @Override
        public void run() {
            // Locks the same object as scheduleShutdownIfIdle, so the count check and the shutdown
            // cannot interleave with a decrement.
            synchronized (speech) {
                if (speech.refCount == 0) {
                    if (speech.tts != null) {
                        speech.tts.shutdown();
                        speech.tts = null;
                        // Clearing tts and ready makes speakNext and synthesizeNext return without
                        // touching the released engine.
                        speech.ready = false;
                    }

                } else {
                    new StringBuilder("not shutdown RefCount=").append(speech.refCount);
                }
            }
        }
    }
}
