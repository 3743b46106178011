// Stand-in for the Play APK Expansion downloader library's client marshaller
// (com.google.android.vending.expansion.downloader.DownloaderClientMarshaller): starts the
// download service when the main expansion file is missing, and makes the client stub through
// which the service's reports reach the app.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /** The files are missing and the licence has yet to be checked by the service. */
    public static final int LVL_CHECK_REQUIRED = 1;

    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    static final int MSG_ONDOWNLOADPROGRESS = 11;

    /** Extra of the service's start intent: what the download notification opens. */
    static final String EXTRA_PENDING_INTENT = "EPI";

    public static int startDownloadServiceIfRequired(Context context,
            PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
        return startIfRequired(context, notificationClient, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context,
            Intent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
        return startIfRequired(context, notificationClient, serviceClass);
    }

    private static int startIfRequired(Context context, Parcelable notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        int versionCode = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode;
        File mainFile = new File(Helpers.generateSaveFileName(context,
                Helpers.getExpansionAPKFileName(context, true, versionCode)));
        // Only the existence of the main file decides here, with no patch file, size check or
        // stored download status, and DOWNLOAD_REQUIRED is never returned; the Play APK Expansion
        // library's marshaller also checks its stored download status and the file sizes, and can
        // return DOWNLOAD_REQUIRED.
        if (mainFile.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent service = new Intent(context, serviceClass);
        service.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(service);
        return LVL_CHECK_REQUIRED;
    }

    /** The client's end: binds to the service and hands its reports to the client. */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_ONDOWNLOADSTATE_CHANGED:
                            client.onDownloadStateChanged(msg.arg1);
                            break;
                        case MSG_ONDOWNLOADPROGRESS:
                            client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                            break;
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, downloaderService), mConnection,
                        Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}
