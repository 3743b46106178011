/*
 * Handles a tapped local notification on IntentService's worker thread. It records the tap, the
 * notification's code and its action data in static fields of LocalNotificationManager. When the
 * app is not in the foreground, it also starts the app's launcher activity in a new task, carrying
 * the tapped intent's extras.
 */
package org.obsatix.notifies;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LocalNotificationIntentService extends IntentService{



    public LocalNotificationIntentService()
    {
        // The string passed to super names the worker thread that IntentService uses for
        // onHandleIntent.
        super("org.obsatix.notifies.LocalNotificationIntentService Click.Push");
    }

    @Override
    public final void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        // These three static fields are written on every non-null intent, whether or not an
        // activity is started below.
        LocalNotificationManager.wasNotificationSelected = true;

        LocalNotificationManager.selectedNotificationCode = intent.getStringExtra("com.hts.ams.notificationCodeKey");
        LocalNotificationManager.selectedNotificationData = intent.getByteArrayExtra("com.hts.ams.actionDataKey");

        Context context = this.getApplicationContext();
        boolean appOnForeground = PushHelper.isAppOnForeground(context);
        if(appOnForeground){

            Log.d("HGLocalPush", "HG LocalNotificationIntentService::onHandleIntent App is running in foreground");

        }else {

            Log.d("HGLocalPush", "HG LocalNotificationIntentService::onHandleIntent App is running in background");

            String pkg = this.getBaseContext().getPackageName();

            Intent baseIntent = this.getBaseContext().getPackageManager().getLaunchIntentForPackage(pkg);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context, which has no task of its own.
            baseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                baseIntent.putExtras(bundle);
                // Adds an empty HG_Notice marker only if the copied extras lack one, so the marker
                // is added only when the tapped intent had extras.
                if (baseIntent.hasExtra("HG_Notice") != true) {
                    baseIntent.putExtra("HG_Notice", "");
                }
            }

            context.startActivity(baseIntent);
        }

        Log.d("HGLocalPush","LocalNotificationIntentService::onHandleIntent : " + intent.toString());


    }
}
