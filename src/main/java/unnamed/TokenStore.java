/*
 * Keeps the player's Dragon tokens and four message strings for the whole process, backed by a
 * private preferences file. Tokens are written as JSON through encrypt on every add or remove, and
 * read back once, when getInstance first builds the store. Messages are kept as plain strings
 * under key1 to key4. The constructor fills bytes 1, 5, 7 and 11 of the static key array from a
 * stored version code, so it must run before any encrypt or decrypt.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Singleton that keeps hold of the stored tokens.
 * The tokens are saved into preferences as an AES-GCM encrypted JSON string, its IV in front.
 */

public class TokenStore {

    /**
     * Created lazily by getInstance, which also sets firstRun and loads tokens and messages; a
     * store built with new TokenStore() does neither.
     */
    private static TokenStore instance;

    /**
     * Live list handed out by getTokens; changes made through it only persist after a later
     * saveTokens.
     */
    private ArrayList<Dragon> tokens = new ArrayList<Dragon>();
    /**
     * Four slots, filled from key1 to key4, with an empty string for a missing key.
     */
    private String[] messages = new String[4];
    private boolean firstRun;
    private boolean enabled = true;

    private static final byte[] secretKey = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    public TokenStore() {
        // The key keeps the version code that the store first ran under, so an update still reads
        // the saved tokens.
        int versionCode = getPreferences().getInt("keyVersion", AppConfig.getInstance().getConfig().versionCode);
        getPreferences().edit().putInt("keyVersion", versionCode).commit();
        // Each patched byte holds two decimal digits of the version code. For 2050103: 3 goes to
        // byte 1, 1 to byte 5, 5 to byte 7 and 2 to byte 11. Values 0 to 99 always fit in a byte,
        // and since the array is static every construction writes the same four slots.
        byte versionCodePart = (byte) (versionCode % 100);
        // positions: 1, 5, 7, 11
        secretKey[1] = versionCodePart;

        versionCodePart = (byte) (Math.round(versionCode / 100) % 100);
        secretKey[5] = versionCodePart;

        versionCodePart = (byte) (Math.round(versionCode / 10000) % 100);
        secretKey[7] = versionCodePart;

        versionCodePart = (byte) (Math.round(versionCode / 1000000) % 100);
        secretKey[11] = versionCodePart;
    }

    public static synchronized TokenStore getInstance() {
        if (instance == null) {
            instance = new TokenStore();
            // Decided before loading: true only when no token entry exists yet in the preferences.
            instance.firstRun = !instance.getPreferences().contains("token");
            instance.loadTokens();
            instance.loadMessages();
        }

        return instance;
    }

    private String encrypt(byte[] raw, String clear) {
        String encrypted = null;

        try {
            byte[] clearBytes = clear.getBytes("UTF-8");
            SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // Initialised without parameters, so the cipher chooses the IV. It is read back after
            // doFinal and stored before the ciphertext and tag; decrypt expects it to be 12 bytes
            // long.
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

            byte[] encryptedValue = cipher.doFinal(clearBytes);
            byte[] iv = cipher.getIV();

            encrypted = Base64.encodeToString(ByteBuffer.allocate(iv.length + encryptedValue.length)
                    .put(iv).put(encryptedValue).array(), Base64.DEFAULT);
        } catch (Exception e) {
            // Any failure yields null, which saveTokens then writes as the token value.
            e.printStackTrace();
        }

        return encrypted;
    }

    private String decrypt(byte[] raw, String encrypted) {
        String clear = null;

        try {
            byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
            SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] decryptedValue;

            try {
                // The first 12 bytes are the IV and the rest is ciphertext with a 128-bit tag. A
                // tag mismatch raises a GeneralSecurityException and falls through to the older
                // format.
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, encryptedBytes, 0, 12));
                decryptedValue = cipher.doFinal(encryptedBytes, 12, encryptedBytes.length - 12);
            } catch (GeneralSecurityException e) {
                // Tokens saved before GCM used the default transformation.
                cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                decryptedValue = cipher.doFinal(encryptedBytes);
            }

            clear = new String(decryptedValue, "UTF-8");
        } catch (Exception e) {
            // Returns null on any failure, which loadTokens treats as nothing stored.
            e.printStackTrace();
        }

        return clear;
    }

    private SharedPreferences getPreferences() {
        return AppContext.get().getSharedPreferences("game.server.tokens", Context.MODE_PRIVATE);
    }

    public void addToken(Dragon dragon) {
        // Each id is one past the highest stored id, and the first token gets 0: stored ids 0, 3
        // and 1 give 4. Removing the token with the highest id lets that id be handed out again.
        if (tokens.size() < 1) {
            dragon.setId(0);
        } else {
            int id = 0;

            for (Dragon storedToken : tokens) {
                id = storedToken.getId() > id ? storedToken.getId() : id;
            }
            dragon.setId(++id);
        }
        tokens.add(dragon);

        saveTokens();
    }

    public void saveMessages(String message1, String message2, String message3, String message4) {
        messages[0] = message1;
        messages[1] = message2;
        messages[2] = message3;
        messages[3] = message4;

        getPreferences().edit().putString("key1", message1).commit();
        getPreferences().edit().putString("key2", message2).commit();
        getPreferences().edit().putString("key3", message3).commit();
        getPreferences().edit().putString("key4", message4).commit();
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
        // Starting a new first run turns enabled back on; clearing it leaves enabled as it is.
        if (firstRun) {
            setEnabled(true);
        }
    }

    public ArrayList<Dragon> getTokens() {
        return tokens;
    }

    public void removeToken(Dragon dragon) {
        // Removes the first element equal to dragon; the list is saved even when nothing matched.
        tokens.remove(dragon);

        saveTokens();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void loadMessages() {
        messages[0] = getPreferences().getString("key1", "");
        messages[1] = getPreferences().getString("key2", "");
        messages[2] = getPreferences().getString("key3", "");
        messages[3] = getPreferences().getString("key4", "");
    }

    public String[] getMessages() {
        return messages;
    }

    public void saveTokens() {
        Gson gson = new Gson();
        String jsonTokens = gson.toJson(tokens);
        String encryptString = encrypt(secretKey, jsonTokens);

        getPreferences().edit().putString("token", encryptString).commit();
    }

    public boolean getFirstRun() {
        return firstRun;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void loadTokens() {
        String encryptString = getPreferences().getString("token", "");

        // An absent or blank entry, a failed decrypt or a null JSON result leaves the current list
        // untouched; otherwise the stored list replaces it.
        if (!encryptString.trim().isEmpty()) {
            String decryptString = decrypt(secretKey, encryptString);

            if (decryptString != null) {
                Type listType = new TypeToken<List<Dragon>>() {}.getType();
                Gson gson = new Gson();
                List<Dragon> values = gson.fromJson(decryptString, listType);

                if (values != null) {
                    tokens.clear();
                    tokens.addAll(values);
                }
            }
        }
    }
}
