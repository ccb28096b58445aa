/*
 * Voice modes, stored by constant name in preferences and read back by PreferenceHelper.
 */
package unnamed;

public class AppSettings {
    public enum VoiceMode {
        TTS_ON, TTS_OFF
    }
}
