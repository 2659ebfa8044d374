/*
 * Base for services that run in the foreground. Each start command first makes sure the
 * notification channel exists, then builds a notification titled with the app name and promotes
 * the service with it. Subclasses get this behaviour by inheriting onStartCommand.
 */
package de.briredex.ife.bc.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import de.briredex.ife.bc.R;

public abstract class BaseForegroundService extends Service {

    public static final String ANDROID_CHANNEL_ID = "ForegroundServiceChannel";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //('o' for Oreo) Create channel to show notification.
        createNotificationChannel();

        //Show a notification while service is running.
        Notification mNotification = new NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.application_name))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build();

        // Start foreground service
        startForeground(1, mNotification);

        // The system will not recreate the service if it kills it while no start commands are
        // pending.
        return Service.START_NOT_STICKY;
    }

    //('o' for Oreo)
    private void createNotificationChannel() {
        // Notification channels exist only from Android O on, and older versions ignore the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    ANDROID_CHANNEL_ID,
                    getString(R.string.application_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel with an id that already exists does not add a second one, so
            // repeated starts leave a single channel.
            manager.createNotificationChannel(serviceChannel);
        }
    }

}
