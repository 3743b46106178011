/*
 * Opens an image picker as soon as the fragment is created. On a successful pick it stores the
 * chosen URI in NativeCamera.sOperatorUri, passing it through PhotoHelper.checkUri when
 * PhotoHelper.isGooglePlayPhotosUri matches, and then calls NativeCamera.EditPhoto. The fragment
 * removes itself once the result arrives, whether or not a picture was chosen, so each instance
 * handles a single pick.
 */
package com.obsatix.camera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

public class NativeCameraAlbumFragment extends Fragment
{
    /**
     * The switch in onActivityResult only handles this request code; a result with any other code
     * leaves the fragment attached.
     */
    private static final int CAMERA_OPEN_ALBUM_CODE = 554779;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(NativeCamera.TAG, "open album -----> onCreate");
        Intent i;
        // From API 19, ACTION_PICK on the external images collection is tried first.
        // ACTION_GET_CONTENT is used when PhotoHelper.hasIntent rejects it, and older versions use
        // ACTION_GET_CONTENT directly.
        if (Build.VERSION.SDK_INT >= 19) {
            i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if(!PhotoHelper.hasIntent(getActivity(),i))
                i = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            i = new Intent(Intent.ACTION_GET_CONTENT);
        }
        i.setType("image/*");
        startActivityForResult(i, CAMERA_OPEN_ALBUM_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case CAMERA_OPEN_ALBUM_CODE:
                if(resultCode == Activity.RESULT_OK) {
                    NativeCamera.sOperatorUri = data.getData();
                    Log.i(NativeCamera.TAG, "open album -----> onActivityResult："+NativeCamera.sOperatorUri);
                    if(PhotoHelper.isGooglePlayPhotosUri(NativeCamera.sOperatorUri)) {
                        NativeCamera.sOperatorUri = PhotoHelper.checkUri(NativeCamera.sOperatorUri, getActivity());
                        Log.i(NativeCamera.TAG, "open album -----> onActivityResult after："+NativeCamera.sOperatorUri);
                    }
                    NativeCamera.EditPhoto(getActivity());
                }
                getFragmentManager().beginTransaction().remove(this).commit();
                break;
        }
    }
}
