/*
 * Stand-in for the Godot engine's plugin base class, not the engine: it reaches the activity
 * through Godot and passes on to Godot only the signals the plugin declared.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) { this.godot = godot; }

    protected Activity getActivity() { return godot.getActivity(); }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() { return Collections.emptySet(); }

    public void onGodotMainLoopStarted() {}

    public void onMainDestroy() {}

    protected void emitSignal(String signalName, Object... signalArgs) {
        for (SignalInfo info : getPluginSignals()) {
            if (info.getName().equals(signalName)) {
                godot.onSignal(signalName, signalArgs);
                return;
            }
        }
    }
}
