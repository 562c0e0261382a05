/* Stand-in for the Godot engine's signal description, not the engine: the signal's name. */
package org.godotengine.godot.plugin;

public final class SignalInfo {
    private final String name;

    public SignalInfo(String signalName, Class<?>... paramTypes) { this.name = signalName; }

    public String getName() { return name; }
}
