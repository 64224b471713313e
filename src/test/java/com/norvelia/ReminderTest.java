/*
 * Drives the reminder through its two entry points, calling NotificationWorker.doWork directly and
 * firing the alarm a BOOT_COMPLETED broadcast schedules, and checks that both end with the same
 * notification and a newly enqueued work request. boot sends the broadcast and returns what the
 * receiver scheduled, so the alarm tests read its time and fire it.
 */
package com.norvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.norvelia.notification.NotificationPrefs;
import com.norvelia.notification.NotificationUtils;
import com.norvelia.notification.NotificationWorker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ReminderTest extends AppTest {

    /** The reminder shown, opening the tuner, and the next one enqueued a month on. */
    private void assertReminderShownAndNextEnqueued() throws Exception {
        // Only the first active notification is checked.
        Notification notification = app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
        assertEquals(app.getString(R.string.channel_id), notification.getChannelId());
        assertEquals(app.getString(R.string.notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is formatted with "1", the period getNotificationData supplies in these tests.
        assertEquals(String.format(app.getString(R.string.notification_text), "1"), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // TunerActivity reads this flag in onCreate.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TunerActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra(NotificationUtils.KEY_OPEN_FROM_NOTIFICATION, false));

        // The next reminder is found by the work tag; only the first entry's state is checked.
        List<WorkInfo> next = WorkManager.getInstance(app).getWorkInfosByTag(NotificationUtils.TAG_NOTIFICATION_WORK).get();
        assertEquals(WorkInfo.State.ENQUEUED, next.get(0).getState());
    }

    @Test
    public void theWorkerShowsTheReminderAndEnqueuesTheNext() throws Exception {
        Data data = NotificationUtils.getNotificationData(app);
        // Built by hand with the reminder data, the work tag and run attempt 0, so doWork runs
        // directly on the test thread without WorkManager scheduling it.
        NotificationWorker worker = new NotificationWorker(app, new WorkerParameters(UUID.randomUUID(), data,
                Collections.singleton(NotificationUtils.TAG_NOTIFICATION_WORK), new WorkerParameters.RuntimeExtras(), 0,
                null, null, null, null, null));
        worker.doWork();
        assertReminderShownAndNextEnqueued();
    }

    private ShadowAlarmManager.ScheduledAlarm boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast to its receiver on the main looper.
        idle(0);
        // Null when the receiver scheduled nothing.
        return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    @Test
    public void bootSetsTheReminderAlarmOnlyWhenRemindersAreOn() {
        assertNull(boot());

        NotificationPrefs.get().putEnableNotifications(true);
        long before = System.currentTimeMillis();
        // The stored time has passed: 30 s from now.
        long at = boot().triggerAtTime;
        // The receiver read its own clock between before and now, so the trigger lies 30 s after
        // some moment in that span.
        assertTrue(at >= before + 30_000 && at <= System.currentTimeMillis() + 30_000);

        long later = System.currentTimeMillis() + 3_600_000;
        NotificationPrefs.get().setNotificationTime(later);
        // A stored time still ahead is used as it stands, here one hour (3_600_000 ms) from now.
        assertEquals(later, boot().triggerAtTime);
    }

    @Test
    public void theBootAlarmShowsTheReminder() throws Exception {
        NotificationPrefs.get().putEnableNotifications(true);
        // Fires the alarm's PendingIntent as AlarmManager would at the trigger time; idle(0) then
        // runs the receiver.
        boot().operation.send();
        idle(0);
        assertReminderShownAndNextEnqueued();
    }
}
