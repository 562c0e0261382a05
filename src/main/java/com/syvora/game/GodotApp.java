/*
 * The app's activity: it hands the engine its four plugins, the deep-link plugin made with the
 * launching intent's link, and passes later deep-link intents on to that plugin.
 */
package com.syvora.game;

import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.plugin.GodotPlugin;

public class GodotApp extends GodotActivity {
    /** The scheme of the store deep links; the manifest's VIEW filter names the same one. */
    static final String DEEP_LINK_SCHEME = "syvoragame";

    private HeroCommerceLinks commerceLinks;

    @Override
    public Set<GodotPlugin> getHostPlugins(Godot engine) {
        commerceLinks = new HeroCommerceLinks(engine, getIntent().getDataString(), DEEP_LINK_SCHEME);
        Set<GodotPlugin> plugins = new LinkedHashSet<>();
        plugins.add(commerceLinks);
        plugins.add(new HeroDirectUpdater(engine));
        plugins.add(new HeroSecureStore(engine));
        plugins.add(new HeroCrashNative(engine));
        return plugins;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        commerceLinks.receive(intent);
    }
}
