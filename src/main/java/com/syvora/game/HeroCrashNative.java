/*
 * Reports, as a JSON string, whether this app's process with a given pid crashed at or after a
 * given time, using the exit records Android keeps from API 30. crash_for_process rejects older
 * platforms and non-positive arguments, then hands off to Api30.find, so the API 30 types are
 * reached only after the SDK check. Every failure path yields found=false.
 */
package com.syvora.game;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

/**
 * Exposes process-exit metadata to Godot. On API 30+ Android can distinguish
 * an ordinary Java crash from a native crash; if the platform cannot answer,
 * the result reports found=false.
 */
public final class HeroCrashNative extends GodotPlugin {
    public HeroCrashNative(Godot godot) { super(godot); }

    @Override public String getPluginName() { return "HeroCrashNative"; }

    @UsedByGodot
    public String crash_for_process(long pid, long min_timestamp_ms) {
        JSONObject out = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || pid <= 0 || min_timestamp_ms <= 0 || getActivity() == null) {
                return out.put("found", false).toString();
            }
            return Api30.find(getActivity().getApplicationContext(), pid, min_timestamp_ms);
        } catch (Exception unsupported) {
            // A literal is returned so that this fallback cannot throw the way the JSONObject
            // calls can.
            return "{\"found\":false}";
        }
    }

    private static final class Api30 {
        static String find(Context context, long pid, long minTimestamp) throws Exception {
            JSONObject out = new JSONObject();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return out.put("found", false).toString();
            // Requests up to 32 recent exit records for this package; pid 0 applies no pid filter
            // there, so the loop matches the pid itself.
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 32)) {
                int reason = exit.getReason();
                if (exit.getPid() != pid || exit.getTimestamp() < minTimestamp) continue;
                // Only Java and native crashes count. An older record, or another exit reason for
                // the same pid, is skipped and the scan goes on; for example, a minimum of 1500
                // skips a record stamped 1000.
                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_CRASH) {
                    return out.put("found", true)
                            .put("timestamp_ms", exit.getTimestamp())
                            .put("native", reason == ApplicationExitInfo.REASON_CRASH_NATIVE)
                            .toString();
                }
            }
            return out.put("found", false).toString();
        }
    }
}
