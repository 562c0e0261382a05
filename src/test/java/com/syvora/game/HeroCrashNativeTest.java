/*
 * Seeds Robolectric's ActivityManager with exit records and checks crash_for_process, which is
 * called through the Godot bridge with a pid and a time in milliseconds. It returns a JSON object:
 * found false, or found true with the matching record's timestamp and whether it was a native
 * crash. The records are added before the activity is built, so the plugin sees all four.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class HeroCrashNativeTest {
    /**
     * Adds one exit record with only pid, reason and timestamp set.
     */
    private static void exit(int pid, int reason, long timestamp) {
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setPid(pid).setReason(reason).setTimestamp(timestamp).build());
    }

    @Test
    public void crashForProcessReadsTheExitRecords() throws Exception {
        exit(10, ApplicationExitInfo.REASON_CRASH_NATIVE, 2000);
        exit(11, ApplicationExitInfo.REASON_CRASH, 1000);
        // Pid 11 has a crash before the 1500 cutoff and one after it, and the later one at 3000 is
        // the one expected back.
        exit(11, ApplicationExitInfo.REASON_CRASH, 3000);
        // A low-memory exit is not a crash, so pid 12 is expected to report found false.
        exit(12, ApplicationExitInfo.REASON_LOW_MEMORY, 3000);
        Godot godot = Robolectric.buildActivity(GodotApp.class).setup().get().getGodot();
        assertEquals("{\"found\":true,\"timestamp_ms\":2000,\"native\":true}",
                godot.call("HeroCrashNative", "crash_for_process", 10L, 1500L));
        assertEquals("{\"found\":true,\"timestamp_ms\":3000,\"native\":false}",
                godot.call("HeroCrashNative", "crash_for_process", 11L, 1500L));
        // Pid 10's only crash at 2000 is before 2500, so it is not found.
        assertEquals("{\"found\":false}", godot.call("HeroCrashNative", "crash_for_process", 10L, 2500L));
        assertEquals("{\"found\":false}", godot.call("HeroCrashNative", "crash_for_process", 12L, 1500L));
        assertEquals("{\"found\":false}", godot.call("HeroCrashNative", "crash_for_process", 0L, 1500L));
        // A time of 0 gives found false even though pid 10 crashed at 2000, so a zero time is
        // treated as no query.
        assertEquals("{\"found\":false}", godot.call("HeroCrashNative", "crash_for_process", 10L, 0L));
    }
}
