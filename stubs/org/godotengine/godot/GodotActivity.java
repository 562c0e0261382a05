/*
 * Stand-in for the Godot engine's Android activity, not the engine: on create it makes the Godot
 * stand-in, registers the host's plugins by name and tells each that the main loop started; on
 * destroy it tells each that the engine's main loop ends.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.os.Bundle;

import java.util.Set;

import org.godotengine.godot.plugin.GodotPlugin;

public abstract class GodotActivity extends Activity {
    private Godot godot;

    public Godot getGodot() { return godot; }

    public abstract Set<GodotPlugin> getHostPlugins(Godot engine);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
        for (GodotPlugin plugin : getHostPlugins(godot)) godot.registerPlugin(plugin);
        for (GodotPlugin plugin : godot.getPlugins().values()) plugin.onGodotMainLoopStarted();
    }

    @Override
    protected void onDestroy() {
        for (GodotPlugin plugin : godot.getPlugins().values()) plugin.onMainDestroy();
        super.onDestroy();
    }
}
