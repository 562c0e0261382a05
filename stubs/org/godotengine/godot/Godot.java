/*
 * Stand-in for the Godot engine's Android library, not the engine: the native engine can't run
 * here. It holds the activity it runs in and, for the host side (tests, the example), the plugins
 * registered by name, a bridge to their @UsedByGodot methods, and the signals they emitted.
 */
package org.godotengine.godot;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class Godot {
    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
    private final List<List<Object>> signals = new ArrayList<>();

    public Godot(Activity activity) { this.activity = activity; }

    public Activity getActivity() { return activity; }

    public void registerPlugin(GodotPlugin plugin) { plugins.put(plugin.getPluginName(), plugin); }

    public Map<String, GodotPlugin> getPlugins() { return plugins; }

    /** Calls a plugin's @UsedByGodot method by name, as a game script does. */
    public Object call(String plugin, String method, Object... args) throws Exception {
        GodotPlugin target = plugins.get(plugin);
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UsedByGodot.class)
                    && candidate.getParameterCount() == args.length) {
                return candidate.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(plugin + "." + method);
    }

    /** Receives a signal a plugin emitted: its name followed by its arguments. */
    public synchronized void onSignal(String signal, Object... args) {
        List<Object> entry = new ArrayList<>();
        entry.add(signal);
        entry.addAll(Arrays.asList(args));
        signals.add(entry);
    }

    /** The signals emitted so far, in order, each its name followed by its arguments. */
    public synchronized List<List<Object>> getSignals() { return new ArrayList<>(signals); }
}
