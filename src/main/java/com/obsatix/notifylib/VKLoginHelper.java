/*
 * Static login and logout hooks that do nothing except write one debug log line.
 */
package com.obsatix.notifylib;

import android.util.Log;

public class VKLoginHelper {
    public static void  VKLogin() {
        Log.d("VK", "VKLogin Click");
    }

    public static void VKLogout() {
        Log.d("VK", "VKLogout Click");
    }
}
