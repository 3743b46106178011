// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer); the engine itself
// is not part of this project. It only hosts child views and logs each message sent to Unity.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String LOG_TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    /** Logs one line per message, "object.method: message", under the tag "Unity". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + ": " + message);
    }
}
