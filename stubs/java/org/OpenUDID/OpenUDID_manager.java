// Stand-in for the OpenUDID library (org.OpenUDID.OpenUDID_manager): makes a random id once,
// keeps it in the app's SharedPreferences and hands it back on every later sync.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String sOpenUDID;
    private static boolean sInitialized = false;

    public interface OpenUDIDMgrListener {
        void onInitialized();
    }

    /**
     * Unlike the library's asynchronous sync, this one calls the listener before returning.
     */
    public static void sync(Context context, OpenUDIDMgrListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_KEY, id).commit();
        }
        sOpenUDID = id;
        sInitialized = true;
        if (listener != null) {
            listener.onInitialized();
        }
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static String getOpenUDID() {
        return sOpenUDID;
    }
}
