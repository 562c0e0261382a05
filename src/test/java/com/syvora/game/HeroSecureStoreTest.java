package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.Security;

import org.godotengine.godot.Godot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class HeroSecureStoreTest {
    private Godot godot;

    @Before
    public void start() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        godot = Robolectric.buildActivity(GodotApp.class).setup().get().getGodot();
    }

    private Object call(String method, Object... args) throws Exception {
        return godot.call("HeroSecureStore", method, args);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("hero_secure_store", Context.MODE_PRIVATE);
    }

    @Test
    public void availableOnceTheAppRuns() throws Exception {
        assertEquals(true, call("secure_available"));
    }

    @Test
    public void setThenGetReturnsTheValueEncrypted() throws Exception {
        assertEquals(true, call("secure_set", "token", "abc123"));
        // Non-ASCII text must survive encryption and the JSON reply unchanged.
        assertEquals(true, call("secure_set", "name", "Łódź 東京"));
        assertEquals("{\"ok\":true,\"found\":true,\"value\":\"abc123\"}", call("secure_get", "token"));
        assertEquals("{\"ok\":true,\"found\":true,\"value\":\"Łódź 東京\"}", call("secure_get", "name"));
        // The stored string must not contain the plain value.
        assertFalse(prefs().getString("token", "").contains("abc123"));
    }

    @Test
    public void deleteRemovesTheEntry() throws Exception {
        call("secure_set", "token", "abc123");
        assertEquals(true, call("secure_delete", "token"));
        assertEquals("{\"ok\":true,\"found\":false,\"value\":\"\"}", call("secure_get", "token"));
    }

    @Test
    public void errorPaths() throws Exception {
        String failed = "{\"ok\":false,\"found\":false,\"value\":\"\"}";
        assertEquals(false, call("secure_set", "", "v"));
        assertEquals(false, call("secure_set", null, "v"));
        assertEquals(failed, call("secure_get", ""));
        // The cast passes a single null argument; a bare null would reach the bridge as a null
        // argument array instead.
        assertEquals(failed, call("secure_get", (Object) null));
        // A missing key is not an error: ok stays true and only found is false.
        assertEquals("{\"ok\":true,\"found\":false,\"value\":\"\"}", call("secure_get", "absent"));
        call("secure_set", "token", "abc123");
        String stored = prefs().getString("token", "");
        int cipherStart = stored.indexOf(':') + 1;
        // Swapping A for B, or any other character for A, always changes the first character after
        // the ':' separator, and the altered entry must be refused with ok false.
        String altered = stored.substring(0, cipherStart) + (stored.charAt(cipherStart) == 'A' ? 'B' : 'A')
                + stored.substring(cipherStart + 1);
        prefs().edit().putString("token", altered).commit();
        assertEquals(failed, call("secure_get", "token"));
        // An entry with its separator removed is also refused.
        prefs().edit().putString("token", stored.replace(":", "")).commit();
        assertEquals(failed, call("secure_get", "token"));
    }
}
