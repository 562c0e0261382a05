/*
 * Sends package broadcasts to the app and checks HeroDirectRelauncher: on MY_PACKAGE_REPLACED it
 * restarts GodotApp and posts a notification only when POST_NOTIFICATIONS is granted, and any
 * other action does nothing.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeroDirectRelauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the number of notifications posted after the broadcast has been delivered.
     */
    private int broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // Delivery is queued on the main looper, so it is idled before notifications are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).size();
    }

    @Test
    public void packageReplacedRelaunchesAndPostsTheNotice() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(1, broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GodotApp.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withoutTheGrantNoNoticeAndAnotherActionDoesNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(0, broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The restart happens even without the grant; only the notice depends on the permission.
        assertEquals(GodotApp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Calling onReceive directly skips intent filters, so this shows the receiver itself
        // checks the action.
        new HeroDirectRelauncher().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
