/*
 * Shows the reminder notification and keeps a chain of reminders going. WorkManager runs doWork
 * with the request's input data, and displayNotification formats the message, posts it and then
 * enqueues a new one-time request. That request carries the same data and the same tag and is
 * delayed by one calendar month. Each run therefore schedules the next, so the chain goes on for
 * as long as runs succeed. BootBroadcast calls displayNotification directly and joins the same
 * chain.
 */
package com.norvelia.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvelia.R;
import com.norvelia.util.SLog;

import java.util.concurrent.TimeUnit;

/**
 * Background task that displays the reminder notification built from the input data and then
 * enqueues the next one with the same data, delayed by one month.
 */
public class NotificationWorker extends Worker {

    private static final String TAG = "NotificationWorker";
    /**
     * A fixed id means each new reminder replaces any earlier one still shown.
     */
    public static final int NOTIFICATION_ID = 1332;


    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        SLog.d(TAG, "doWork");

        // display notification
        displayNotification(getApplicationContext(), getInputData());
        // Always reports success; repeating comes from the request enqueued in
        // displayNotification, not from a WorkManager retry.
        return Result.success();
    }



    /**
     * Show the notification described by the input data, then schedule the next one. BootBroadcast
     * shows its reminder through here too.
     */
    public static void displayNotification(Context context, Data data) {

        SLog.d(TAG, "displayNotification");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The stored message is a format pattern, and the period string, for example "7", fills
        // its placeholder.
        String message = String.format(data.getString(NotificationUtils.KEY_NOTIFICATION_MESSAGE), data.getString(NotificationUtils.KEY_NOTIFICATION_PERIOD));
        PendingIntent pendingIntent = NotificationUtils.getPendingIntent(context);


        // Build notification
        Notification notification = new NotificationCompat.Builder(context,context.getString(R.string.channel_id))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(data.getString(NotificationUtils.KEY_NOTIFICATION_TITLE))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.pacific_blue))
                .setAutoCancel(true)
                .build();


        // Display notification
        notificationManager.notify(NOTIFICATION_ID, notification);

        // Rescheduling happens only after notify returns, so a failure while building or posting
        // stops the chain.
        scheduleNextNotification(context, data);

    }

    private static void scheduleNextNotification(Context context, Data data) {

        SLog.d(TAG, "scheduleNextNotification");
        SLog.d(TAG, String.valueOf(NotificationUtils.getNotificationDelay()));

        // getNotificationDelay is evaluated again here, so the delay used is the time from this
        // moment to the same moment one calendar month later.
        OneTimeWorkRequest notificationWork =
                new OneTimeWorkRequest.Builder(NotificationWorker.class)
                        .setInitialDelay(NotificationUtils.getNotificationDelay(), TimeUnit.MILLISECONDS)
                        .setInputData(data)
                        .addTag(NotificationUtils.TAG_NOTIFICATION_WORK)
                        .build();
        // The tag lets every reminder request in the chain be found or cancelled as a group.
        WorkManager.getInstance(context).enqueue(notificationWork);
    }


}
