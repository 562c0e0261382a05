package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GodotAppTest {
    private static Intent view(String link) { return new Intent(Intent.ACTION_VIEW, Uri.parse(link)); }

    @Test
    public void startRegistersTheFourPluginsAndDestroyEndsThem() {
        ActivityController<GodotApp> app = Robolectric.buildActivity(GodotApp.class).setup();
        Godot godot = app.get().getGodot();
        assertEquals(List.of("HeroCommerceLinks", "HeroDirectUpdater", "HeroSecureStore", "HeroCrashNative"),
                List.copyOf(godot.getPlugins().keySet()));
        app.destroy();
        HeroDirectUpdater updater = (HeroDirectUpdater) godot.getPlugins().get("HeroDirectUpdater");
        assertThrows(RejectedExecutionException.class, () -> updater.command("{\"operation\":\"check\"}"));
    }

    @Test
    public void coldStartLinkIsConsumedOnce() throws Exception {
        String link = "syvoragame://store/product/42";
        Godot godot = Robolectric.buildActivity(GodotApp.class, view(link)).setup().get().getGodot();
        assertEquals(link, godot.call("HeroCommerceLinks", "consume_link"));
        // A second call gives the empty string, so the launch link is handed out only once.
        assertEquals("", godot.call("HeroCommerceLinks", "consume_link"));
        // The launch link is delivered only by consume_link and is never emitted as a signal.
        assertTrue(godot.getSignals().isEmpty());
    }

    @Test
    public void runningLinkIsEmittedAndInvalidOnesDropped() {
        ActivityController<GodotApp> app = Robolectric.buildActivity(GodotApp.class).setup();
        app.newIntent(view("syvoragame://store/return"));
        // Only the first of these four intents should come through: product id 0, a foreign scheme
        // and a non-VIEW action are all dropped, even though the last one carries a well-formed
        // link.
        app.newIntent(view("syvoragame://store/product/0"));
        app.newIntent(view("otherscheme://store/return"));
        app.newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("syvoragame://store/product/7")));
        assertEquals(List.of(List.of("link_received", "syvoragame://store/return")),
                app.get().getGodot().getSignals());
    }

    @Test
    public void validURIRules() {
        String s = "syvoragame";
        assertTrue(HeroCommerceLinks.validURI(s + "://store/return", s));
        assertTrue(HeroCommerceLinks.validURI(s + "://store/product/2147483647", s));
        // 2147483648 is one past Integer.MAX_VALUE, so a product id must fit in an int.
        assertFalse(HeroCommerceLinks.validURI(s + "://store/product/2147483648", s));
        // Leading zeros are refused, so each id has exactly one accepted spelling.
        assertFalse(HeroCommerceLinks.validURI(s + "://store/product/007", s));
        assertFalse(HeroCommerceLinks.validURI(s + "://store/product/", s));
        assertFalse(HeroCommerceLinks.validURI(s + "://store/product/12a", s));
        assertFalse(HeroCommerceLinks.validURI(s + "://store/return/", s));
        assertFalse(HeroCommerceLinks.validURI(null, s));
        // A long tail after a valid path is refused as well.
        assertFalse(HeroCommerceLinks.validURI(s + "://store/return" + "x".repeat(120), s));
    }
}
