/*
 * Handles the broadcast this app receives after it is updated in place. It first tries to start
 * the launcher activity directly, then posts a tap-to-open notification whether or not the start
 * was refused. Failures in either step are logged rather than rethrown.
 */
package com.syvora.game;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Runs once after MY_PACKAGE_REPLACED. Android may refuse to open an activity
 * from a background broadcast, so we try the real relaunch, then post a
 * notification whose tap opens the app.
 */
public final class HeroDirectRelauncher extends BroadcastReceiver {
    private static final String TAG = "HeroDirectUpdater";
    private static final String CHANNEL = "hero_direct_updates";

    @Override public void onReceive(Context context, Intent received) {
        if (received == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(received.getAction())) return;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher activity there is nothing to open, so neither the start nor the
        // notice happens.
        if (launch == null) return;
        // Required to start an activity from a non-activity context such as a receiver.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launch);
            Log.i(TAG, "relaunch: start requested after update");
        } catch (RuntimeException ex) {
            Log.w(TAG, "relaunch refused by Android", ex);
        }
        notifyUpdated(context, launch);
    }

    private static void notifyUpdated(Context context, Intent launch) {
        try {
            // From API 33, posting needs the runtime POST_NOTIFICATIONS grant; without it the
            // notice is only logged as skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "relaunch: no notification permission; skipping the tap-to-open notice");
                return;
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            // Creating a channel whose id already exists is harmless, so this runs on every
            // update.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "App updates", NotificationManager.IMPORTANCE_HIGH));
            // FLAG_IMMUTABLE stops holders of the PendingIntent from altering the launch intent;
            // FLAG_UPDATE_CURRENT refreshes an existing one with request code 0 instead of keeping
            // its old data.
            PendingIntent tap = PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(context, CHANNEL);
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Mahjong Hero was updated")
                    .setContentText("Tap to open it.")
                    .setContentIntent(tap).setAutoCancel(true);
            // A fixed id makes a later update replace this notice instead of adding a second one.
            manager.notify(7351, builder.build());
            Log.i(TAG, "relaunch: tap-to-open notification posted");
        } catch (RuntimeException ex) {
            Log.w(TAG, "relaunch: notification failed", ex);
        }
    }
}
