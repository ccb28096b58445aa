/*
 * Reads app settings from the default shared preferences.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceHelper {
    /**
     * The voice mode stored under "voice_mode"; spoken texts are on unless it says otherwise.
     */
    public static AppSettings.VoiceMode getVoiceMode(Context context) {
        // valueOf throws IllegalArgumentException if the stored text is not an exact constant name
        // such as TTS_OFF.
        return AppSettings.VoiceMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("voice_mode", AppSettings.VoiceMode.TTS_ON.name()));
    }
}
