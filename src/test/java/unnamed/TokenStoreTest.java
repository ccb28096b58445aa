/*
 * Tests how TokenStore keeps dragons in the "game.server.tokens" preferences under key "token".
 * The saved string must not show the dragons' JSON, and a fresh instance must read them back.
 * restart clears the static instance, so the next getInstance loads from preferences again.
 * Further tests check that each save gives new text, that dragons survive a version code change,
 * that ids follow the largest, and how the first-run and enabled flags interact.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The dragons stay encrypted in preferences and come back after a restart. */
public class TokenStoreTest extends AppTestSupport {

    private static TokenStore restart() throws Exception {
        setStatic(TokenStore.class, "instance", null);
        return TokenStore.getInstance();
    }

    @Test
    public void dragonsComeBackEncryptedAfterRestart() throws Exception {
        TokenStore store = TokenStore.getInstance();
        Dragon first = new Dragon();
        first.setStaminaEndTime(123456789L);
        first.setHitPoints(7);
        store.addToken(first);
        store.addToken(new Dragon());
        String stored = app().getSharedPreferences("game.server.tokens", 0).getString("token", "");
        // The stored string must be non-empty and contain neither the list's JSON nor the field
        // name "hitPoints".
        assertFalse(stored.isEmpty() || stored.contains(new Gson().toJson(store.getTokens())) || stored.contains("hitPoints"));

        List<Dragon> back = restart().getTokens();
        assertEquals(2, back.size());
        assertEquals(123456789L, back.get(0).getStaminaEndTime());
        assertEquals(7, back.get(0).getHitPoints());
        // The second dragon gets id 1, after the first's 0.
        assertEquals(1, back.get(1).getId());
    }

    @Test
    public void eachSaveLooksNewAndAnUpdateStillReadsTheDragons() throws Exception {
        TokenStore store = TokenStore.getInstance();
        store.addToken(new Dragon());
        SharedPreferences preferences = app().getSharedPreferences("game.server.tokens", 0);
        String first = preferences.getString("token", "");
        store.saveTokens();
        // Saving the same list again must still give different text.
        assertNotEquals(first, preferences.getString("token", ""));

        // Raises the version code and clears AppConfig so the new code is read; the store must
        // still decode the dragons saved before.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        setStatic(AppConfig.class, "instance", null);
        assertEquals(1, restart().getTokens().size());
    }

    @Test
    public void dragonsSavedWithTheDefaultTransformationAreRead() throws Exception {
        // Writes one dragon encrypted with the provider's default AES transformation and this key;
        // the store must read its name back.
        byte[] key = new byte[16];
        key[1] = 1; // version code 1
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        app().getSharedPreferences("game.server.tokens", 0).edit().putString("token", Base64.encodeToString(
                cipher.doFinal("[{\"name\":\"Old\"}]".getBytes("UTF-8")), Base64.DEFAULT)).commit();
        assertEquals("Old", TokenStore.getInstance().getTokens().get(0).getName());
    }

    @Test
    public void idsFollowTheLargestEvenAfterARemoval() {
        TokenStore store = TokenStore.getInstance();
        Dragon[] dragons = new Dragon[4];
        // Dragon 1 is removed before the fourth is added, so the fourth gets 3, one past the
        // largest id 2, not the freed 1.
        for (int i = 0; i < 4; i++) {
            if (i == 3)
                store.removeToken(dragons[1]);
            store.addToken(dragons[i] = new Dragon());
        }
        assertEquals(0, dragons[0].getId());
        assertEquals(2, dragons[2].getId());
        assertEquals(3, dragons[3].getId());
    }

    @Test
    public void firstRunUntilSavedAndHelpComesBack() throws Exception {
        // First run stays true until a save; later, setFirstRun(true) turns enabled back on after
        // setEnabled(false).
        assertTrue(TokenStore.getInstance().getFirstRun());
        TokenStore.getInstance().saveTokens();
        TokenStore store = restart();
        assertFalse(store.getFirstRun());
        store.setEnabled(false);
        assertFalse(store.getEnabled());
        store.setFirstRun(true);
        assertTrue(store.getEnabled());
    }
}
