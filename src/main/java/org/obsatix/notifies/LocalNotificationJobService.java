/*
 * Runs a scheduled local-notification job synchronously inside onStartJob. It builds an intent
 * aimed at the app's launch activity and copies the job's persisted extras into it (title, body,
 * type, time, code and sound key), alongside fixed ticker, vibrate, action and action-data values.
 * LocalNotificationManager then posts the notification from that intent. The job is then cancelled
 * by its id, and when a repeat interval other than 0 or -1 was stored, PushHelper schedules the
 * next notification with the same code, body and type.
 */
package org.obsatix.notifies;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.util.Log;

public class LocalNotificationJobService extends JobService {

    private static final String TAG = "HGLocalPush.JobService";

    @Override
    public boolean onStartJob(JobParameters params) {

        Log.d(TAG, "onStartJob");

        Context context = this.getApplicationContext();
        boolean appOnForeground = PushHelper.isAppOnForeground(context);
        if(appOnForeground){

            Log.d(TAG, "onStartJob.AppOnForeground");
        }
        showNotify(params);


        //这个方法里，就运行在主线程中
        jobFinished(params, false);
        // jobFinished has already been called with needsReschedule false, so the system does not
        // rerun this job; repeats come from the fresh schedule made in showNotify.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true from onStopJob asks the system to retry the job if it is stopped before
        // finishing.
        return true;
    }

    private void showNotify(JobParameters parameters){


        String launchActivityClassName = LocalNotificationManager.getLanuchActivityClassName(getApplicationContext());
        Log.d(TAG, "showNotify..." + launchActivityClassName);

        Intent sourceIntent = null;
        try {
            // The activity class is resolved from the name LocalNotificationManager reports; if
            // that class cannot be loaded, a fixed activity class name is tried instead.
            Class<?> launchClass = Class.forName(launchActivityClassName);
            sourceIntent = new Intent(LocalNotificationJobService.this, launchClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

            try{
                Class<?> fallbackClass = Class.forName("com.obsatix.kings.EmpireActivity");
                sourceIntent = new Intent(LocalNotificationJobService.this, fallbackClass);
            } catch (Exception fallbackError) {
                fallbackError.printStackTrace();
            }

        }


        sourceIntent.putExtra("HG_Notice", "");
        PersistableBundle bundle = parameters.getExtras();
        String locTitle = bundle.getString("NOTIF_TITLE");
        sourceIntent.putExtra("NOTIF_TITLE", locTitle);
        String locBody = bundle.getString("NOTIF_BODY");
        sourceIntent.putExtra("NOTIF_BODY", locBody);
        String locType = bundle.getString(LocalNotificationManager.NOTIFY_TYPE);
        sourceIntent.putExtra(LocalNotificationManager.NOTIFY_TYPE, locType);
        String locTime = bundle.getString(LocalNotificationManager.NOTIFY_TIME);
        sourceIntent.putExtra(LocalNotificationManager.NOTIFY_TIME, locTime);
        // The ticker is always empty, and vibrate and has-action are always true, whatever was
        // scheduled.
        String locTkr = "";
        sourceIntent.putExtra("NOTIF_TICKER", locTkr);
        String locCode = bundle.getString("com.hts.ams.notificationCodeKey");
        sourceIntent.putExtra("com.hts.ams.notificationCodeKey", locCode);
        String locSKey = bundle.getString("NOTIF_SOUND_KEY");
        sourceIntent.putExtra("NOTIF_SOUND_KEY", locSKey);
        boolean locVib = true;
        sourceIntent.putExtra("NOTIF_VIBRATE", locVib);
        String locKey = LocalNotificationManager.getLanuchActivityClassName(getApplicationContext());
        sourceIntent.putExtra("com.obsatix.kings.EmpireActivity.mainActivityClassNameKey", locKey);
        boolean hasAction = true;
        sourceIntent.putExtra("NOTIF_HAS_ACTION", hasAction);
        byte[] entry = new byte[]{};
        // PersistableBundle.getInt returns 0 for an absent key, which the check below treats the
        // same as -1, meaning no repeat.
        int repeatedInterval = bundle.getInt("intervalSeconds");
        sourceIntent.putExtra("com.hts.ams.actionDataKey", entry);

        Log.d(TAG, locTitle + ",code=" + locCode + "," + locBody + " when:" + locTime + ", current:" + System.currentTimeMillis() + " intervalSeconds:" + repeatedInterval);

        try {
            LocalNotificationManager manager = new LocalNotificationManager(this.getApplicationContext());
            manager.fireNotificationNew(getApplicationContext(), sourceIntent, "hg-local");


            JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int jobId = parameters.getJobId();
            // The job is cancelled by its own id before any repeat is scheduled, so each repeat is
            // a new schedule made through PushHelper.
            jobScheduler.cancel(jobId);

            // Example: intervalSeconds 3600 posts the notification now, then passes 3600 as both
            // the second and last argument of pushNotification, continuing the chain; a stored 0
            // or -1 ends it.
            if(repeatedInterval != -1 && repeatedInterval != 0){
                Log.d(TAG, "PUSH REPEATE...");

                PushHelper.getInstance().setAppContext(getApplicationContext());

                // The code is stored as a string. If it does not parse as an int,
                // NumberFormatException is caught below, so no repeat is scheduled, although the
                // notification was already posted.
                int code = Integer.parseInt(locCode);
                PushHelper.getInstance().pushNotification(code, repeatedInterval, locBody, locType, repeatedInterval);
            }

        } catch (Throwable e) {
            e.printStackTrace();

        }

    }
}
