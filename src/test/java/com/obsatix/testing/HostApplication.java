package com.obsatix.testing;

import android.content.Intent;
import android.os.BatteryManager;

import com.obsatix.application.AppApplication;

/**
 * The app's own application under Robolectric, which adds what every device has but Robolectric
 * does not: the sticky battery broadcast that BatteryMonitor reads at start.
 */
public class HostApplication extends AppApplication {
    @Override
    public void onCreate() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Sent before super.onCreate, so the sticky battery intent already exists when the app's
        // start-up reads it; level 80 of scale 100.
        sendStickyBroadcast(battery);
        super.onCreate();
    }
}
