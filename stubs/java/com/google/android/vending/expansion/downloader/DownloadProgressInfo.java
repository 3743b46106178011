// Stand-in for the Play APK Expansion downloader library's progress record
// (com.google.android.vending.expansion.downloader.DownloadProgressInfo): the overall size and
// progress of the expansion download as its clients read them.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /** Bytes to download in all. */
    public long mOverallTotal;
    /** Bytes downloaded so far. */
    public long mOverallProgress;
    /** Estimated milliseconds left. */
    public long mTimeRemaining;
    /** Bytes per second. */
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining,
            float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
