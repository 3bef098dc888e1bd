/*
 * Posts one notification per target package. The package name's hashCode serves as both the
 * PendingIntent request code and the notification id, so a new call for the same package replaces
 * the earlier notification and its tap intent. On Android O and later, a channel named after this
 * app is created before each post. Tapping the notification launches the target package, or this
 * app, and removes the notification.
 */
package com.torrora.and;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class QKNotification {

    private static final String CHANNEL_ID = "gamebox";

    /**
     * Posts a notification; a tap opens the given package when it is installed, else this app.
     */
    public static void notify(Context context, String packageId, String title, String content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageId);
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take the
        // new intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, packageId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so calling this on
            // every post is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        // An application icon of 0 means none is set, and a notification needs a small icon, so
        // the system default is used instead.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(packageId.hashCode(), builder.build());
        Log.d("gamebox", "notify " + packageId + ": " + title);
    }
}
