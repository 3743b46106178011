/*
 * Crops the image at NativeCamera.sOperatorUri and reports the resulting file path to Unity
 * through NativeCamera.SendUnityCamera. onCreate prepares a cache file as the crop output, records
 * the highest MediaStore image ID, and starts the crop action. onActivityResult then looks at the
 * newest gallery row added after that ID: it copies the row's file over the target when it is
 * larger, and it may delete the row. The two callbacks share the target path and the recorded ID
 * through fields, so onCreate must run first. The fragment removes itself after reporting, or
 * after the output file cannot be prepared.
 */
package com.obsatix.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.common.NativeUtils;

import java.io.File;

public class NativeCameraEditPhotoFragment extends Fragment
{
    /**
     * Every run reuses this single cache file name, so a new crop always writes to the same
     * target.
     */
    public static final String IMAGE_NAME = "IMG_camera_out" + ".jpg";

    private static final int CAMERA_EDIT_PHOTO_CODE = 554778;
    /**
     * Absolute path of the cache output file, set in onCreate and read in onActivityResult to
     * rebuild the File.
     */
    private String fileTargetPath;
    /**
     * The highest image ID seen before the crop starts, or Integer.MAX_VALUE when the query
     * returned no rows; onActivityResult only examines rows with a larger ID.
     */
    private int lastImageId ;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(NativeCamera.TAG, "EditPhoto -----> onCreate  1");

        // SetOutputUri uses this authority to build a content URI for the cache file, so the
        // arguments must carry it before the fragment is added.
        String authority = getArguments().getString("CHAMELEON_AUTHORITY");

        File tempFile = new File(getActivity().getCacheDir(), IMAGE_NAME);

        try {
            // An existing file is deleted and recreated empty so its length starts at 0; if this
            // fails, the fragment is removed without calling SendUnityCamera.
            if (tempFile.exists()) {
                tempFile.delete();
                tempFile.createNewFile();
            }
        }catch (Exception e){
            Log.e(NativeCamera.TAG, "Exception:",e);
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }

        fileTargetPath = tempFile.getAbsolutePath();
        Log.i(NativeCamera.TAG, "EditPhoto -----> onCreate  fileTargetPath="+fileTargetPath);

        Cursor cursor = null;
        try {
            // Sorting by _ID descending puts the largest ID in the first row; for example, rows
            // with IDs 12, 57 and 31 give lastImageId 57.
            cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID},
                    null, null,
                    MediaStore.Images.ImageColumns._ID + " DESC");
            if (cursor != null && cursor.moveToFirst())
            {
                int cid = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                lastImageId = cursor.getInt(cid);
            }
            else
            {
                // With no images, MAX_VALUE makes the later "_ID > ?" query match nothing, so no
                // gallery row is copied or deleted.
                lastImageId = Integer.MAX_VALUE;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.i(NativeCamera.TAG, "EditPhoto -----> onCreate  send  intent");
        Intent intent = new Intent("com.android.camera.action.CROP");
        // SetOutputUri also sets the crop source from NativeCamera.sOperatorUri, so that field
        // must be filled before this fragment is created.
        SetOutputUri(intent,authority,tempFile);
        try {
            // With no default handler for the crop action, a chooser is shown instead; a launch
            // failure sends Unity an empty path and removes the fragment.
            if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                startActivityForResult(intent, CAMERA_EDIT_PHOTO_CODE);
            } else {
                startActivityForResult(Intent.createChooser(intent, ""), CAMERA_EDIT_PHOTO_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            NativeCamera.SendUnityCamera("");
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Fills in the crop intent. The source is NativeCamera.sOperatorUri. The output is the cache
     * file, as a NativeCameraContentProvider content URI on API 16 and above or a file URI below
     * that. The crop is 1:1, scaled to 300 by 300, written to EXTRA_OUTPUT and not returned
     * inline.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void SetOutputUri(Intent intent, String authority, File tempFile)
    {
        Log.i(NativeCamera.TAG, "SetOutputUri -----> start");
        Uri  tempUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tempUri = NativeCameraContentProvider.getUriForFile(getActivity(), authority, tempFile);
        } else {
            tempUri = Uri.fromFile(tempFile);
        }

        intent.setDataAndType(NativeCamera.sOperatorUri, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);

        intent.putExtra("noFaceDetection", true);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // The ClipData entry and the read and write grant flags pass URI access on to the
            // activity that handles the crop; setFlags replaces any flags already on the intent.
            intent.setClipData(ClipData.newRawUri("",tempUri));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        Log.i(NativeCamera.TAG, "SetOutputUri -----> end");
    }

    // Handles the result of the crop action and passes the cropped image path to Unity,
    // or an empty string if nothing was produced
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case CAMERA_EDIT_PHOTO_CODE:
                File camera_image = null;

                Log.i(NativeCamera.TAG, "EditPhoto -----> onActivityResult");

                if(resultCode == Activity.RESULT_OK) {
                    camera_image = new File(fileTargetPath);
                    if (lastImageId != 0) {
                        Cursor cursor = null;
                        try {
                            // Rows are filtered to IDs above the one recorded in onCreate and
                            // sorted newest first, so moveToNext reads only the most recent
                            // addition since the crop started.
                            cursor = getActivity().getContentResolver().query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Images.ImageColumns.DATA,
                                                 MediaStore.Images.ImageColumns.SIZE,
                                                 MediaStore.Images.ImageColumns._ID},
                                    MediaStore.Images.ImageColumns._ID + ">?",
                                    new String[]{lastImageId+""},
                                    MediaStore.Images.ImageColumns._ID + " DESC");
                            if (cursor != null && cursor.moveToNext()) {
                                int dataid = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                String path = cursor.getString(dataid);
                                if (path != null && path.length() > 0) {
                                    boolean prune = false;
                                    // A newer, larger gallery item is copied over the target; otherwise
                                    // it is pruned unless it is the target file itself.
                                    int sizeid = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
                                    long newImageSize = cursor.getLong(sizeid);
                                    // The target's length is still 0 if the crop handler wrote
                                    // nothing to it.
                                    long cameraImageSize = camera_image.length();
                                    // Example: a 40000-byte gallery item over a 0-byte target is
                                    // copied in, then its gallery entry may be deleted; a failed
                                    // copy keeps the entry.
                                    if (newImageSize > cameraImageSize) {
                                        prune = true;
                                        try {
                                            NativeUtils.CopyFile(new File(path), camera_image);
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e(NativeCamera.TAG, "Exception:",e);
                                            prune = false;
                                        }
                                    } else {
                                        try {
                                            // Canonical paths resolve symbolic links and relative
                                            // parts, so two different spellings of the target path
                                            // still compare equal here.
                                            prune = !(new File(path)).getCanonicalPath().equals(camera_image.getCanonicalPath());
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e(NativeCamera.TAG, "Exception:",e);
                                            prune = false;
                                        }
                                    }
                                    // When NativeCamera.KeepGalleryReferences is true, the row
                                    // stays even when prune is set; otherwise the row is deleted
                                    // from MediaStore by its _ID.
                                    if (prune && !NativeCamera.KeepGalleryReferences) {
                                        Log.d(NativeCamera.TAG, "Deleting gallery item: " + path);
                                        int cid = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                                        String id = (cursor.getInt(cid) + "");
                                        getActivity().getContentResolver().delete(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Images.ImageColumns._ID + "=?",
                                            new String[]{id});
                                    }
                                }
                            }
                        } finally {
                            if(cursor!=null) {
                                cursor.close();
                            }
                        }
                    }
                }

                Log.i(NativeCamera.TAG, "EditPhoto -----> onActivityResult  end");

                // A cancelled crop leaves camera_image null, and a target of 0 or 1 bytes counts
                // as empty; both send "". For example, a 40000-byte target sends its absolute
                // path.
                NativeCamera.SendUnityCamera( (camera_image !=null && camera_image.length() > 1) ? camera_image.getAbsolutePath() : "");

                // Removing the fragment here means each instance reports exactly one crop result.
                getFragmentManager().beginTransaction().remove(this).commit();
                break;
        }
    }
}
