/*
 * Keeps one process-wide TextToSpeech engine, created lazily from the application context on the
 * first speak.
 */
package unnamed;

import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads texts aloud. Texts asked for before the engine is ready are spoken once it is.
 */
public class SpeechHelper {
    private static TextToSpeech textToSpeech;
    private static boolean ready;
    private static final List<String> pending = new ArrayList<String>();

    public static void speak(String text) {
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(AppContext.get(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // On success the queued texts are spoken in order; on failure they are dropped
                    // and ready stays false.
                    ready = status == TextToSpeech.SUCCESS;
                    if (ready)
                        for (String text : pending)
                            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
                    pending.clear();
                }
            });
        }
        // QUEUE_ADD plays each text after the ones already queued instead of cutting them off.
        if (ready)
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        else
            pending.add(text);
    }

    public static void stop() {
        pending.clear();
        // The engine is stopped only once it is ready; before that, clearing pending is enough to
        // silence the queued texts.
        if (ready)
            textToSpeech.stop();
    }
}
