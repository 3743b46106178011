/*
 * Keeps the battery level ratio and the charging state in static fields that callers poll. Attach
 * registers one shared receiver on an activity for battery-changed and power connect/disconnect
 * broadcasts. It immediately seeds the fields from the sticky battery intent that registration
 * returns. Later broadcasts refresh the fields through onReceive. Before Attach is called, the
 * getters return 0 and false.
 */
package org.obsatix.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * 读取电池电池电量， 充电状态
 *
 */

public class BatteryMonitor extends BroadcastReceiver {
	private static BatteryMonitor sMonitor;
	private static float sBatteryLevelRatio;
	private static boolean sIsBatteryCharging;

	public static float GetBatteryLevelRatio(){
		return sBatteryLevelRatio;
	}

	public static boolean IsBatteryCharging(){
		return sIsBatteryCharging;
	}

	/**
	 * Later calls are ignored, so only the first activity's registration is kept.
	 */
	public static void Attach(Activity activity) {
		if (sMonitor != null) {
			return;
		}
		IntentFilter batteryStateIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		batteryStateIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		batteryStateIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		sMonitor = new BatteryMonitor();
		Intent batteryStatus = activity.registerReceiver(sMonitor, batteryStateIntentFilter);

		// onReceive may not be called at the time of registration, so obtain
		// the correct values (if present) here immediately.
		UpdateBatteryStateFromIntent(batteryStatus);
	}

	private static void UpdateBatteryStateFromIntent(Intent batteryState) {
		// Only the CHARGING status counts; FULL and every other status read as not charging.
		boolean isPluggedInCharger = (batteryState.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING);
		sIsBatteryCharging = isPluggedInCharger;
		int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Level 45 on scale 100 gives 0.45. If both extras are missing, -1 / -1 gives 1.0.
		sBatteryLevelRatio = ((float)level / (float)scale);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Power connected and disconnected carry no battery extras: the sticky battery state has them.
		if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			// Fetches the sticky battery state by registering a null receiver, which returns that
			// intent without subscribing.
			intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		UpdateBatteryStateFromIntent(intent);
	}
}
