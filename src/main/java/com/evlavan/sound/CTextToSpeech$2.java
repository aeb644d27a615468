package com.evlavan.sound;

import android.speech.tts.TextToSpeech;

/**
 * Pre-API-15 listener; forwards completion like CTextToSpeech$1.
 */
@SuppressWarnings("deprecation")
class CTextToSpeech$2 implements TextToSpeech.OnUtteranceCompletedListener {
    CTextToSpeech speech;
    CTextToSpeech$2(CTextToSpeech speech) { this.speech = speech; }
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        speech.onUtteranceFinished(utteranceId);
    }
}
