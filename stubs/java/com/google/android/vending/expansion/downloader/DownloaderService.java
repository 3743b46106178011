// Stand-in for the Play APK Expansion downloader library's download service base
// (DownloaderService, which the app's own service extends): a started and bound service that
// checks the app's licence with the store before fetching the expansion files. No store answers
// here, so the check always refuses and the service reports the unlicensed state to its client.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * This stub never calls the three abstract getters; the library uses them for its licence check
 * and retry alarms.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClientMessenger;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                onClientUpdated(msg.replyTo);
            }
        }
    });

    /** The store's licensing public key of the app. */
    public abstract String getPublicKey();

    /** Salt for the stored licence response. */
    public abstract byte[] getSALT();

    /** The receiver the service's retry alarms go to. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licence check gets no licensed answer from the store, so nothing is fetched.
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        sendState();
    }

    private void setState(int state) {
        mState = state;
        sendState();
    }

    private void sendState() {
        if (mClientMessenger == null) {
            return;
        }
        try {
            mClientMessenger.send(Message.obtain(null,
                    DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
