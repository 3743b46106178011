package com.obsatix.obb;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The expansion-file download service; its retry alarms go to UnityAlarmReceiver.
 */
public class UnityDownloaderService extends DownloaderService {
    // Placeholder: the store's licensing key is not part of this source.
    private static final String BASE64_PUBLIC_KEY = "PLACEHOLDER_LICENSE_PUBLIC_KEY";

    private static final byte[] SALT = new byte[] {
            17, -42, 5, 88, -9, 63, -120, 31, 2, -77, 44, 101, -18, 9, 56, -64, 23, -3, 70, 12
    };

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // Taken from the class literal, so renaming the receiver keeps this name in step.
        return UnityAlarmReceiver.class.getName();
    }
}
