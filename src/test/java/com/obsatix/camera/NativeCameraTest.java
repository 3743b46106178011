/*
 * Robolectric tests drive NativeCamera's photo flow through its fragments. Each test starts a
 * flow, reads the activity Robolectric recorded as started for result, feeds a made-up answer to
 * the fragment, and runs the main looper. It then checks the value sent to Unity and that the
 * fragment removed itself. Content Uris are opened through the provider under AUTHORITY, which
 * also lets the tests play the crop app writing its output. A last test covers
 * NativeUtils.CopyFile.
 */
package com.obsatix.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.common.NativeUtils;
import com.obsatix.notifylib.LaunchActivity;
import com.obsatix.testing.UnityLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeCameraTest {
    /**
     * This must equal the authority the provider is registered under, since the crop Uris are
     * compared against it.
     */
    private static final String AUTHORITY = "com.obsatix.notifylib.NativeCameraContentProvider";
    private static final int G = PackageManager.PERMISSION_GRANTED, D = PackageManager.PERMISSION_DENIED;

    private Activity activity;
    private ContentResolver resolver;
    /**
     * Request code of the last crop started, recorded by cropIntent for answerCrop.
     */
    private int cropRequestCode;

    @Before
    public void setUp() {
        // Storage readable, so the launch does not ask for it itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        resolver = activity.getContentResolver();
        // NativeCamera's static fields outlive a test, so each test resets them.
        NativeCamera.sOperatorUri = null;
        NativeCamera.KeepGalleryReferences = false;
    }

    @Test
    public void permissionStartAnswersUnityWithTheDialogOutcome() {
        // All granted gives 1. One denied with rationale shown gives 2. Denied with no rationale
        // gives 0. An empty result, as when the request is interrupted, gives 2.
        assertEquals("1", askPermission(new int[]{G, G, G}, false));
        assertEquals("2", askPermission(new int[]{G, D, G}, true));
        assertEquals("0", askPermission(new int[]{D, G, G}, false));
        assertEquals("2", askPermission(new int[0], false));
    }

    @Test
    public void albumPickIsCroppedIntoACacheFileAndItsPathSentToUnity() throws Exception {
        NativeCamera.OpenAlbum();
        idle();
        // No gallery app installed: the picker falls back to GET_CONTENT.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        find(NativeCameraAlbumFragment.class).onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The album fragment removes itself once it has handed the pick on.
        assertNull(find(NativeCameraAlbumFragment.class));

        Intent crop = cropIntent();
        // A media Uri reaches the crop as picked; the Google Photos case below is copied first.
        assertEquals(picked, crop.getData());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AUTHORITY, output.getAuthority());
        // The output Uri is also in ClipData, and the write grant applies to it, so the crop app
        // may write there.
        assertEquals(output, crop.getClipData().getItemAt(0).getUri());
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        // The crop activity writes its result through the granted Uri.
        try (OutputStream out = new FileOutputStream(open(output, "w"))) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        answerCrop(Activity.RESULT_OK);
        File written = new File(activity.getCacheDir(), NativeCameraEditPhotoFragment.IMAGE_NAME);
        // The answer is the absolute path of the cache file, not the content Uri.
        assertEquals(written.getAbsolutePath(), lastSent("OnNativeCameraPhoto"));
        assertNull(find(NativeCameraEditPhotoFragment.class));

        // A new crop empties the old file, so nothing written means "", and so does a cancel.
        NativeCamera.EditPhoto(activity);
        idle();
        // cropIntent is still called, to consume the started activity and record the new request
        // code.
        cropIntent();
        answerCrop(Activity.RESULT_OK);
        assertEquals("", lastSent("OnNativeCameraPhoto"));
        NativeCamera.EditPhoto(activity);
        idle();
        cropIntent();
        answerCrop(Activity.RESULT_CANCELED);
        assertEquals("", lastSent("OnNativeCameraPhoto"));
    }

    @Test
    public void googlePhotosPickIsCopiedToTheProviderForTheCrop() throws Exception {
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.gallery";
        info.activityInfo.name = "Gallery";
        // A handler for ACTION_PICK on the images Uri makes the picker use it instead of
        // GET_CONTENT.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(gallery, info);
        Uri picked = Uri.parse("content://com.google.android.apps.photos.content/0/abc");
        // These bytes are what PhotoHelper.checkUri reads when it opens the picked Uri.
        shadowOf(resolver).registerInputStream(picked, new ByteArrayInputStream(new byte[]{9, 8, 7}));

        NativeCamera.OpenAlbum();
        idle();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        find(NativeCameraAlbumFragment.class).onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        Uri source = cropIntent().getData();
        assertEquals(AUTHORITY, source.getAuthority());
        // sOperatorUri holds the copy, which is the same Uri the crop reads.
        assertEquals(source, NativeCamera.sOperatorUri);
        try (InputStream in = new FileInputStream(open(source, "r"))) {
            assertArrayEquals(new byte[]{9, 8, 7}, in.readAllBytes());
        }
        // Only files directly in the cache dir are served.
        Files.write(new File(activity.getCacheDir().getParentFile(), "x").toPath(), new byte[]{1});
        try {
            // %2F keeps ../x in one segment; it resolves into the cache dir's parent and is
            // refused.
            open(Uri.parse("content://" + AUTHORITY + "/..%2Fx"), "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void copyFileReplacesTheTargetsBytes() throws Exception {
        File from = new File(activity.getCacheDir(), "from");
        File to = new File(activity.getCacheDir(), "to");
        Files.write(from.toPath(), new byte[]{5, 6});
        // The target starts longer than the source, so the check also shows it is truncated rather
        // than partly overwritten.
        Files.write(to.toPath(), new byte[]{1, 1, 1, 1});
        NativeUtils.CopyFile(from, to);
        assertArrayEquals(new byte[]{5, 6}, Files.readAllBytes(to.toPath()));
    }

    private String askPermission(int[] results, boolean rationale) {
        NativeCamera.RequestPermission();
        idle();
        // The host's permission dialog, answered here.
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Three permissions are asked at once, matching the three results each case passes.
        assertEquals(3, names.length);
        for (String name : names) {
            // The same rationale flag is set for every name, so the cases differ only by their
            // results and this flag.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(name, rationale);
        }
        find(NativeCameraPermissionFragment.class).onRequestPermissionsResult(dialog.requestCode,
                results.length == 0 ? new String[0] : names, results);
        idle();
        assertNull(find(NativeCameraPermissionFragment.class));
        return lastSent("OnNativeCameraPermission");
    }

    // Streams over the descriptor: closing a ParcelFileDescriptor under Robolectric needs java.io
    // opened to it on JDK 17.
    private FileDescriptor open(Uri uri, String mode) throws FileNotFoundException {
        return resolver.openFileDescriptor(uri, mode).getFileDescriptor();
    }

    private Intent cropIntent() {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // No crop app installed: the crop intent comes wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent crop = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Kept for answerCrop, which must answer with the same request code.
        cropRequestCode = started.requestCode;
        return crop;
    }

    private void answerCrop(int resultCode) {
        // A null data Intent is enough, because the outcome depends on what was written to the
        // cache file.
        find(NativeCameraEditPhotoFragment.class).onActivityResult(cropRequestCode, resultCode, null);
        idle();
    }

    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // null lets the tests assert that a fragment has removed itself.
        return null;
    }

    private static String lastSent(String method) {
        List<String> sent = UnityLog.sent(method);
        // null when nothing has been sent to that method.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private static void idle() {
        // Runs queued main-thread work, such as pending fragment transactions and posted sends to
        // Unity.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
