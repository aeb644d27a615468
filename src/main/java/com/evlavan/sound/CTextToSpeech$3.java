package com.evlavan.sound;

class CTextToSpeech$3 implements Runnable{
    CTextToSpeech speech;
    CTextToSpeech$3(CTextToSpeech speech) { this.speech = speech; }
    @Override
    public void run() {
        synchronized (speech) {
            // Shuts down only if no reference was taken since the post. Clearing ready makes new
            // tasks wait.
            if (speech.refCount == 0) {
                if (speech.tts != null) {
                    speech.tts.shutdown();
                    speech.tts = null;
                    speech.ready = false;
                }

            } else {
                new StringBuilder("not shutdown RefCount=").append(speech.refCount);
            }
        }
    }
}
