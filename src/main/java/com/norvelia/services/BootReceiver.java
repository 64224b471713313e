package com.norvelia.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvelia.notification.NotificationPrefs;

/**
 * Receives a broadcast and, if notifications are enabled, sets an alarm for the stored
 * notification time (or 30 seconds from now if that time has already passed).
 */

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // get() throws if NotificationPrefs has not been initialized when this broadcast arrives.
        if (NotificationPrefs.get().isNotificationsEnabled()) {

            long notificationTime = NotificationPrefs.get().getNotificationTime();
            final long current = System.currentTimeMillis();

            final Intent alarmIntent = new Intent(context, BootBroadcast.class);
            // The same request code and FLAG_UPDATE_CURRENT are used each time, so a new alarm
            // replaces the previous one instead of adding another.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, BootBroadcast.REQUEST_CODE,
                    alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A stored time already in the past, including the default 0, fires 30,000 ms from
            // now.
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationTime < current ? 30 * 1000 + current : notificationTime, pendingIntent);
        }

    }
}
