/*
 * Robolectric tests that schedule local notifications through GameActivity's static calls and run
 * the resulting JobScheduler jobs by hand through LocalNotificationJobService. They then check the
 * posted notifications, the rescheduling, the cancellation, and the tap path from
 * LocalNotificationIntentService into LaunchActivity. A third test drives the AlarmManager path of
 * LocalNotificationManager through LocalNotificationAlarmReceiver. Before each test, setUp clears
 * PushHelper's static fields and starts LaunchActivity. Jobs are looked up by the hashCode of the
 * notification code as a string.
 */
package org.obsatix.notifies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.obsatix.notifylib.GameActivity;
import com.obsatix.notifylib.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Application app;
    private JobScheduler jobs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Nulls PushHelper's static mJobScheduler and manager so that nothing set during an
        // earlier test carries into this test's application.
        ReflectionHelpers.setStaticField(PushHelper.class, "mJobScheduler", null);
        ReflectionHelpers.setStaticField(PushHelper.class, "manager", null);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Takes the launch activity through create, start and resume before any test calls
        // GameActivity's static methods.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        jobs = app.getSystemService(JobScheduler.class);
        notifications = app.getSystemService(NotificationManager.class);
    }

    /**
     * Robolectric's JobScheduler only keeps the pending job, so this runs it: it builds
     * JobParameters carrying the job's id and extras and calls onStartJob on a freshly set-up
     * service.
     */
    private void runJob(JobInfo job) {
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        Robolectric.setupService(LocalNotificationJobService.class).onStartJob(params);
    }

    @Test
    public void scheduledJobPostsAndRepeatsAndItsTapLaunchesTheGame() {
        // Code 7, first shown after 60 seconds, then every 3600 seconds; code 8 below is a
        // one-shot after 10 seconds.
        GameActivity.RepeatNotification(7, 60, "Come back", "daily", 3600);
        GameActivity.PushNotification(8, 10, "Once", "gift");

        // The job id is the hash of the code as a string, so "7" gives 55.
        JobInfo job = jobs.getPendingJob("7".hashCode());
        // The 60-second delay is stored in milliseconds: 60 × 1000 = 60000.
        assertEquals(60000, job.getMinLatencyMillis());
        assertEquals("Come back", job.getExtras().getString("NOTIF_BODY"));
        assertEquals("daily", job.getExtras().getString("NOTIF_TYPE"));
        assertEquals(3600, job.getExtras().getInt("intervalSeconds"));

        runJob(job);
        runJob(jobs.getPendingJob("8".hashCode()));

        // The notification is posted with the code as its tag and 0 as its id.
        Notification shown = shadowOf(notifications).getNotification("7", 0);
        // The title is not passed to RepeatNotification; the test expects the app name from
        // PushHelper.getAppName.
        assertEquals(PushHelper.getAppName(app), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("hg-local", shown.getChannelId());
        assertNotNull(shadowOf(notifications).getNotification("8", 0));
        // The repeat is scheduled again after its interval; the one-shot job is gone.
        assertEquals(3600000, jobs.getPendingJob("7".hashCode()).getMinLatencyMillis());
        // Running the repeat job put a new job under the same id, with the interval as its delay
        // (3600 × 1000 = 3600000 ms), while the one-shot left none.
        assertNull(jobs.getPendingJob("8".hashCode()));

        // Tapped while the game is in the foreground: recorded, nothing launched.
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Makes this package the only running process and marks it foreground, which the tap
        // handling below reads as the game being open.
        ActivityManager.RunningAppProcessInfo fg = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        fg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(fg));
        // Empties the started-activity queue so the null check further down sees only what the tap
        // itself starts.
        shadowOf(app).clearNextStartedActivities();
        // Takes the intent wrapped in the notification's PendingIntent and hands it straight to
        // the service's onHandleIntent, the way a tap would deliver it.
        Intent tap = shadowOf(shadowOf(notifications).getNotification("8", 0).contentIntent).getSavedIntent();
        Robolectric.buildService(LocalNotificationIntentService.class, tap).create().get().onHandleIntent(tap);
        // The selection is kept in static fields on LocalNotificationManager, so it stays visible
        // after the service instance is gone.
        assertTrue(LocalNotificationManager.wasNotificationSelected);
        assertEquals("8", LocalNotificationManager.selectedNotificationCode);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Tapped in the background: the launcher is started with HG_Notice and the code.
        shadowOf(am).setProcesses(Collections.emptyList());
        tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildService(LocalNotificationIntentService.class, tap).create().get().onHandleIntent(tap);
        assertEquals("7", LocalNotificationManager.selectedNotificationCode);
        // This is the launcher intent the service started; feeding it to LaunchActivity below
        // shows that the code "7" comes back as the int startup id 7.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        assertTrue(GameActivity.IsStartupFromNotification());
        assertEquals(7, GameActivity.StartupFromNotificationId());
    }

    @Test
    public void cancelRemovesJobAndShownNotificationCancelAllClearsEverything() {
        // Delay 0 makes both jobs due at once; only job 1 is run here, so notification 1 is on
        // screen while job 2 is still pending.
        GameActivity.PushNotification(1, 0, "one", "t");
        GameActivity.PushNotification(2, 0, "two", "t");
        runJob(jobs.getPendingJob("1".hashCode()));
        // Reschedules code 1 while its earlier notification is still shown, and adds code 3, so
        // the cancels below face a job and a shown notification under the same code.
        GameActivity.PushNotification(1, 30, "one again", "t");
        GameActivity.PushNotification(3, 30, "three", "t");

        // Cancelling one code removes both its pending job and its shown notification, and leaves
        // every other code alone.
        GameActivity.CancelNotification(1);
        assertNull(jobs.getPendingJob("1".hashCode()));
        assertNull(shadowOf(notifications).getNotification("1", 0));
        assertNotNull(jobs.getPendingJob("2".hashCode()));

        runJob(jobs.getPendingJob("2".hashCode()));
        // Only notification 2 is on screen, because notification 1 was removed by the cancel.
        assertEquals(1, shadowOf(notifications).size());
        // Makes AsyncTask work run on the calling thread, and idling the main looper then runs the
        // main-thread callbacks, so cancel-all has finished before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GameActivity.CancelAllNotification();
        shadowOf(Looper.getMainLooper()).idle();
        // Job 3, never run, is cleared as well as the shown notification 2.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void alarmPathPostsOnlyWhilePersisted() {
        LocalNotificationManager manager = new LocalNotificationManager(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The class name passed here is the activity that the notification is built for.
        LocalNotification notification = new LocalNotification(LaunchActivity.class.getName());
        notification.code = "4";
        // Five seconds ahead; the alarm below must trigger at exactly this time.
        notification.fireDate = new Date(System.currentTimeMillis() + 5000);
        notification.title = "Game";
        notification.body = "Energy full";
        notification.numberAnnotation = 2;
        notification.actionData = new byte[0];

        // The 60 is the repeat interval in seconds, which the alarm holds as 60 × 1000 = 60000 ms.
        manager.notifyByAlarm(notification, 60);
        // Persisting is what lets the receiver post; after unpersistNotification, the same
        // broadcast posts nothing.
        manager.persistNotification(notification);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(notification.fireDate.getTime(), alarm.getTriggerAtMs());
        assertEquals(60000, alarm.getIntervalMs());

        // Android delivers the due alarm's broadcast to the receiver.
        Intent due = shadowOf(alarm.operation).getSavedIntent();
        new LocalNotificationAlarmReceiver().onReceive(app, due);
        Notification shown = shadowOf(notifications).getNotification("4", 0);
        assertEquals("Energy full", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, shown.number);
        // On this path, a tap goes to a service PendingIntent rather than an activity.
        assertTrue(shadowOf(shown.contentIntent).isServiceIntent());

        // cancel takes away both the scheduled alarm and the shown notification; unpersisting then
        // makes a replay of the old broadcast post nothing.
        manager.cancel("4");
        manager.unpersistNotification("4");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
        new LocalNotificationAlarmReceiver().onReceive(app, due);
        assertEquals(0, shadowOf(notifications).size());
    }
}
