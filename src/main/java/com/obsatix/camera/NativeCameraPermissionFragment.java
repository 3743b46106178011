/*
 * Asks for storage read and write and camera permissions as soon as the fragment is created,
 * reports one code to Unity through NativeCamera.SendUnityPermission, and then removes itself. The
 * code is 1 when every returned permission was granted. It is 2 when the result arrays are empty
 * or a permission was denied but its rationale can still be shown. It is 0 at the first denial
 * whose rationale can no longer be shown.
 */
package com.obsatix.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * requestPermissions and shouldShowRequestPermissionRationale are Fragment methods from API 23 on,
 * so this fragment must only be added on such devices.
 */
@TargetApi(23)
public class NativeCameraPermissionFragment extends Fragment
{
    private static final int PERMISSIONS_REQUEST_CODE = 120645;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA},
                PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int flag = 0;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                // Android returns empty result arrays when the request is interrupted, and that
                // case is reported as 2.
                if(permissions.length == 0 || grantResults.length == 0)
                {
                    NativeCamera.SendUnityPermission(2);
                    getFragmentManager().beginTransaction().remove(this).commit();
                    return;
                }
                flag = 1;
                // The loop stops at the shorter array. For example, GRANTED, DENIED (rationale
                // allowed), GRANTED leaves flag at 2, while a DENIED with no rationale returns 0
                // at once and skips the remaining entries.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    int grant_result = grantResults[i];
                    if (grant_result == PackageManager.PERMISSION_DENIED) {
                        // Denied without rationale: report a permanent denial
                        if(!shouldShowRequestPermissionRationale(permissions[i])) {
                            NativeCamera.SendUnityPermission(0);
                            getFragmentManager().beginTransaction().remove(this).commit();
                            return;
                        }
                        flag = 2;
                    }
                }
                NativeCamera.SendUnityPermission(flag);
                getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
