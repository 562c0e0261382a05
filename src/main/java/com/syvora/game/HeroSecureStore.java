/*
 * Keeps string values in private SharedPreferences, encrypted with an AES-GCM key held in the
 * Android Keystore under a fixed alias that is created on first use. secure_set encrypts a value,
 * commits it, then reads it back and decrypts it to confirm the round trip. secure_get reports ok,
 * found and value as JSON. All public methods are synchronized, and any error becomes false or
 * ok=false.
 */
package com.syvora.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

public final class HeroSecureStore extends GodotPlugin {
    private static final String PREFS = "hero_secure_store";
    private static final String KEY_ALIAS = "hero_keeper_session_v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    public HeroSecureStore(Godot godot) { super(godot); }

    @Override public String getPluginName() { return "HeroSecureStore"; }

    private SharedPreferences prefs() {
        // With no activity there is no context, so every public method treats null prefs as
        // unavailable.
        Context context = getActivity() == null ? null : getActivity().getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Keystore must be loaded, with no stream, before its aliases can be queried.
        store.load(null);
        // The key is reused by every later call, so values written earlier stay readable; losing
        // the alias would make every stored value fail to decrypt.
        if (store.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // 256-bit AES limited to GCM without padding, matching TRANSFORMATION; the key material
        // stays inside the Keystore.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    // Stored values have the form base64(iv) + ":" + base64(ciphertext).
    private String decrypt(String stored) throws Exception {
        int separator = stored.indexOf(':');
        // Rejects a value with no colon (index -1) or with an empty IV part (index 0).
        if (separator <= 0) throw new IllegalStateException("malformed");
        byte[] iv = Base64.decode(stored.substring(0, separator), Base64.NO_WRAP);
        byte[] data = Base64.decode(stored.substring(separator + 1), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // With a 128-bit tag, a wrong key, a wrong IV or altered ciphertext makes doFinal throw
        // instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    @UsedByGodot public synchronized boolean secure_available() {
        try {
            // key() creates the key on first use, so this check has that side effect.
            return prefs() != null && key() != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    @UsedByGodot public synchronized boolean secure_set(String entry_key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs == null || entry_key == null || entry_key.isEmpty() || value == null) return false;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher picks a fresh random one, read back through getIV
            // below; Keystore keys require randomized encryption by default.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // commit writes synchronously and reports failure, which becomes false here.
            if (!prefs.edit().putString(entry_key, stored).commit()) return false;
            String read = prefs.getString(entry_key, null);
            // true is returned only after the stored value decrypts back to exactly the input.
            return read != null && value.equals(decrypt(read));
        } catch (Exception ignored) {
            return false;
        }
    }

    @UsedByGodot public synchronized String secure_get(String entry_key) {
        JSONObject out = new JSONObject();
        try {
            SharedPreferences prefs = prefs();
            if (prefs == null || entry_key == null || entry_key.isEmpty()) {
                return out.put("ok", false).put("found", false).put("value", "").toString();
            }
            String stored = prefs.getString(entry_key, null);
            // An absent key is a successful lookup with found false; only errors such as a failed
            // decrypt give ok false.
            if (stored == null) {
                out.put("ok", true).put("found", false).put("value", "");
            } else {
                out.put("ok", true).put("found", true).put("value", decrypt(stored));
            }
        } catch (Exception ignored) {
            // JSONException is a checked exception, so a literal string serves as the last
            // fallback.
            try {
                out.put("ok", false).put("found", false).put("value", "");
            } catch (Exception impossible) {
                return "{\"ok\":false,\"found\":false,\"value\":\"\"}";
            }
        }
        return out.toString();
    }

    @UsedByGodot public synchronized boolean secure_delete(String entry_key) {
        SharedPreferences prefs = prefs();
        // Removing a key that was never stored still commits and returns true.
        return prefs != null && entry_key != null && !entry_key.isEmpty()
                && prefs.edit().remove(entry_key).commit();
    }
}
