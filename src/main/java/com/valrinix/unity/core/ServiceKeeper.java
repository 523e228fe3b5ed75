/*
 * Keeps the process in the foreground after the game task is removed: it posts its own
 * minimum-priority, ongoing card on LiveActivityService's channel and does nothing else until
 * destroyed.
 */
package com.valrinix.unity.core;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ServiceKeeper extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // «Заземление» процесса как foreground: тихое, низкий приоритет
        Notification n = new NotificationCompat.Builder(this, LiveActivityService.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_small)
                .setContentTitle("Game widget active")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();
        // Id 9101 differs from NOTIF_ID, so this card sits beside the game widget instead of
        // replacing it.
        startForeground(9101, n);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override
    public void onDestroy() {
        try { stopForeground(true); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
