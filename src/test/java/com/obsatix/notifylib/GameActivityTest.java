/*
 * Tests GameActivity's deep links, static helpers and Unity bridges. A VIEW intent with a URI is
 * sent to Unity as JSON under OnWakeUpAppFromOutside, both at launch and when a running activity
 * receives it as a new intent. The static methods are checked for time formats, a toast, and
 * messages passed through to Unity unchanged.
 */
package com.obsatix.notifylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.obsatix.testing.UnityLog;
import com.obsatix.util.ZZDEUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obsatix.utils.DeveiceUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private static final String LINK = "game://open/path?x=1";
    private static final String WAKE = "OnWakeUpAppFromOutside";

    @Test
    public void deepLinkIsSentAtLaunchAndWhenItReachesTheRunningActivity() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
        JSONObject sent = new JSONObject(UnityLog.sent(WAKE).get(0));
        assertEquals(LINK + "|game|open|/path|x=1", sent.getString("fullURL") + "|" + sent.getString("scheme")
                + "|" + sent.getString("host") + "|" + sent.getString("path") + "|" + sent.getString("query"));
        // Clearing the log leaves only the second activity's messages for the checks that follow.
        ShadowLog.clear();

        ActivityController<LaunchActivity> running = Robolectric.buildActivity(LaunchActivity.class).setup();
        // A launch without data sends no wake message.
        assertTrue(UnityLog.sent(WAKE).isEmpty());
        // singleTask: Android pauses the running activity, hands it the link, then resumes it
        running.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).resume();
        // One message arrives after the new intent, not one for the intent and another for the
        // resume.
        assertEquals(1, UnityLog.sent(WAKE).size());
        assertEquals(LINK, new JSONObject(UnityLog.sent(WAKE).get(0)).getString("fullURL"));
    }

    @Test
    public void staticsGiveTheTimeAndReachUnity() {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
            // The raw offset is in seconds: GMT+08:00 gives 8 × 3600 = 28800.
            assertEquals(28800, GameActivity.GetTimeZoneRawOffset());
        } finally {
            // Restoring the zone keeps later tests from running at +08:00.
            TimeZone.setDefault(saved);
        }
        // The system time comes as year-month-day, then hours:minutes:seconds, each part
        // zero-padded.
        assertTrue(GameActivity.GetSystemTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(DeveiceUtil.GetTimeAsHHmm().matches("\\d\\d:\\d\\d"));

        Robolectric.buildActivity(LaunchActivity.class).setup();
        // A started activity must exist for this call to show its toast.
        GameActivity.GetJiminTestFlag();
        assertEquals("does not register fcm", ShadowToast.getTextOfLatestToast());

        GameActivity.nativeCall("{\"bind\":1}");
        GameActivity.OnCallThirdChannelSDKBlock("{\"login\":1}");
        // Each static forwards its JSON argument unchanged to a Unity method of its own.
        assertEquals(Collections.singletonList("{\"bind\":1}"), UnityLog.sent("OnResponseBindPlatform"));
        assertEquals(Collections.singletonList("{\"login\":1}"), UnityLog.sent("OnCallThirdChannelSDKBlock"));
    }

    @Test
    public void placeholderKeyDecodesNothingAndVkOnlyLogs() {
        assertEquals("", ZZDEUtil.de("AAAAAAAAAAA="));

        VKLoginHelper.VKLogin();
        VKLoginHelper.VKLogout();
        // The VK calls are checked only by the single message each one logs under the VK tag, in
        // call order.
        assertEquals(Arrays.asList("VKLogin Click", "VKLogout Click"),
                ShadowLog.getLogsForTag("VK").stream().map(item -> item.msg).collect(Collectors.toList()));
    }
}
