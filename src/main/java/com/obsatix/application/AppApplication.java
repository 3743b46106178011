/*
 * Logs entry to onCreate, then defers to the base application startup.
 */
package com.obsatix.application;

import android.util.Log;

public class AppApplication extends AppBaseApplication {
	@Override
	public void onCreate() {
		Log.e("AppApplication", "==========AppApplication=enter onCreate"); 
		super.onCreate();
	}
}
