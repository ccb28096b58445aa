/*
 * Checks the dragon detail dialog for one stored dragon opened from the dungeon. It shows the
 * name, picture, stats and description, and reads the same aloud only once speech reports it is
 * ready. OK closes it. A dialog with no dragon removes itself, and with the voice turned off no
 * speech engine is made.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.synetro.dragoneggs.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class DragonDetailTest extends AppTestSupport {

    private DragonDetailDialog openDetails() {
        // Attacks are 1 to 6 and protections 7 to 12 in element order, so stats can build the
        // expected lines from a starting number.
        TokenStore.getInstance().addToken(DungeonTest.dragon("Ash", 40, 100, 150, ",\"description\":\"Grumpy\",\"foodType\":3,"
                + "\"earthAttack\":1,\"waterAttack\":2,\"airAttack\":3,\"fireAttack\":4,\"acidAttack\":5,\"radiationAttack\":6,"
                + "\"earthProtection\":7,\"waterProtection\":8,\"airProtection\":9,\"fireProtection\":10,"
                + "\"acidProtection\":11,\"radiationProtection\":12"));
        startApp();
        // Item 1 of the menu is the dungeon; its help dialog is dismissed before the first card is
        // tapped.
        item(screen().getView(), 1).performClick();
        idle(0);
        dialog("help").dismiss();
        item(screen().getView().findViewById(R.id.im_recycler), 0).performClick();
        return dialog("details");
    }

    private static String stats(String format, int first) {
        // Writes one formatted entry per element, counting up from first. For example, ("%s: %d.
        // ", 7) gives "Earth: 7. Water: 8. " through "Radiation: 12. ".
        String out = "";
        for (String element : new String[]{"Earth", "Water", "Air", "Fire", "Acid", "Radiation"})
            out += String.format(format, element, first++);
        return out;
    }

    @Test
    public void detailsShowStatsAndAreReadOnceSpeechIsReady() {
        DragonDetailDialog details = openDetails();
        StringBuilder seen = new StringBuilder();
        describe(details.getDialog().getWindow().getDecorView(), seen, "");
        assertEquals("\"Ash\"\n[picture egg_found]\n\"Health - 40\"\n\"Nutrition - Fish\"\n\"Elements of attack\"\n"
                + stats("\"%s - %d\"\n", 1) + "\"Protection from elements\"\n" + stats("\"%s - %d\"\n", 7)
                + "\"Grumpy\"\n\"OK\"\n", seen.toString());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing is spoken until the engine's init callback reports success.
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Ash. Grumpy. Health: 40. Nutrition: Fish. Elements of attack. " + stats("%s: %d. ", 1)
                + "Protection from elements. " + stats("%s: %d. ", 7), shadowOf(tts).getLastSpokenText());

        dialogView(details, R.id.btn_ok).performClick();
        assertNull(dialog("details"));
    }

    @Test
    public void withoutDragonNothingShows() {
        startApp();
        new DragonDetailDialog().show(activity.getFragmentManager(), "details");
        idle(0);
        assertNull(dialog("details"));
    }

    @Test
    public void voiceOffReadsNothing() {
        // Committed before openDetails starts the app, so the setting is in place when the details
        // open.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("voice_mode", "TTS_OFF").commit();
        assertNotNull(openDetails());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
