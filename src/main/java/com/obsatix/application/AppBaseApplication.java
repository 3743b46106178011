package com.obsatix.application;

import android.app.Application;
import android.util.Log;

/**
 * Base of the manifest's application class.
 */
public class AppBaseApplication extends Application {
	@Override
	public void onCreate() {
		// Runs the base Application setup before anything of this class.
		super.onCreate();
		Log.d("AppBaseApplication", "onCreate");
	}
}
