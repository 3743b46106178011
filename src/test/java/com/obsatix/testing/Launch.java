package com.obsatix.testing;

import android.content.Intent;

import com.obsatix.notifylib.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app's activity as Android does, on a device that holds its sticky battery state. */
public final class Launch {
    private Launch() {
    }

    public static ActivityController<LaunchActivity> start(Intent intent) {
        // A device always has one; without it BatteryMonitor.Attach would read a null intent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup();
    }
}
