/*
 * Speaks one Vietnamese place name at a time through a lazily created text-to-speech engine. read
 * stores the text as pending, creates the engine on first use and speaks once initialization
 * reports success with vi-VN. Each utterance gets a fresh id, so late errors from older utterances
 * are ignored. Initialization failure, language problems and speak errors all call the unavailable
 * callback. close ends use for good.
 */
package com.veldario.buspassenger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;

/** Bounded text-to-speech handoff for one place name at a time. */
final class VietnameseSpeech {
    private final Context context;
    private final Runnable unavailable;
    /**
     * Initialization and error callbacks are reposted to the main looper so they run in sequence
     * with the other state changes posted there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech engine;
    /**
     * At most one text waits for the engine; a newer read replaces it.
     */
    private String pending = "";
    /**
     * Id of the current utterance; cleared by stop and compared in onError.
     */
    private String utterance = "";
    private boolean ready;
    private boolean closed;
    private int sequence;

    VietnameseSpeech(Context context, Runnable unavailable) {
        this.context = context.getApplicationContext();
        this.unavailable = unavailable;
    }

    void read(String text) {
        // Closed instances and text rejected by PlaceNameRules are dropped without calling the
        // callback.
        if (closed || !PlaceNameRules.readableVietnamese(text)) {
            return;
        }
        stop();
        pending = text;
        if (engine == null) {
            try {
                // The constructor returns before initialization. The pending text stays queued
                // until initialized() speaks it, and reads arriving meanwhile only replace it.
                engine = new TextToSpeech(context,
                        status -> main.post(() -> initialized(status)));
            } catch (RuntimeException failed) {
                pending = "";
                unavailable.run();
            }
            return;
        }
        if (ready) {
            speak();
        }
    }

    private void initialized(int status) {
        // The engine is null here when close or an earlier failure came first.
        if (closed || engine == null) {
            return;
        }
        if (status != TextToSpeech.SUCCESS) {
            failInitialization();
            return;
        }
        int support = engine.setLanguage(new Locale("vi", "VN"));
        // A missing or unsupported language counts as failure, and the engine is dropped so that
        // the next read creates a new one.
        if (support == TextToSpeech.LANG_MISSING_DATA
                || support == TextToSpeech.LANG_NOT_SUPPORTED) {
            failInitialization();
            return;
        }
        ready = true;
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                Log.d("QmxPlaceSpeech", "Vietnamese playback started");
            }

            @Override
            public void onDone(String id) {
                Log.d("QmxPlaceSpeech", "Vietnamese playback completed");
            }

            @Override
            public void onError(String id) {
                main.post(() -> {
                    // Errors for an utterance already replaced or stopped are ignored.
                    if (closed || !id.equals(utterance)) {
                        return;
                    }
                    utterance = "";
                    unavailable.run();
                });
            }
        });
        if (!pending.isEmpty()) {
            speak();
        }
    }

    private void failInitialization() {
        // The callback runs only when a text was waiting.
        boolean notify = !pending.isEmpty();
        pending = "";
        ready = false;
        engine.shutdown();
        engine = null;
        if (notify) {
            unavailable.run();
        }
    }

    private void speak() {
        if (closed || pending.isEmpty()) {
            return;
        }
        String text = pending;
        pending = "";
        // Ids run "vi-place-1", "vi-place-2" and so on.
        utterance = "vi-place-" + (++sequence);
        // QUEUE_FLUSH drops anything still playing, and an ERROR return means nothing was queued.
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utterance)
                == TextToSpeech.ERROR) {
            utterance = "";
            unavailable.run();
        }
    }

    void stop() {
        pending = "";
        utterance = "";
        if (engine != null) {
            engine.stop();
        }
    }

    void close() {
        closed = true;
        stop();
        if (engine != null) {
            engine.shutdown();
            engine = null;
        }
        // Drops posted callbacks that are still queued, so none of them runs after close.
        main.removeCallbacksAndMessages(null);
    }
}
