/*
 * Robolectric tests of DeveiceUtil's static helpers, each called after LaunchActivity is started.
 * The tests cover the open uid, the OBB path, language and network names, memory text, Cocos2d-x
 * prefs, tablet detection, market links and battery state. Static caches (deviceIdCache,
 * sObbFilePath, BatteryMonitor's sMonitor) are nulled through ReflectionHelpers where a test needs
 * them rebuilt from its own setup.
 */
package org.obsatix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obsatix.notifylib.LaunchActivity;

import org.OpenUDID.OpenUDID_manager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeveiceUtilTest {
    /**
     * The test app's package, which appears in the OBB file name and in both market links.
     */
    private static final String PACKAGE = "com.obsatix.notifylib";

    private static LaunchActivity start() {
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    @Test
    public void openUidIsMadeOnceAndShortStoredIdsCountAsUnset() {
        LaunchActivity activity = start();
        // Clears the stored id and resets the cache and flag, so the first call below has to make
        // a new uid.
        activity.getSharedPreferences("g_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        ReflectionHelpers.setStaticField(DeveiceUtil.class, "deviceIdCache", null);
        DeveiceUtil.isNewInstallDevice = false;

        // The first uid is the OpenUDID with "_hg_ams_gp" appended, and making it sets
        // isNewInstallDevice; the second call returns the same value without setting the flag
        // again.
        String uid = DeveiceUtil.getOpenUid();
        assertEquals(OpenUDID_manager.getOpenUDID() + "_hg_ams_gp", uid);
        assertTrue(DeveiceUtil.isNewInstallDevice);
        DeveiceUtil.isNewInstallDevice = false;
        assertEquals(uid, DeveiceUtil.getOpenUid());
        assertFalse(DeveiceUtil.isNewInstallDevice);

        DeveiceUtil.saveUid("abc");
        ReflectionHelpers.setStaticField(DeveiceUtil.class, "deviceIdCache", null);
        // A three-character stored id reads back as empty, while the four-character one below is
        // kept, so four is the shortest length that counts as set.
        assertEquals("", DeveiceUtil.getStoredDeviceId());
        DeveiceUtil.saveUid("abcd");
        assertEquals("abcd", DeveiceUtil.getStoredDeviceId());
    }

    @Test
    public void obbMainFileCountsOnlyWhenOverOneMegabyte() throws Exception {
        // Forces the path to be worked out again for this test's app.
        ReflectionHelpers.setStaticField(DeveiceUtil.class, "sObbFilePath", null);
        start();
        File obb = new File(DeveiceUtil.getObbMainFilePath());
        // The file follows the Android expansion-file naming, main.<version>.<package>.obb.
        assertEquals("main.1." + PACKAGE + ".obb", obb.getName());
        assertFalse(DeveiceUtil.IsObbMainFileExists());
        // mkdirs returning true shows the folder did not exist before, so the false result above
        // came from a missing file.
        assertTrue(obb.getParentFile().mkdirs());
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            // Exactly 1 MiB (1048576 bytes) does not count; one byte more does.
            file.setLength(1024 * 1024);
            assertFalse(DeveiceUtil.IsObbMainFileExists());
            file.setLength(1024 * 1024 + 1);
            assertTrue(DeveiceUtil.IsObbMainFileExists());
        }
    }

    @Test
    public void languageAndNetworkNames() {
        // The default locale is JVM-wide, so it is restored in finally for the tests that follow.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals("zh-Hans", DeveiceUtil.getLanguage());
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            assertEquals("zh-Hant", DeveiceUtil.getLanguage());
            Locale.setDefault(new Locale("zh", "HK"));
            // Chinese other than zh_CN and zh_TW, here zh_HK, falls back to the bare language
            // code.
            assertEquals("zh", DeveiceUtil.getLanguage());
        } finally {
            Locale.setDefault(saved);
        }
        // NETWORK_TYPE_NR (20) has no name of its own, so the number is appended to "Unknow-".
        assertEquals("Unknow-20", DeveiceUtil.getMobileNetworkType(TelephonyManager.NETWORK_TYPE_NR));

        LaunchActivity activity = start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Wifi", DeveiceUtil.GetMobileNetWorkName());
        // With no active network, the name comes from telephony: the network type's name, a comma,
        // then the operator name.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        assertEquals("4GLTE,Carrier", DeveiceUtil.GetMobileNetWorkName());
    }

    @Test
    public void memoryAssetsAndCocos2dxPrefs() {
        LaunchActivity activity = start();
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 812 MiB, reported below as 812 in the SysFree part; the heap part is Runtime.maxMemory
        // in MiB over the large memory class.
        memory.availMem = 812L * 1024 * 1024;
        memory.lowMemory = true;
        shadowOf(manager).setMemoryInfo(memory);
        assertEquals("SysFree(mb):812,IsLowMemory:true Heap:" + Runtime.getRuntime().maxMemory() / (1024 * 1024)
                + "/" + manager.getLargeMemoryClass(), DeveiceUtil.GetMemoryInfo());

        // The resource apk carries no assets, so only the missing-file path can be run.
        assertNull(DeveiceUtil.readAssetsFile("missing.txt"));

        activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("sound", true)
                .putString("music", "true").putString("vibrate", "yes").putInt("level", 7).commit();
        // A boolean true and the string "true" both count as true; "yes" and a missing key count
        // as false.
        assertTrue(DeveiceUtil.GetBoolForKeyFrom2DX("sound") && DeveiceUtil.GetBoolForKeyFrom2DX("music"));
        assertFalse(DeveiceUtil.GetBoolForKeyFrom2DX("vibrate") || DeveiceUtil.GetBoolForKeyFrom2DX("missing"));
        assertEquals(7, DeveiceUtil.GetIntForKeyFrom2DX("level"));
        assertTrue(DeveiceUtil.HasPreferenceKey2DX("level") && !DeveiceUtil.HasPreferenceKey2DX("missing"));
    }

    @Test
    public void tabletMeansATabletSizedDisplay() {
        start();
        // The default test display is not tablet-sized; the qualifiers below change it.
        assertFalse(DeveiceUtil.IsTablet());
        // 1536 x 2048 px at 320 dpi: an 8-inch diagonal
        RuntimeEnvironment.setQualifiers("w768dp-h1024dp-xhdpi");
        assertTrue(DeveiceUtil.IsTablet());
    }

    @Test
    public void marketLinkOpensTheStoreOrElseTheWebPage() {
        LaunchActivity activity = start();
        DeveiceUtil.openAppsInMarket(activity, 7);
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("market://details?id=" + PACKAGE, store.intent.getDataString());
        // The store link is opened with startActivityForResult, and the given request code comes
        // back unchanged.
        assertEquals(7, store.requestCode);

        // No store app: only a browser takes the web page.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        DeveiceUtil.openAppsInMarket(activity, -1);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void batteryStateComesFromTheStickyIntentThenFromUpdates() {
        // Drops the monitor so it is made again from the sticky intent sent below.
        ReflectionHelpers.setStaticField(BatteryMonitor.class, "sMonitor", null);
        Application app = RuntimeEnvironment.getApplication();
        // A new sticky broadcast with the same action replaces the one HostApplication sent (80 of
        // 100, discharging). The ratio is 30 / 120 = 0.25.
        app.sendStickyBroadcast(battery(30, 120, BatteryManager.BATTERY_STATUS_CHARGING));
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(0.25f, DeveiceUtil.GetBatteryLevelRatio(), 1e-6f);
        assertTrue(DeveiceUtil.IsBatteryCharging());

        // plugging in carries no battery extras, so the state stays the sticky one
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Idling the main looper delivers the broadcast to the registered receivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.25f, DeveiceUtil.GetBatteryLevelRatio(), 1e-6f);
        assertTrue(DeveiceUtil.IsBatteryCharging());

        app.sendBroadcast(battery(100, 100, BatteryManager.BATTERY_STATUS_FULL));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, DeveiceUtil.GetBatteryLevelRatio(), 1e-6f);
        // Status FULL at 100 / 100 gives a ratio of 1, and FULL does not count as charging.
        assertFalse(DeveiceUtil.IsBatteryCharging());
    }

    private static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status);
    }
}
