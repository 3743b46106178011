/*
 * An SDK loader that only logs, at init, whether the Google Play services package is installed and
 * enabled. Every other lifecycle hook is empty, and onActivityResult returns false.
 */
package com.obsatix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Google services entry of the SDK list; its lifecycle hooks have nothing to do.
 */
public class GoogleSDKLoader implements ISdkLoader {
    private static final String TAG = "GoogleSDKLoader";
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * True when Google Play services' package is installed and enabled on the device.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // With flags 0, only the package's presence and its enabled state are read. A missing
            // package throws NameNotFoundException, which is caught below.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            // enabled is false for a disabled package, so an installed but disabled package counts
            // as unavailable.
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void initSdk(Activity gameActivity) {
        Log.d(TAG, "initSdk, Google Play services available: " + isGooglePlayServicesAvailable(gameActivity));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent nativeIntent) {
        // This loader never claims an activity result.
        return false;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent nativeIntent) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onReStart() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
