package com.britenix.movieupdatespro;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Holds the application context for classes that have none of their own, plus the foreground flag
 * shared with the job service.
 */
public class MyApplication extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    public static boolean inForeground;

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Movie Notifications";
            String description = "To get notifications when movies are available";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The id "channel1" must match the one the job service uses when building
            // notifications.
            NotificationChannel channel = new NotificationChannel("channel1", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity or service calls getAppContext. Until this line runs, it returns
        // null.
        MyApplication.appContext = getApplicationContext();
        createNotificationChannel();
    }


}
