package com.evlavan.sound;

import android.speech.tts.UtteranceProgressListener;

/**
 * Routes both completion and error to onUtteranceFinished, so a failed utterance still advances
 * the queues.
 */
class CTextToSpeech$1 extends UtteranceProgressListener {
    CTextToSpeech speech;
    CTextToSpeech$1(CTextToSpeech speech) { this.speech = speech; }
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
