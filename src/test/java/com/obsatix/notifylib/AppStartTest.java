/*
 * Tests app start and lifecycle forwarding in LaunchActivity. One test clears DeveiceUtil's cached
 * device id and starts two activities under AppApplication. It expects both to send Unity the same
 * open uid and neither to request a permission. The other test adds a recording ISdkLoader to
 * SdkManager's list by reflection. It then drives the activity through a lifecycle, expecting
 * every callback forwarded in order while the foreground flag follows stop and resume.
 */
package com.obsatix.notifylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.obsatix.application.AppApplication;
import com.obsatix.sdk.ISdkLoader;
import com.obsatix.sdk.SdkManager;
import com.obsatix.testing.UnityLog;

import org.junit.Test;
import org.obsatix.utils.DeveiceUtil;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSendsTheSameOpenUidEveryTimeAndAsksNoPhoneState() throws Exception {
        Field cache = DeveiceUtil.class.getDeclaredField("deviceIdCache");
        cache.setAccessible(true);
        // With the static cache emptied, the first start computes the id, so equal ids show the
        // second start reused it rather than a value left by another test.
        cache.set(null, null);
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        // Storage read is granted in advance; the test expects no permission request at all, phone
        // state included.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LaunchActivity second = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        List<String> ids = UnityLog.sent("OnGetOpenUidFromAndroid");
        assertEquals(2, ids.size());
        // The id must have a non-empty part before the fixed suffix, so a bare suffix fails.
        assertTrue(ids.get(0).endsWith("_hg_ams_gp") && ids.get(0).length() > "_hg_ams_gp".length());
        assertEquals(ids.get(0), ids.get(1));
        // The publish channel is checked on its own; it is a different string from the id's
        // suffix.
        assertEquals("hg_lst_gp", first.getPublisher().getPublishChannel());
        assertNull(shadowOf(first).getLastRequestedPermission());
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void lifecycleReachesRegisteredLoadersAndForegroundFollowsIt() throws Exception {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        // Setup has already resumed the activity, so foreground is true before any lifecycle step.
        assertTrue(activity.isAppInForeground());

        RecordingLoader loader = new RecordingLoader();
        Field list = SdkManager.class.getDeclaredField("mList");
        list.setAccessible(true);
        ((List<ISdkLoader>) list.get(activity.getSdkManager())).add(loader);

        controller.pause().stop();
        // Foreground turns false once the activity is paused and stopped.
        assertFalse(activity.isAppInForeground());
        controller.restart().resume();
        assertTrue(activity.isAppInForeground());
        controller.newIntent(new Intent());
        // A permissions result for the phone-state request code is forwarded even with empty
        // arrays.
        activity.onRequestPermissionsResult(GameActivity.REQUEST_READ_PHONE_STATE, new String[0], new int[0]);
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();

        // restart comes before start and resume, the order Android uses when a stopped activity
        // comes back.
        assertEquals("[pause, stop, restart, start, resume, newIntent, permissions, result, pause, stop, destroy]",
                loader.calls.toString());
    }

    /**
     * Records the name of each ISdkLoader callback in call order; the list's toString gives the
     * bracketed, comma-separated form compared above.
     */
    private static class RecordingLoader implements ISdkLoader {
        final List<String> calls = new ArrayList<>();

        public void initSdk(Activity gameActivity) { calls.add("init"); }
        public boolean onActivityResult(int requestCode, int resultCode, Intent nativeIntent) { calls.add("result"); return false; }
        public void onDestroy() { calls.add("destroy"); }
        public void onNewIntent(Intent nativeIntent) { calls.add("newIntent"); }
        public void onPause() { calls.add("pause"); }
        public void onReStart() { calls.add("restart"); }
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { calls.add("permissions"); }
        public void onResume() { calls.add("resume"); }
        public void onStart() { calls.add("start"); }
        public void onStop() { calls.add("stop"); }
    }
}
