/*
 * Runs the game activity that gets the app's expansion (OBB) files and shows their download
 * progress. On creation it stores itself in a static instance and tries to read the main OBB file,
 * asking for storage read permission if that read fails. OnStartDownload posts StartDownload to
 * the UI thread. StartDownload starts UnityDownloaderService only if a download is needed, then
 * builds the client stub and progress bar and connects. onServiceConnected registers the stub with
 * the service. The service then calls onDownloadStateChanged and onDownloadProgress, which update
 * the bar and pass the outcome to the optional OBBDownloadCallback. onStart and onStop reconnect
 * and disconnect the stub as the activity is shown and hidden.
 */
package com.obsatix.notifylib;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.obsatix.obb.OBBDownloadCallback;
import com.obsatix.obb.UnityDownloaderService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.obsatix.utils.DeveiceUtil;

public class LaunchActivity extends GameActivity implements IDownloaderClient {


    /**
     * Log tag used by most calls here; a few calls log under "LaunchActivity" instead.
     */
    private static final String LOG_TAG = "APKExpansion";

    /**
     * Last download state shown; it starts at 0, and setState changes the label only when a
     * different state arrives.
     */
    private int mState;
    /**
     * Proxy to the downloader service, set only once onServiceConnected has run.
     */
    private IDownloaderService mRemoteService;
    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;

    /**
     * Root of the inflated progress bar; null means no bar is shown, which both allows a new
     * inflation and skips progress updates.
     */
    private View mDownloadbar;

    private ProgressBar mPB;

    /**
     * Gets the finish and failure events; it may be null, and every use checks for that.
     */
    private OBBDownloadCallback mCallback;

    /**
     * Null until StartDownload decides a download is needed, so onStart, onStop and
     * StartClientStub do nothing before then.
     */
    private IStub mDownloaderClientStub;
    /**
     * 权限请求
     */
    private static final int PERMISSION_STORAGE_READ_REQUEST_CODE = 1;
    /**
     * Both request codes are matched in onRequestPermissionsResult to tell the answers apart.
     */
    private static final int PERMISSION_STORAGE_WRITE_REQUEST_CODE = 2;
    /**
     * The activity most recently created; it stays null until onCreate runs.
     */
    private static LaunchActivity instance = null;

    /**
     * Returns null if called before any onCreate.
     */
    public static LaunchActivity GetLaunchActivity() {
        return instance;
    }

    /**
     * Passing null turns off notifications, since every call on the callback checks for null
     * first.
     */
    public void SetCallback(OBBDownloadCallback callback) {
        Log.d(LOG_TAG, "SetCallback");
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before the permission check so GetLaunchActivity works at once.
        instance = this;
        checkObbPermission();
    }

    /**
     * Any IOException, such as a missing file or denied access, is treated as a permission
     * problem, so the request happens even when the file simply isn't there yet.
     */
    private void checkObbPermission() {
        boolean needRequestPermission = false;
        String mainF = DeveiceUtil.getObbMainFilePath();
        File f = new File(mainF);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(f));
            // Reading a single character is enough to prove the file can be opened and read; the
            // character is thrown away.
            reader.read();
            reader.close();
        } catch (IOException e) {
            needRequestPermission = true;
            e.printStackTrace();
            Log.e(LOG_TAG, "read obb IOException " , e);
        }
        if(needRequestPermission) {
            requestOBBPermission();
        }
    }

    private void requestOBBPermission() {
        // Runtime permissions exist only from API 23 (M); on older systems the manifest grant
        // applies, so nothing is requested.
        boolean  needRequestPermission =  DeveiceUtil.getSDKVersion() >= Build.VERSION_CODES.M;
        Log.w(LOG_TAG,"requestOBBPermission:"+needRequestPermission);
        if (needRequestPermission) {
            // Check if this app has the STORAGE permission
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.e(LOG_TAG, "Need Permission!requestStorageReadPermission");
                requestStorageReadPermission();

            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.d(LOG_TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_STORAGE_READ_REQUEST_CODE:
                // Each request asks for exactly one permission, so exactly one result is expected;
                // an empty array, as happens when the request is cancelled, counts as denied.
                if (grantResults.length ==1  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(LOG_TAG, "PERMISSION_GRANTED read sucess");
                } else {
                    Toast.makeText(this, "read_permission_denied", Toast.LENGTH_SHORT).show();
                }
                break;
            case PERMISSION_STORAGE_WRITE_REQUEST_CODE:
                if (grantResults.length ==1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(LOG_TAG, "PERMISSION_GRANTED write sucess");

                } else {
                    Toast.makeText(this, "read_permission_denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 请求sd卡权限
     */
    private void requestStorageReadPermission() {
        Log.d(LOG_TAG, "requestStorageReadPermission");
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_STORAGE_READ_REQUEST_CODE);

    }
    private void requestStorageWritePermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE_WRITE_REQUEST_CODE);

    }


    /**
     * Can be called from any thread; the work is posted to the UI thread because StartDownload
     * creates and changes views.
     */
    public void OnStartDownload() {

        Log.d("LaunchActivity", "OnStartDownload");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StartDownload();
            }
        });
    }

    public void StartDownload() {
        Log.d("LaunchActivity", "StartDownload.Begin");

        try {
            // Name of the main expansion file for the current version code; here it is used only
            // for logging.
            String xapkFileName = Helpers.getExpansionAPKFileName(this, true, DeveiceUtil.getVersionCode(this));
           String filePath =  Helpers.generateSaveFileName(this,xapkFileName);
           Log.d("LaunchActivity", "xapk.fileName="+xapkFileName+" filePath:"+filePath);
            Intent launchIntent = new Intent(this, LaunchActivity.class);
            // CLEAR_TOP brings an existing LaunchActivity to the front when the notification is
            // tapped, instead of stacking a second copy.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Build PendingIntent used to open this activity when user
            // taps the notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Request to start the download
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                    pendingIntent, UnityDownloaderService.class);
            // NO_DOWNLOAD_REQUIRED means the files are already present, so no bar or stub is
            // created; any other result means the service is working and the UI must attach to it.
            Log.d(LOG_TAG, "startResult:" + startResult);
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                Log.d(LOG_TAG, "startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED");
                // The DownloaderService has started downloading the files,
                // show progress
                initializeDownloadUI();
                // Must come after initializeDownloadUI, because that is where the stub it connects
                // is created.
                StartClientStub();
            }
            Log.d("LaunchActivity", "OnStartDownload.End");

        } catch (Throwable t) {
            // Catches the NameNotFoundException from the marshaller and any other failure; the
            // error is only logged, and no callback is told.
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!", t);
            t.printStackTrace();
        }

    }


    private void initializeDownloadUI() {
        Log.v(LOG_TAG, "initializeDownloadUI");
        // The stub is recreated on every call, the earlier one disconnected first, but the views
        // are inflated only once while mDownloadbar is null.
        if (null != mDownloaderClientStub)
            mDownloaderClientStub.disconnect(this);
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                UnityDownloaderService.class);
        Log.v(LOG_TAG, "initializeDownloadUI.mDownloaderClientStub="+mDownloaderClientStub);

        // The bar is added into mUnityPlayer so it appears over the game view; inflating only
        // while the field is null stops duplicate bars from stacking.
        if (mDownloadbar == null) {
            // Inflate a view and add it to the layout
            View.inflate(this, R.layout.download_xapk_bar, mUnityPlayer);

            // Set the local variables to point to the inflated views
            mDownloadbar = findViewById(R.id.downloaderBar);

            // Found through the activity window, so they resolve only after the inflate above has
            // added the layout.
            mPB = findViewById(R.id.progressBar);
            mProgressFraction = findViewById(R.id.progressAsFraction);
            mProgressPercent = findViewById(R.id.progressAsPercentage);
            mAverageSpeed = findViewById(R.id.progressAverageSpeed);
            mTimeRemaining = findViewById(R.id.progressTimeRemaining);
            mStatusText = findViewById(R.id.statusText);

        }
    }

    /**
     * Reconnecting when the activity comes back to the foreground lets the service resume sending
     * updates; any failure is ignored.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart");
        try {
            if (null != mDownloaderClientStub)
                mDownloaderClientStub.connect(this);
        } catch (Throwable t) {

        }
    }

    /**
     * Disconnects so the service stops messaging a hidden activity; the stub is kept for the next
     * onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            if (null != mDownloaderClientStub)
                mDownloaderClientStub.disconnect(this);
        } catch (Throwable t) {

        }
        Log.d(LOG_TAG, "onStop");
    }

    private void StartClientStub() {

        if (null != mDownloaderClientStub) {
            Log.d(LOG_TAG, "StartClientStub");
            mDownloaderClientStub.connect(this);
        }
    }

    /**
     * Needs mStatusText, which initializeDownloadUI sets before any state can arrive through the
     * stub. For example, receiving the same state twice updates the label only once.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            String label = getString(Helpers
                    .getDownloaderStringResourceIDFromState(newState));
            Log.d(LOG_TAG, "setState:"+label);
            mStatusText.setText(label);
        }
    }

    /**
     * Adds key in front of the string resource when key is not null; otherwise logs the resource
     * alone.
     */
    private void debugLog(String key, int stringId) {
        String message = getString(stringId);
        if (null == key) {
            Log.d(LOG_TAG, message);
        } else {
            Log.d(LOG_TAG, key + message);
        }
    }

    /**
     * The service's Messenger becomes a proxy, and onClientUpdated gives the service the stub's
     * Messenger so it knows where to send state and progress.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        Log.d(LOG_TAG, "onServiceConnected:" + m.toString());
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * The paused states (cellular permission, roaming, SD card) and the failed states are reported
     * as OnLoadFailed with the raw state code. COMPLETED gives OnLoadFinish and removes the bar.
     * Any other state only changes the label.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d(LOG_TAG, "onDownloadStateChanged state : " + newState);
        setState(newState);

        switch (newState) {
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                if(mCallback !=null) {
                    mCallback.OnLoadFailed(newState);

                }
                break;
            case STATE_PAUSED_ROAMING:
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                if (mCallback != null) {
                    mCallback.OnLoadFailed(newState);
                }
                break;
            case STATE_COMPLETED:
                if (mCallback != null) {
                    mCallback.OnLoadFinish();
                }
                // Runs after the callback, so the bar is still present while OnLoadFinish
                // executes.
                removeDownloadUI();
                break;
            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_FETCHING_URL:
            case STATE_FAILED_SDCARD_FULL:
            case STATE_FAILED_CANCELED:
            case STATE_FAILED:
                if (mCallback != null) {
                    mCallback.OnLoadFailed(newState);
                }
            default:
                break;
        }
    }

    /**
     * Setting the field to null makes later progress updates skip the views, and lets a later
     * initializeDownloadUI inflate a fresh bar.
     */
    private void removeDownloadUI() {
        if (null != mDownloadbar) {
            mUnityPlayer.removeView(mDownloadbar);
             mDownloadbar = null;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        String averageSpeedString = getString(
                R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed));
        String remainingTimeString = getString(
                R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining));
        String progressPercentString = Long.toString(progress.mOverallProgress*100/progress.mOverallTotal)+"%";
        String progressFractionString = Helpers.getDownloadProgressString(progress.mOverallProgress,
                progress.mOverallTotal);
        String finalProgress;
        // Clamps overshoot: 1,100 of 1,000 bytes shows "100%" and lowers the progress to 1,000 for
        // the bar below, while 250 of 1,000 gives 25000/1000, shown as "25%".
        if(progress.mOverallProgress>progress.mOverallTotal)
        {
            progress.mOverallProgress = progress.mOverallTotal;
            finalProgress = "100%";
        }else
        {
            finalProgress = Long.toString(progress.mOverallProgress*100/progress.mOverallTotal)+"%";
        }

        // The strings are built every time, but the views change only while a bar is present.
        if (null != mDownloadbar) {

            mAverageSpeed.setText(averageSpeedString);
            mTimeRemaining.setText(remainingTimeString);

            // Shifting right by 8 divides both byte counts by 256 so long sizes fit ProgressBar's
            // int range while keeping their ratio; for example, 1,000,000,000 bytes becomes
            // 3,906,250.
            mPB.setMax((int) (progress.mOverallTotal >> 8));
            mPB.setProgress((int) (progress.mOverallProgress >> 8));
            mProgressPercent.setText(finalProgress);
            mProgressFraction.setText(progressFractionString);
            mDownloadbar.invalidate();

            // Invalidating the parent as well redraws the overlay inside the game view.
            mUnityPlayer.invalidate();
        }

    }
}
