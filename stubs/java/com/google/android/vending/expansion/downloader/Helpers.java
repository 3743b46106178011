// Stand-in for the Play APK Expansion downloader library's helpers
// (com.google.android.vending.expansion.downloader.Helpers): where the expansion files live, and
// the texts the download progress bar shows.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    /** Label of each state code, by code; 0 and unknown codes get state_unknown. */
    private static final int[] STATE_LABELS = {
            R.string.state_unknown,
            R.string.state_idle,
            R.string.state_fetching_url,
            R.string.state_connecting,
            R.string.state_downloading,
            R.string.state_completed,
            R.string.state_paused_network_unavailable,
            R.string.state_paused_by_request,
            R.string.state_paused_wifi_disabled_need_cellular_permission,
            R.string.state_paused_need_cellular_permission,
            R.string.state_paused_wifi_disabled,
            R.string.state_paused_need_wifi,
            R.string.state_paused_roaming,
            R.string.state_paused_network_setup_failure,
            R.string.state_paused_sdcard_unavailable,
            R.string.state_failed_unlicensed,
            R.string.state_failed_fetching_url,
            R.string.state_failed_sdcard_full,
            R.string.state_failed_canceled,
            R.string.state_failed,
    };

    /** "main.<versionCode>.<package>.obb", or "patch." the same way. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The file in the app's obb folder on shared storage. */
    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory() + File.separator + "Android"
                + File.separator + "obb" + File.separator + c.getPackageName()
                + File.separator + fileName;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        return state > 0 && state < STATE_LABELS.length ? STATE_LABELS[state] : STATE_LABELS[0];
    }

    /** Kilobytes per second, from bytes per second. */
    public static String getSpeedString(float bytesPerSecond) {
        // This stub takes bytes per second; the library's version takes bytes per millisecond and
        // multiplies by 1000.
        return String.format("%.2f", bytesPerSecond / 1024);
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String getTimeRemaining(long durationInMilliSeconds) {
        long seconds = durationInMilliSeconds / 1000;
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** Both sizes in the unit that suits the total, e.g. "0.50KB / 2.00KB". */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        double scale = 1;
        while (unit < units.length - 1 && overallTotal >= scale * 1024) {
            scale *= 1024;
            unit++;
        }
        return String.format("%.2f%s / %.2f%s", overallProgress / scale, units[unit],
                overallTotal / scale, units[unit]);
    }
}
