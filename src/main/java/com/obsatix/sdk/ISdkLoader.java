/*
 * Defines what an SDK integration implements: initSdk takes the game Activity, and the other
 * methods match Activity lifecycle and result callbacks, with onActivityResult returning a
 * boolean.
 */
package com.obsatix.sdk;

import android.app.Activity;
import android.content.Intent;

public interface ISdkLoader {
    public void initSdk(Activity gameActivity);

    boolean onActivityResult(int requestCode, int resultCode, Intent nativeIntent);

    void onDestroy();

    void onNewIntent(Intent nativeIntent);

    void onPause();

    void onReStart();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onResume();

    void onStart();

    void onStop();


}
