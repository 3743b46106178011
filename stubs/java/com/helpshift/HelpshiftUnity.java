// Stand-in for the Helpshift Unity plugin's push entry point (com.helpshift.HelpshiftUnity); the
// Helpshift SDK is not part of this project. It only logs what it was handed, under the tag
// "Helpshift", so a run or test can read it.
package com.helpshift;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class HelpshiftUnity {
    public static final String LOG_TAG = "Helpshift";

    public static void handlePush(Context context, Map<String, String> data) {
        Log.i(LOG_TAG, "handlePush: " + data);
    }
}
