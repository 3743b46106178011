/*
 * Tests the expansion-file download that Unity starts through LaunchActivity.OnStartDownload. When
 * the main OBB is already present nothing happens. Otherwise the activity asks for storage read,
 * adds a downloader bar inside the UnityPlayer view and starts UnityDownloaderService. The service
 * is created and registered for binding in advance, so the activity's client connects to it.
 * Progress and state changes update the bar's text views and reach an OBBDownloadCallback that
 * records into results. A separate test calls UnityAlarmReceiver directly.
 */
package com.obsatix.obb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.obsatix.notifylib.LaunchActivity;
import com.obsatix.notifylib.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obsatix.utils.DeveiceUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest {
    private Application app;
    /**
     * Holds each callback as "finish" or "failed <code>" in arrival order; JUnit builds a new
     * instance per test, so it starts empty.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Set in startDownload so a test can feed the service the intent the activity started.
     */
    private ServiceController<UnityDownloaderService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a device always holds the sticky battery state the activity reads at start
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // shared storage is a new folder in every test; DeveiceUtil would keep the last one
        Field path = DeveiceUtil.class.getDeclaredField("sObbFilePath");
        path.setAccessible(true);
        path.set(null, null);
    }

    private File mainObb() {
        // This is the file name the downloader library derives for the main expansion file of the
        // app's current version code.
        return new File(Helpers.generateSaveFileName(app,
                Helpers.getExpansionAPKFileName(app, true, DeveiceUtil.getVersionCode(app))));
    }

    private void writeMainObb() throws Exception {
        File obb = mainObb();
        obb.getParentFile().mkdirs();
        // Three bytes are enough for the activity to treat the main file as in place.
        Files.write(obb.toPath(), new byte[] {1, 2, 3});
    }

    /** Starts the app, then the download as Unity does; the service is there to bind to. */
    private LaunchActivity startDownload() {
        service = Robolectric.buildService(UnityDownloaderService.class).create();
        // Binding to the service's component now returns this binder, so the activity's downloader
        // client talks to the created service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UnityDownloaderService.class),
                service.get().onBind(new Intent(app, UnityDownloaderService.class)));
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // The callback is set before the download starts, so every later failure or finish reaches
        // results.
        LaunchActivity activity = LaunchActivity.GetLaunchActivity();
        activity.SetCallback(new OBBDownloadCallback() {
            @Override
            public void OnLoadFinish() {
                results.add("finish");
            }

            @Override
            public void OnLoadFailed(int errorCode) {
                results.add("failed " + errorCode);
            }
        });
        activity.OnStartDownload();
        // Runs posted work, including the service connection and the client's first state update.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String text(LaunchActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainObbInPlace_noBarNoServiceNoPermissionAsked() throws Exception {
        writeMainObb();
        LaunchActivity activity = startDownload();

        // With the file present there is no bar, no started service, no permission request and no
        // callback.
        assertNull(activity.findViewById(R.id.downloaderBar));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(results.isEmpty());
    }

    @Test
    public void mainObbMissing_serviceRefusesLicence_barShowsUnlicensed() {
        LaunchActivity activity = startDownload();

        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The bar is attached as a child of the UnityPlayer view.
        assertTrue(activity.findViewById(R.id.downloaderBar).getParent() instanceof UnityPlayer);
        // the bound service has answered the client with its state before any start
        assertEquals(app.getString(
                com.google.android.vending.expansion.downloader.R.string.state_idle),
                text(activity, R.id.statusText));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());
        // Runs the service's start command with flags 0 and start id 1, as the system would for
        // the started intent.
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(
                com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                text(activity, R.id.statusText));
        // The unlicensed state reaches the callback as failure code 15.
        assertEquals(Collections.singletonList("failed 15"), results);
    }

    @Test
    public void progressShowsInBar_fullStorageFails_completionFinishesAndRemovesBar() {
        LaunchActivity activity = startDownload();

        // Total is 2048 bytes, progress 512, 90,000 ms remaining and speed 2048. That shows 512 /
        // 2048 = 25%, 512 / 1024 = 0.50KB and 90 s as 1:30.
        activity.onDownloadProgress(new DownloadProgressInfo(2048, 512, 90_000, 2048));
        assertEquals("25%", text(activity, R.id.progressAsPercentage));
        assertEquals("0.50KB / 2.00KB", text(activity, R.id.progressAsFraction));
        assertEquals(app.getString(R.string.time_remaining, "1:30"),
                text(activity, R.id.progressTimeRemaining));

        // Progress beyond the total shows 100%, not 200%.
        activity.onDownloadProgress(new DownloadProgressInfo(2048, 4096, 0, 0));
        assertEquals("100%", text(activity, R.id.progressAsPercentage));

        // full storage is a failure the callback hears of
        activity.onDownloadStateChanged(17);
        // State 5 calls OnLoadFinish and removes the bar, after 17 was already reported as a
        // failure.
        activity.onDownloadStateChanged(5);
        assertEquals(Arrays.asList("failed 17", "finish"), results);
        assertNull(activity.findViewById(R.id.downloaderBar));
    }

    @Test
    public void alarmReceiver_startsServiceOnlyWhenMainObbMissing() throws Exception {
        // as the system delivers the service's alarm to the manifest's receiver
        new UnityAlarmReceiver().onReceive(app, new Intent(app, UnityAlarmReceiver.class));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());

        writeMainObb();
        new UnityAlarmReceiver().onReceive(app, new Intent(app, UnityAlarmReceiver.class));
        // Once the file exists, the receiver starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
