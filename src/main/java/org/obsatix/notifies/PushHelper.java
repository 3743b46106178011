/*
 * Schedules and cancels local notifications. The work goes to one of two backends, chosen only by
 * API level. Above API 23, pushNotification builds a JobScheduler job whose extras hold the id,
 * title, body, type, target time and interval, and that job runs LocalNotificationJobService. On
 * older versions it builds a LocalNotification, which LocalNotificationManager schedules by alarm
 * and then persists. cancel makes the same API-level choice, and the id "-1" means cancel
 * everything. The singleton, the lazily created scheduler and manager, and the context from
 * setAppContext are shared by all these paths.
 */
package org.obsatix.notifies;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.obsatix.notifylib.R;

import java.util.Date;
import java.util.List;

/**
 * notify工具类。使用者需要自己实现 FCM Register。整合本类使用 <br>
 * 
 */
public class PushHelper implements OnRegistedGCMListener, OnReceivedGCMMsgListener {

	/**
	 * Created lazily on first getInstance. cancelAll reaches the code through this instance, so
	 * the context must be set on this same object.
	 */
	private static PushHelper instance;
	public static final String TAG = "HGLocalPush";

	/**
	 * 传入-1表示只执行一次,不做循环提醒。
	 */
	public static final int NOTICE_ONLY_ONCE = -1;
	/**
	 * cancel treats this string as "cancel everything". Because int ids are turned into decimal
	 * strings, cancelNotification(-1) also cancels all notifications.
	 */
	public static final String CANCEL_ALL_NOTICE = "-1";
	/**
	 * Passed to ActivityCompat.requestPermissions so that the Activity's result callback can
	 * recognise this request.
	 */
	public final static int REQUEST_CODE_ASK_PERMISSIONS = 109999;

	/**
	 * Counts the notifications scheduled through the alarm path in this process. It is incremented
	 * before use, so the first notification is numbered 1.
	 */
	private static int notifyCount = 0;

	/**
	 * 通过 JobScheduler 提醒时使用，首次使用时获取。
	 */
	private static JobScheduler mJobScheduler;
	/**
	 * Built from the app context on the first getManager call, so the context must already be set.
	 */
	private static LocalNotificationManager manager;

	public PushHelper() {
	}

	public static PushHelper getInstance() {
		if (null == instance) {
			instance = new PushHelper();
		}
		return instance;
	}

	/**
	 * API 24 and above use jobs, and API 23 and below use alarms. This means sendNotifyByJob's own
	 * check for API above 21 always holds when it is called.
	 */
	private boolean isSendByJobService() {
		if(Build.VERSION.SDK_INT > 23){
			return true;
		}else{
			return false;
		}
	}

	private LocalNotificationManager getManager() {
		if (null == manager) {
			manager = new LocalNotificationManager(getAppContext());
		}
		return manager;
	}

	/**
	 * @param id
	 *            每个提醒的id，重复时，将覆盖掉旧的。
	 */
	public void pushNotification(int id, int seconds, String content, String type, int repeatSec) {
		// Both paths use the app label as the title and the id's decimal string as the key that
		// cancel matches later.
		String appName = getAppName(getAppContext());
		if(isSendByJobService()){
			sendNotifyByJob(appName, content, seconds, Integer.toString(id), type, repeatSec);
		}else{
			sendNotifyByAlarm(appName, content, seconds, Integer.toString(id), type, repeatSec);			
		}
	}

	//只执行一次,不做循环提醒。
	public void pushNotification(int id, int second, String content, String type) {
		pushNotification(id, second, content, type, NOTICE_ONLY_ONCE);
	}
		
	public void cancelNotification(final int id) {
		cancel(Integer.toString(id));
	}

	/**
	 * 执行AsyncTask时，可能会有OutOfMemory crash，此时直接在当前线程取消。
	 */
	public void cancelAll() {
		// The task fetches the singleton and cancels everything away from the calling thread. If
		// creating or starting the task throws OutOfMemoryError, the same cancel runs here
		// synchronously.
		try {
			AsyncTask<Void, Void, Void> sendCodeTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					PushHelper.getInstance().cancel(CANCEL_ALL_NOTICE);
					return null;
				}
			};
			sendCodeTask.execute();
		} catch (OutOfMemoryError e) {
			PushHelper.getInstance().cancel(CANCEL_ALL_NOTICE);
		}
	}

	/**
	 * Must be set before any push, cancel or permission call. Permission requests also cast it to
	 * Activity.
	 */
	private Context mAppContext;
	
	public void setAppContext(Context ctx){
		this.mAppContext = ctx;
	}
	
	public Context getAppContext(){
		return this.mAppContext;
	}
	
	/**
	 * 通过 JobScheduler 实现提醒。
	 */
	@TargetApi(21)
	private void sendNotifyByJob(String title, String content, int second, String id, String type, int repeatSec) {
		// JobInfo.setPersisted, used below, requires RECEIVE_BOOT_COMPLETED. On API 23 and above
		// this asks for it when it is missing.
		requirePermission(new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED});
		if (Build.VERSION.SDK_INT > 21) {
			try {
				Log.d(TAG, "sendNotifyByJob:" + id + " : " + content + " after:" + second);
				// Fetched once here and reused by cancel.
				if (mJobScheduler == null) {
					mJobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
				}

				PersistableBundle bundle = new PersistableBundle();
				bundle.putString("com.hts.ams.notificationCodeKey", id);
				bundle.putString("NOTIF_TITLE", title);
				bundle.putString("NOTIF_BODY", content);
				bundle.putString(LocalNotificationManager.NOTIFY_TYPE, type);
				// Target time in epoch millis, for example second = 60 gives now + 60000.
				bundle.putString(LocalNotificationManager.NOTIFY_TIME, String.valueOf(System.currentTimeMillis() + second * 1000L));
				bundle.putBoolean("NOTIF_VIBRATE", true);

				// The job id is the hash of the id string. Scheduling the same id again replaces
				// the pending job, and cancel hashes the same string to remove it.
				JobInfo.Builder builder = new JobInfo.Builder(id.hashCode(),
						new ComponentName(getAppContext().getPackageName(),
								LocalNotificationJobService.class.getName()));
				builder.setRequiresCharging(false).setPersisted(true);

				// A repeating notice stores both its initial delay and its interval. A one-shot
				// notice stores only the -1 interval.
				if (repeatSec != NOTICE_ONLY_ONCE) {
					Log.d(TAG, "Send push repeate...");
					bundle.putInt("delaySeconds", second);
					bundle.putInt("intervalSeconds", repeatSec);
				} else {
					Log.d(TAG, "Send push onlyonce...");
					bundle.putInt("intervalSeconds", NOTICE_ONLY_ONCE);
				}

				// sets the minimum delay time
				builder.setMinimumLatency(second * 1000L);

				// construct the job object
				JobInfo myJobInfo = builder.setExtras(bundle).build();

				// schedule the job
				mJobScheduler.schedule(myJobInfo);
			} catch (Exception e) {
				// Any failure while building or scheduling is logged and swallowed, so the caller
				// gets no signal.
				Log.d(TAG, "sendNotifyByJob failure:" + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 通过 AlarmManager 实现提醒，支持间隔提醒。
	 */
	private void sendNotifyByAlarm(String title, String content, int second, String id, String type, int repeatSec) {
		notifyCount++;
		Log.d(TAG, "send notify after " + second + " seconds with body: " + content + "with type" + id);

		LocalNotification localNotification = new LocalNotification(getAppContext().getClass().getName());
		localNotification.code = id;
		localNotification.fireDate = new Date(System.currentTimeMillis() + second * 1000L);
		// Left at 0 here, because repetition reaches notifyByAlarm through its repeatSec argument
		// instead.
		localNotification.repeatInterval = 0;
		localNotification.body = content;
		localNotification.pushType = type;
		localNotification.title = title;
		localNotification.numberAnnotation = notifyCount;
		localNotification.iconResourceId = R.drawable.ic_notification;
		localNotification.vibrate = true;
		localNotification.actionData = new byte[0];

		// The notification is scheduled first and then persisted by the manager.
		getManager().notifyByAlarm(localNotification, repeatSec);

		getManager().persistNotification(localNotification);
	}

	/**
	 * Uses the same API-level test as pushNotification, so a cancel reaches the backend that
	 * scheduled the notification.
	 */
	private void cancel(String id) {
		Log.d(TAG, "cancel id:" + id);
		if (CANCEL_ALL_NOTICE.equals(id)) {
			if (isSendByJobService()) {
				if (mJobScheduler == null) {
					mJobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
				}
				// Cancels every job of this app and also clears every notification already shown.
				mJobScheduler.cancelAll();
				getManager().notificationManager.cancelAll();
			} else {
				// Cancels alarms, removes the stored notifications and clears the current content.
				getManager().cancelAll();
				getManager().unpersistAllNotifications();
				getManager().clearCurrentNotificationContent();
			}
		} else {
			if (isSendByJobService()) {
				if (mJobScheduler == null) {
					mJobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
				}
				mJobScheduler.cancel(id.hashCode());
				// Uses the same hash as scheduling. It also removes a shown notification whose tag
				// is the id string and whose numeric id is 0.
				getManager().notificationManager.cancel(id, 0);
			} else {
				getManager().cancel(id);
				getManager().unpersistNotification(id);
			}
		}
	}

	/**
	 * @return App是否在前台运行
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();

		// Before Lollipop the package of the top task's activity decides. If it does not match,
		// the check falls through to the process check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
			if (!runningTaskInfos.isEmpty()) {
				ComponentName componentName = runningTaskInfos.get(0).topActivity;
				if (componentName.getPackageName().equals(context.getPackageName())) {
					return true;
				}
			}
		}

		// Returns true only when a process named exactly like the package has foreground
		// importance. A null list gives false.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * check required permission
	 * @param permissions
	 * @return
     */
	public boolean hasPermission(final String[] permissions) {
		boolean hasPermission = true;
		// Combines every check with AND, so an empty array gives true.
		for (final String permission : permissions)
			hasPermission &= getAppContext().getApplicationContext()
					.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		return hasPermission;
	}

	/**
	 * Requires permission for android system > API 22
	 * @param permissions
	 */
	public void requirePermission(final String[] permissions) {
		// Runtime requests are made only from API 23 on. The context must be an Activity here, or
		// the cast throws ClassCastException.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (!hasPermission(permissions)) {
				ActivityCompat.requestPermissions(
						(Activity) getAppContext(),
						permissions,
						REQUEST_CODE_ASK_PERMISSIONS);
			}
		}
	}

	/**
	 * @return App名称
	 */
    public static String getAppName(Context context) {
        try {
        	// If the lookup or getString fails, for example because labelRes is 0, the exception
        	// is caught and "App-?" is returned.
        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int stringId = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(stringId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "App-?";
    }

	/**
	 * @return App图标
	 */
    public static int getAppIcon(Context context) {
        try {
            // On any failure the library's own notification icon is returned instead.
            int appIcon = context.getPackageManager()
            		.getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
            return appIcon;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return R.drawable.ic_notification;
        
    }

	/**
	 * Empty listener callback: a registration id is received and ignored.
	 */
	@Override
	public void onSuccessRegister(String registrationId) {
			
	}

	/**
	 * Always reports the intent as not handled.
	 */
	@Override
	public boolean onHandleMesssage(Intent intent) {

		return false;
	}

	public String getGcmSenderId() {

		return "123456";
	}
}
