package com.norvelia.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Data;

import com.norvelia.R;
import com.norvelia.TunerActivity;

import java.util.Calendar;

public class NotificationUtils {

    public static String TAG_NOTIFICATION_WORK = "tag_notification_work";
    public static String KEY_NOTIFICATION_MESSAGE = "key_notification_message";
    public static String KEY_NOTIFICATION_PERIOD = "key_notification_period";
    public static String KEY_OPEN_FROM_NOTIFICATION = "KEY_OPEN_FROM_NOTIFICATION";
    public static String KEY_NOTIFICATION_TITLE = "key_notification_title";

    /**
     * The channel id comes from R.string.channel_id. NotificationWorker posts to the same id, so
     * the two must stay in step.
     */
    public static void createNotificationChannelIfNeeded(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getResources().getString(R.string.notification_settings);
            String description = context.getResources().getString(R.string.notification_title);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(context.getString(R.string.channel_id), name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Stores the next reminder as an absolute time and returns the delay from now in milliseconds.
     * Example: at 19:00 with 18:30 stored, the target is 18:30 three days later, so the delay is
     * about 71.5 h (257,400,000 ms).
     */
    public static long scheduleFirstNotification() {

        final Calendar calendar = Calendar.getInstance();
        final Calendar calendarNow = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, NotificationPrefs.get().getNotificationTimeHours());
        calendar.set(Calendar.MINUTE, NotificationPrefs.get().getNotificationTimeMinutes());

        if (calendar.getTimeInMillis() < calendarNow.getTimeInMillis()) {
            // A lenient Calendar rolls past the month end: the 30th of a 31-day month plus 3
            // becomes the 2nd of the next month.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 3);
        }
        NotificationPrefs.get().setNotificationTime(calendar.getTimeInMillis());
        return calendar.getTimeInMillis() - calendarNow.getTimeInMillis();
    }


    /**
     * Returns the delay from now to the same moment one month later. December rolls into January
     * of the next year. Jan 31 becomes Feb 31, which normalizes to Mar 3 in a non-leap year.
     */
    public static long getNotificationDelay() {
        final Calendar calendarNow = Calendar.getInstance();
        final Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);

        // Time to display notification
        return calendar.getTimeInMillis() - calendarNow.getTimeInMillis();
    }


    /**
     * Input of the reminder: title, message and a period string chosen by the stored repeat
     * value's index in R.array.notifications_values: index 0 gives "1", 1 gives "7" and 2 gives
     * "30". If the stored value matches no option, the index stays 0 and the period is "1". Any
     * index above 2 leaves the period as "".
     */
    public static Data getNotificationData(Context context) {
        String title = context.getString(R.string.notification_title);
        String message = context.getString(R.string.notification_text);
        String[] options = context.getResources().getStringArray(R.array.notifications_values);

        String selectedValue = NotificationPrefs.get().getNotificationRepeatValue(context);
        int selectedPeriod = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(selectedValue)) {
                selectedPeriod = i;
                break;
            }
        }

        String period = "";

        switch (selectedPeriod) {
            case 0:
                period = "1";
                break;
            case 1:
                period = "7";
                break;
            case 2:
                period = "30";
                break;
        }

        return new Data.Builder()
                .putString(KEY_NOTIFICATION_TITLE, title)
                .putString(KEY_NOTIFICATION_MESSAGE, message)
                .putString(KEY_NOTIFICATION_PERIOD, period)
                .build();
    }

    // This is the intent that is fired when a user clicks on the notification
    public static PendingIntent getPendingIntent(Context context) {
        final Intent intent = new Intent(context, TunerActivity.class);
        // Starts TunerActivity in a fresh task, clearing any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(KEY_OPEN_FROM_NOTIFICATION, true);
        // The fixed request code 1 with FLAG_UPDATE_CURRENT means every call yields the same
        // PendingIntent with its extras refreshed. FLAG_IMMUTABLE is required from Android 12.
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


}
