package com.obsatix.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoHelper {
    /**
     * The name is the same on every call, so each pick overwrites the previous copy.
     */
    private static final String IMAGE_NAME = "IMG_camera_in" + ".jpg";

    // Whether some activity can handle the intent.
    public static boolean hasIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that can answer an implicit start.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static boolean isGooglePlayPhotosUri(Uri uri) {
        // Google Photos picks are recognised by their provider authority alone.
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Copies the picked image into the cache dir and returns this app's content Uri for the copy,
     * which the crop activity can read through the grant; on failure the Uri is returned as given.
     */
    public static Uri checkUri(Uri uri, Activity activity) {
        File file = new File(activity.getCacheDir(), IMAGE_NAME);
        // Any failure of the copy returns the original Uri, so the crop is then tried on the
        // source directly.
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.e(NativeCamera.TAG, "Exception:", e);
            return uri;
        }
        // Without a registered provider the copy cannot be shared, so the original Uri is used.
        String authority = NativeCameraContentProvider.getAuthority(activity);
        if (authority == null) {
            return uri;
        }
        return NativeCameraContentProvider.getUriForFile(activity, authority, file);
    }
}
