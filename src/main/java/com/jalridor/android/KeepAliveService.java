/*
 * Foreground service that keeps an ongoing location notification up. A START_FOREGROUND_ACTION
 * intent posts the notification. Tapping the notification sends OPEN_APP_ACTION back to this
 * service, and its Exit button sends STOP_FOREGROUND_ACTION; both are forwarded to TortazaApp
 * through onKeepAliveServiceActionChanged. The public static isRunning flag records whether the
 * notification is up and can be checked without a service instance.
 */
package com.jalridor.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class KeepAliveService extends Service {

    public static final String STOP_FOREGROUND_ACTION = "com.tortaza.sdk.service.action.stopforeground";
    public static final String START_FOREGROUND_ACTION = "com.tortaza.sdk.service.action.startforeground";
    public static final String OPEN_APP_ACTION = "com.tortaza.sdk.service.action.openapp";
    private static final int NOTIFICATION_ID = 191;
    /**
     * Set to true only by a foreground start or a bind, and reset on create, stop, destroy and
     * unbind.
     */
    public static boolean isRunning = false;

    @Override
    public void onCreate() {
        isRunning = false;
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, and an intent may lack an action; both
        // are ignored.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(START_FOREGROUND_ACTION)) {
                Intent notificationIntent = new Intent(this, KeepAliveService.class);
                notificationIntent.setAction(OPEN_APP_ACTION);
                // Both pending intents target this service itself with distinct request codes, and
                // FLAG_CANCEL_CURRENT replaces any earlier one so the newest intent is used.
                PendingIntent pendingNotificationIntent = PendingIntent.getService(this,
                        1102, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                Intent stopIntent = new Intent(this, KeepAliveService.class);
                stopIntent.setAction(STOP_FOREGROUND_ACTION);
                PendingIntent pendingStopIntent = PendingIntent.getService(this, 1103,
                        stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                Notification notification
                        = new NotificationCompat.Builder(this)
                        .setContentTitle("Tortaza Security")
                        .setContentIntent(pendingNotificationIntent)
                        .setContentText("Tortaza Security is using your location.")
                        .setSmallIcon(R.drawable.ic_stat_tracking)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setWhen(0)
                        .setTicker("Connection to server established")
                        .setOngoing(true)
                        .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Exit", pendingStopIntent)
                        .build();
                // Promotes the service to the foreground under a fixed id, so a repeated start
                // replaces the same notification.
                startForeground(NOTIFICATION_ID, notification);
                isRunning = true;
            } else if (intent.getAction().equals(STOP_FOREGROUND_ACTION)) {
                stopApp();
            } else if (intent.getAction().equals(OPEN_APP_ACTION)) {
                ((TortazaApp) getApplication()).onKeepAliveServiceActionChanged(OPEN_APP_ACTION);
            }
        }
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Drops the notification, stops the service, then reports the exit to the application.
     */
    private void stopApp() {
        stopForeground(true);
        stopSelf();
        isRunning = false;
        ((TortazaApp) getApplication()).onKeepAliveServiceActionChanged(STOP_FOREGROUND_ACTION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no binder, but the flag is still set to true here.
        isRunning = true;
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isRunning = false;
        return super.onUnbind(intent);
    }
}
