package com.obsatix.camera;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.obsatix.notifylib.GameActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Unity's entry points for the photo flow (permission, album, crop) and the answers sent back to
 * the Unity object "GameRoot".
 */
public class NativeCamera {
    public static final String TAG = "NativeCamera";

    /**
     * Every answer goes to this Unity object and these methods, so renaming them on the Unity side
     * stops the replies.
     */
    private static String unityDisplayObjectName = "GameRoot";
    private static String UnityMethod_OnPhoto = "OnNativeCameraPhoto";
    private static String UnityMethod_OnPermission = "OnNativeCameraPermission";

    // The image picked from the album, read by the crop fragment.
    public static Uri sOperatorUri = null;

    // When true, gallery entries written by the crop activity are kept.
    public static boolean KeepGalleryReferences = false;

    // Unity: asks storage and camera permission; the answer comes back as OnNativeCameraPermission.
    public static void RequestPermission() {
        // Fragment transactions must run on the UI thread, so the work is posted there whatever
        // thread Unity calls from.
        final Activity activity = GameActivity.getInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below API 23 permissions are granted at install time.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    SendUnityPermission(1);
                    return;
                }
                // Only API 23 and up reach the permission fragment, which sends the answer to
                // Unity itself.
                activity.getFragmentManager().beginTransaction().add(new NativeCameraPermissionFragment(), TAG + "Permission").commit();
            }
        });
    }

    // Unity: picks an image from the album, crops it and answers with OnNativeCameraPhoto.
    public static void OpenAlbum() {
        final Activity activity = GameActivity.getInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getFragmentManager().beginTransaction().add(new NativeCameraAlbumFragment(), TAG + "Album").commit();
            }
        });
    }

    // Crops sOperatorUri into the cache file served by NativeCameraContentProvider.
    public static void EditPhoto(Activity activity) {
        // Without a registered provider there is no Uri the crop activity can write to, so Unity
        // gets an empty path at once.
        String authority = NativeCameraContentProvider.getAuthority(activity);
        if (authority == null) {
            SendUnityCamera("");
            return;
        }
        Bundle args = new Bundle();
        // The crop fragment reads the authority under this key.
        args.putString("CHAMELEON_AUTHORITY", authority);
        Fragment fragment = new NativeCameraEditPhotoFragment();
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(fragment, TAG + "EditPhoto").commit();
    }

    public static void SendUnityCamera(String path) {
        Log.i(TAG, "SendUnityCamera: " + path);
        // An empty path means no photo, as for a cancelled or empty crop.
        UnityPlayer.UnitySendMessage(unityDisplayObjectName, UnityMethod_OnPhoto, path);
    }

    // 1 all granted, 2 denied but askable again, 0 denied for good
    public static void SendUnityPermission(int code) {
        Log.i(TAG, "SendUnityPermission: " + code);
        // Sent as text, e.g. code 2 arrives as "2".
        UnityPlayer.UnitySendMessage(unityDisplayObjectName, UnityMethod_OnPermission, code + "");
    }
}
