package com.syvora.game;

import android.content.Intent;
import android.net.Uri;

import java.security.Security;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

/**
 * Starts the app as Android would, with the deep link given by -Dlink (if any), and does the
 * host's part: mvn -B test -Dtest=GodotAppExample -Dlink=syvoragame://store/product/42
 */
@RunWith(RobolectricTestRunner.class)
public class GodotAppExample {
    @Test
    public void start() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        String link = System.getProperty("link", "");
        Intent launch = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Godot godot = Robolectric.buildActivity(GodotApp.class, launch).setup().get().getGodot();
        System.out.println("plugins: " + godot.getPlugins().keySet());
        System.out.println("consume_link: \"" + godot.call("HeroCommerceLinks", "consume_link") + "\"");
    }
}
