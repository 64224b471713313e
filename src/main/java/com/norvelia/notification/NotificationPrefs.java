/*
 * Keeps notification settings in one private SharedPreferences file, reached through a single
 * process-wide instance. initialize() must run before get(), which otherwise throws
 * IllegalStateException. The instance opens the file through the application context and keeps one
 * Editor that every setter reuses. Each setter writes one key and calls commit(), so the value is
 * stored before it returns. Each getter falls back to a fixed default when its key is absent.
 */
package com.norvelia.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvelia.App;
import com.norvelia.R;

/**
 * Shared Preferences class, to store notification settings persistently.
 */

public class NotificationPrefs {

    private static final String PREF_NAME = "notification_prefs";

    // global variables
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    private static NotificationPrefs sUniqueInstance;

    public static final String KEY_ENABLED_NOTIFICATIONS = "enabled_notifications";
    public static final String KEY_NOTIFICATIONS = "notifications";
    public static final String KEY_NOTIFICATIONS_TIME = "notifications_time";
    public static final String KEY_NOTIFICATION_TIME_HOURS = "notification_time_hours";
    public static final String KEY_NOTIFICATION_TIME_MINUTES = "notification_time_minutes";

    /**
     * Private constructor
     */
    private NotificationPrefs() {
        pref = App.get().getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A single Editor is created here and reused; each setter puts one key and commits it
        // straight away.
        editor = pref.edit();
    }

    public static void initialize() {
        // The outer check skips the lock once the instance exists, and the inner check stops a
        // second instance when two threads pass the outer check together.
        if (sUniqueInstance == null) {
            synchronized (NotificationPrefs.class) {
                if (sUniqueInstance == null) {
                    sUniqueInstance = new NotificationPrefs();
                }
            }
        }
    }

    /*
    *  public methods
     */
    public void putEnableNotifications(boolean notificationsEnabled) {
        editor.putBoolean(KEY_ENABLED_NOTIFICATIONS, notificationsEnabled).commit();
    }

    public boolean isNotificationsEnabled() {
        // Defaults to false, so notifications stay off until something stores true.
        return pref.getBoolean(KEY_ENABLED_NOTIFICATIONS, false);
    }

    public void putNotificationRepeatValue(String value) {
        editor.putString(KEY_NOTIFICATIONS, value).commit();
    }

    public String getNotificationRepeatValue(Context context) {
        // With nothing stored, the first entry of notifications_values is returned;
        // getNotificationData maps that index 0 to the period "1".
        return pref.getString(KEY_NOTIFICATIONS,
                context.getResources().getStringArray(R.array.notifications_values)[0]);
    }

    public void setNotificationTimeHours(int hours) {
        editor.putInt(KEY_NOTIFICATION_TIME_HOURS, hours).commit();
    }

    public int getNotificationTimeHours() {
        // With nothing stored, the time of day is 18:30, together with the minute default below.
        return pref.getInt(KEY_NOTIFICATION_TIME_HOURS, 18);
    }

    public void setNotificationTimeMinutes(int minutes) {
        editor.putInt(KEY_NOTIFICATION_TIME_MINUTES, minutes).commit();
    }

    public int getNotificationTimeMinutes() {
        return pref.getInt(KEY_NOTIFICATION_TIME_MINUTES, 30);
    }

    public void setNotificationTime(long notificationsTime) {
        editor.putLong(KEY_NOTIFICATIONS_TIME, notificationsTime).commit();
    }

    public long getNotificationTime() {
        // Returns 0 when never set, which counts as already past when compared with the current
        // time.
        return pref.getLong(KEY_NOTIFICATIONS_TIME, 0);
    }

    public void invertEnableNotifications() {
        // Reads and then writes the flag; with nothing stored the default false is read, so the
        // first call stores true.
        putEnableNotifications(!isNotificationsEnabled());
    }

    public static NotificationPrefs get() {
        if (sUniqueInstance == null) {
            throw new IllegalStateException("NotificationPrefs is not initialized, call " +
                    "initialize (applicationContext) method first");
        }
        return sUniqueInstance;
    }

}
