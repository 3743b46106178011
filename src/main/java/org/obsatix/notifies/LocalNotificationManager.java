package org.obsatix.notifies;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.obsatix.notifylib.R;

import org.json.JSONObject;

/**
 * Posts local and remote notifications, and on the AlarmManager path schedules, keeps and cancels
 * them.
 */
public class LocalNotificationManager {

    private static final String TAG = "HGLocalPush.Manager";

    public static final String NOTIFY_TYPE = "NOTIF_TYPE";
    public static final String NOTIFY_TIME = "NOTIF_TIME";
    public static final String NOTIFY_MSG = "NOTIF_MSG";

    /**
     * The alarm receiver and the tap service read these same strings, so they must change
     * together.
     */
    private static final String CODE_KEY = "com.hts.ams.notificationCodeKey";
    private static final String ACTION_DATA_KEY = "com.hts.ams.actionDataKey";
    private static final String NUMBER_KEY = "NOTIF_NUMBER";
    private static final String ACTIVITY_KEY = "com.obsatix.kings.EmpireActivity.mainActivityClassNameKey";

    /** Channel of the local notifications the alarm receiver posts, as the job service names it. */
    static final String LOCAL_CHANNEL_ID = "hg-local";
    /** Channel of every remote push. */
    private static final String PUSH_CHANNEL_ID = "hg-push";

    /** Codes of the notifications scheduled by alarm and not cancelled, each with its fire time. */
    private static final String PREFS_NAME = "org.obsatix.notifies.persisted";

    // Set by LocalNotificationIntentService when a notification is tapped.
    public static boolean wasNotificationSelected = false;
    public static String selectedNotificationCode;
    public static byte[] selectedNotificationData;

    public NotificationManager notificationManager;
    private Context mContext;
    private AlarmManager mAlarmManager;
    private SharedPreferences mPrefs;

    public LocalNotificationManager(Context context) {
        // Uses the application context, so a manager that is kept around does not hold an
        // activity.
        mContext = context.getApplicationContext();
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Keys are notification codes and values are fire times in epoch milliseconds.
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return 启动Activity的类名；没有启动Activity时为 ""（Class.forName 会失败）
     */
    public static String getLanuchActivityClassName(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return "";
        }
        return launchIntent.getComponent().getClassName();
    }

    /**
     * Posts the notification the intent's extras describe, with its code as tag and 0 as id;
     * tapping it runs LocalNotificationIntentService with the code and the action data.
     */
    public void fireNotificationNew(Context context, Intent intent, String channelId) {
        String code = intent.getStringExtra(CODE_KEY);
        Intent tapIntent = new Intent(context, LocalNotificationIntentService.class);
        // The tap carries only the code and the action data; title and body stay with the
        // notification.
        tapIntent.putExtra(CODE_KEY, code);
        tapIntent.putExtra(ACTION_DATA_KEY, intent.getByteArrayExtra(ACTION_DATA_KEY));

        Log.d(TAG, "fireNotificationNew code=" + code + " channel=" + channelId);
        // A missing number extra gives 0, and a missing vibrate extra gives no vibration.
        postNotification(context, channelId, code, intent.getStringExtra("NOTIF_TITLE"),
                intent.getStringExtra("NOTIF_BODY"), intent.getBooleanExtra("NOTIF_VIBRATE", false),
                intent.getIntExtra(NUMBER_KEY, 0), tapIntent);
    }

    /**
     * Posts a remote push: title under "NOTIF_TITLE", body under NOTIFY_MSG. The tap carries no
     * code, so the app is brought forward without a notification id.
     */
    public static void handlePush(Context context, String tag, JSONObject msgJson) {
        Log.d(TAG, "handlePush " + msgJson);
        Intent tapIntent = new Intent(context, LocalNotificationIntentService.class);
        // Every push is posted with vibration and no badge number. A later push with the same tag
        // replaces the shown one.
        postNotification(context, PUSH_CHANNEL_ID, tag, msgJson.optString("NOTIF_TITLE"),
                msgJson.optString(NOTIFY_MSG), true, 0, tapIntent);
    }

    private static void postNotification(Context context, String channelId, String tag, String title,
                                         String body, boolean vibrate, int number, Intent tapIntent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel is created once, on first use, with its id as its name and default
            // importance. Importance set here later does not change an existing channel.
            if (nm.getNotificationChannel(channelId) == null) {
                nm.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            // Below API 26 there are no channels.
            builder = new Notification.Builder(context);
        }

        // One request code per tag, so each notification keeps its own tap extras.
        int requestCode = tag == null ? 0 : tag.hashCode();
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code.
        // Apps targeting API 31 and up must state mutability, hence FLAG_IMMUTABLE.
        PendingIntent contentIntent = PendingIntent.getService(context, requestCode, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the notification when it is tapped.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setNumber(number)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        if (vibrate) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // Keyed by tag with id 0, so a notification with the same tag replaces the shown one, and
        // cancel(code, 0) finds it.
        nm.notify(tag, 0, builder.build());
    }

    //=============== AlarmManager 路径（API 23 及以下） ===============

    /**
     * Sets an alarm at fireDate, every repeatSec seconds when repeatSec is not -1, that makes
     * LocalNotificationAlarmReceiver post the notification.
     */
    public void notifyByAlarm(LocalNotification notification, int repeatSec) {
        Intent intent = new Intent(mContext, LocalNotificationAlarmReceiver.class);
        intent.putExtra(CODE_KEY, notification.code);
        intent.putExtra("NOTIF_TITLE", notification.title);
        intent.putExtra("NOTIF_BODY", notification.body);
        intent.putExtra(NOTIFY_TYPE, notification.pushType);
        // The fire time is sent as a string of epoch milliseconds.
        intent.putExtra(NOTIFY_TIME, String.valueOf(notification.fireDate.getTime()));
        intent.putExtra("NOTIF_VIBRATE", notification.vibrate);
        intent.putExtra(NUMBER_KEY, notification.numberAnnotation);
        intent.putExtra(ACTIVITY_KEY, notification.activityClassName);
        intent.putExtra(ACTION_DATA_KEY, notification.actionData);

        PendingIntent alarmIntent = getAlarmIntent(intent, notification.code);
        long triggerAt = notification.fireDate.getTime();
        // repeatSec is in seconds, e.g. 3600 gives an interval of 3,600,000 ms. The long multiply
        // keeps large values from overflowing int. From API 19 both set and setRepeating are
        // inexact, so firings may come later than triggerAt.
        if (repeatSec != PushHelper.NOTICE_ONLY_ONCE) {
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, repeatSec * 1000L, alarmIntent);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
        }
        Log.d(TAG, "notifyByAlarm code=" + notification.code + " at " + triggerAt + " repeat:" + repeatSec);
    }

    // Extras do not take part in PendingIntent matching, so cancel finds the alarm by code alone.
    private PendingIntent getAlarmIntent(Intent intent, String code) {
        // A null code throws on hashCode, so the code must be set before scheduling or cancelling.
        return PendingIntent.getBroadcast(mContext, code.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void persistNotification(LocalNotification notification) {
        // Overwrites any earlier entry for the same code. apply updates memory at once and writes
        // to disk in the background.
        mPrefs.edit().putLong(notification.code, notification.fireDate.getTime()).apply();
    }

    public void unpersistNotification(String code) {
        mPrefs.edit().remove(code).apply();
    }

    public void unpersistAllNotifications() {
        mPrefs.edit().clear().apply();
    }

    boolean isPersisted(String code) {
        // A null code counts as not persisted.
        return code != null && mPrefs.contains(code);
    }

    /** Cancels the alarm and the shown notification of this code. */
    public void cancel(String code) {
        // The persisted entry is kept here; unpersistNotification removes it.
        mAlarmManager.cancel(getAlarmIntent(new Intent(mContext, LocalNotificationAlarmReceiver.class), code));
        notificationManager.cancel(code, 0);
    }

    /** Cancels the alarms of every persisted notification and every shown notification. */
    public void cancelAll() {
        // Only persisted codes are reached, so an alarm that was set but never persisted stays
        // scheduled.
        for (String code : mPrefs.getAll().keySet()) {
            mAlarmManager.cancel(getAlarmIntent(new Intent(mContext, LocalNotificationAlarmReceiver.class), code));
        }
        // Removes every notification of the app, remote pushes included.
        notificationManager.cancelAll();
    }

    public void clearCurrentNotificationContent() {
        // Resets all three tap fields together.
        wasNotificationSelected = false;
        selectedNotificationCode = null;
        selectedNotificationData = null;
    }
}
