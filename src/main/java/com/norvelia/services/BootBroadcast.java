package com.norvelia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvelia.notification.NotificationUtils;
import com.norvelia.notification.NotificationWorker;

/**
 * Notification broadcast receiver class
 */

public class BootBroadcast extends BroadcastReceiver {

    // constant
    public static final int TUNER_NOTIFICATION_REQUEST = 1;

    // request id of current notification
    public static final int REQUEST_CODE = 500;

    /**
     * Target of the alarm that BootReceiver sets under request code REQUEST_CODE: shows the
     * reminder from the stored repeat value, as NotificationWorker does.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationWorker.displayNotification(context, NotificationUtils.getNotificationData(context));
    }

}
