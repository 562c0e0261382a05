/*
 * Validates store deep links and passes them to Godot through the link_received signal. A link can
 * come from the constructor or from receive(Intent), and it goes through validURI. An accepted URI
 * is latched in pending. It is emitted only after onGodotMainLoopStarted has set started.
 * consume_link returns the latched URI and clears it, and the instance lock guards both fields.
 */
package com.syvora.game;

import android.content.Intent;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * The purchase return chain. A deep link of the form
 * <scheme>://store/product/<code> or <scheme>://store/return is handed here;
 * this plugin validates it cheaply and passes it on through one signal.
 *
 * The pending latch: a link can arrive before the main loop has started, so
 * the URI waits until boot finishes, and boot consumes it via consume_link()
 * instead of racing the signal.
 */
public final class HeroCommerceLinks extends GodotPlugin {
    private final String scheme;
    private boolean started;
    private String pending = "";

    public HeroCommerceLinks(Godot godot, String cold_start_link, String deep_link_scheme) {
        super(godot);
        // scheme must be set before the receive call below because validURI reads it. Since
        // started is still false, a cold-start link is only latched, and validURI drops a null
        // one.
        scheme = deep_link_scheme;
        // A cold-start link (the user tapped a deep link with the app closed)
        // is passed in at construction; later intents arrive via receive(Intent).
        receive(cold_start_link);
    }

    @Override
    public String getPluginName() { return "HeroCommerceLinks"; }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return Collections.singleton(new SignalInfo("link_received", String.class));
    }

    @Override
    public synchronized void onGodotMainLoopStarted() {
        started = true;
    }

    @UsedByGodot
    public synchronized String consume_link() {
        String out = pending;
        pending = "";
        return out;
    }

    public void receive(Intent intent) {
        // Only VIEW intents count; a null data string, meaning the intent carries no URI, is
        // rejected by validURI.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        receive(intent.getDataString());
    }

    private synchronized void receive(String uri) {
        if (!validURI(uri, scheme)) return;
        // pending keeps the newest valid URI even after it is emitted, until consume_link clears
        // it.
        pending = uri;
        if (started) emitSignal("link_received", uri);
    }

    /**
     * Accepts exactly <scheme>://store/return or <scheme>://store/product/<id>
     * with a positive int32 <id>.
     */
    static boolean validURI(String uri, String scheme) {
        if (uri == null || uri.length() > 128) return false;
        if (uri.equals(scheme + "://store/return")) return true;
        String prefix = scheme + "://store/product/";
        if (!uri.startsWith(prefix)) return false;
        String id = uri.substring(prefix.length());
        // Allows 1 to 10 digits with no leading zero, so 0, 007 and an empty id fail here, while
        // 2147483648 passes the pattern but fails the int32 bound below.
        if (!id.matches("[1-9][0-9]{0,9}")) return false;
        try {
            long value = Long.parseLong(id);
            return value <= Integer.MAX_VALUE;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
