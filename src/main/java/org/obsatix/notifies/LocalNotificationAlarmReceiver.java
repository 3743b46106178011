package org.obsatix.notifies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarms of the AlarmManager path (API 23 and below) and posts the due notification,
 * unless it was cancelled (no longer persisted) meanwhile.
 */
public class LocalNotificationAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "HGLocalPush.Alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Same key as CODE_KEY in LocalNotificationManager.
        String code = intent.getStringExtra("com.hts.ams.notificationCodeKey");
        LocalNotificationManager manager = new LocalNotificationManager(context);
        // A code that was unpersisted after scheduling is dropped even when its alarm still fires.
        // A null code never counts as persisted.
        if (!manager.isPersisted(code)) {
            Log.d(TAG, "skip, not persisted: " + code);
            return;
        }
        manager.fireNotificationNew(context, intent, LocalNotificationManager.LOCAL_CHANNEL_ID);
    }
}
