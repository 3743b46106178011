/*
 * Hosts the Unity player and connects it to native services. onCreate registers a lifecycle
 * monitor, records whether the launch intent came from a notification, attaches the battery
 * monitor, obtains a device id, installs a keyboard listener, asks for the phone-state permission
 * on some publish channels, then initialises the payment and SDK managers and forwards any deep
 * link. Later lifecycle events and activity results are passed on to the lazily created SdkManager
 * and PaymentManager. Results go back to Unity as UnitySendMessage calls on the GameRoot object,
 * and the static instance lets static helpers reach the current activity.
 */
package com.obsatix.notifylib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.obsatix.base.Payment;
import com.obsatix.iap.PaymentManager;
import com.obsatix.keyboard.KeyboardHelper;
import com.obsatix.publish.IPublishChannel;
import com.obsatix.publish.PublishImpl;
import com.obsatix.sdk.GoogleSDKLoader;
import com.obsatix.sdk.SdkManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.OpenUDID.OpenUDID_manager;
import org.obsatix.notifies.PushHelper;
import org.obsatix.utils.BatteryMonitor;
import org.obsatix.utils.DeveiceUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends UnityPlayerActivity   {
    /**
     * Registered with the application in onCreate and unregistered in onDestroy; isAppInForeground
     * also asks it.
     */
    private HGActivityLifecycle mActivityMonitor;

    static { AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_READ_PHONE_STATE = 10000;
    // 支付介接物件
    public Payment m_payment;

    private static final String TAG = "HG-GameActivity";

    /**
     * The application is in the foreground.
     */
    private boolean mIsActivityInForeground = false;
    // 主Activity的instance
    private static GameActivity instance;

    /**
     * Created on first use by getPublisher and reused afterwards.
     */
    protected IPublishChannel m_gamePublisher = null;

    // 是否是因为通知而启动
    private static boolean strartupFromNotification = false;
    /**
     * -1 means the launch intent carried no notification code; onCreate and onResume reset it and
     * re-read the intent.
     */
    private static int startupFromNotificationId = -1;

    /**
     * GetJiminTestFlag chooses its toast text from this flag.
     */
    public static boolean sJiminTestFlag = false;

    /**
     * Created on first use by getPaymentManager; onDestroy reads the field directly, so it never
     * creates a manager just to destroy it.
     */
    private PaymentManager mPaymentManater = null;
    private SdkManager mSdkManager = null;

    /**
     * Names of the Unity object and methods that UnitySendMessage targets.
     */
    private static String UnityMethod_OnGetOpenUid = "OnGetOpenUidFromAndroid";
    private static String unityDisplayObjectName = "GameRoot";

    private static String OnResponseBindPlatform = "OnResponseBindPlatform";

    private static String OnCallThirdChannelSDKBlock = "OnCallThirdChannelSDKBlock";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The monitor's own foreground state backs isAppInForeground alongside
        // mIsActivityInForeground.
        mActivityMonitor = new HGActivityLifecycle();
        this.getApplication().registerActivityLifecycleCallbacks(mActivityMonitor);

        // Set early so static callers of getInstance, such as Clipboard, reach this activity; it
        // holds the most recently created GameActivity.
        instance = this;

        Log.d(TAG, "GameActivity.onCreate...");

        PushHelper.getInstance().setAppContext(this);
        strartupFromNotification = false;
        startupFromNotificationId = -1;
        // Only the presence of the HG_Notice extra matters, not its value.
        if (getIntent() != null && getIntent().hasExtra("HG_Notice")) {
            strartupFromNotification = true;
        }

        if (getIntent() != null && getIntent().hasExtra("com.hts.ams.notificationCodeKey")) {
            // The code arrives as a string extra and is parsed to an int, so "7" gives 7.
            startupFromNotificationId = Integer.parseInt(getIntent().getStringExtra("com.hts.ams.notificationCodeKey"));
            Log.d(TAG, "local notifiy id is " + startupFromNotificationId);
        }
        // 监听手机电池状况
        BatteryMonitor.Attach(this);
        // 获得手机的识别码,（Open UDID）
        initOpenUDID();



        Log.d(TAG, "GameActivity.initAddListener...");

        initAddListener();

        // Asks for READ_PHONE_STATE only on the PUBLISH_Android_CN and PUBLISH_TENCENT channels.
        ChannelRequestPhoneStatePermission();

        Log.d(TAG, getPublisher().getPublishChannel());

        // The payment manager is initialised before getPaymentImpl copies its Payment into
        // m_payment; SDKs start after that, and any launch URI is forwarded last.
        getPaymentManager().initPayemnt(this);

        getPaymentImpl();

        getSdkManager().initSDKs();

        handleUrl();
    }

    private void ChannelRequestPhoneStatePermission()
    {
        if( IPublishChannel.PUBLISH_Android_CN.equals(getPublisher().getPublishChannel())
                || IPublishChannel.PUBLISH_TENCENT.equals(getPublisher().getPublishChannel()))
        {
            RequestPhoneStatePermission();
        }
    }
    public  void RequestPhoneStatePermission()
    {
        // Runtime permission checks exist from API 23 (M); on older versions the request is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String[] PERMISSION_PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};

            int checkPermission = getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

            if (checkPermission != PackageManager.PERMISSION_GRANTED)
            {
                // The user's answer comes back through onRequestPermissionsResult with
                // REQUEST_READ_PHONE_STATE.
                ActivityCompat.requestPermissions( this, PERMISSION_PHONE_STATE,  REQUEST_READ_PHONE_STATE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // The SDK manager sees every permission result, phone-state ones included, before the
            // local switch.
            getSdkManager().onRequestPermissionsResult(requestCode, permissions, grantResults);

            switch(requestCode){
                case REQUEST_READ_PHONE_STATE:
                {
                    if (grantResults.length > 0 )
                    {
                        int perm = grantResults[0];
                    }
                    break;
                }
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    //是否在前台
    public boolean isAppInForeground() {
        // True if either this activity's flag (set in onResume, cleared in onPause) or the
        // lifecycle monitor reports the foreground.
        return mIsActivityInForeground || mActivityMonitor.isAppInForeground();
    }
    @Override
    protected void onStart() {
        // This and the other lifecycle overrides after onCreate wrap their work in a Throwable
        // catch, so a failing SDK or payment call is printed instead of propagating out of the
        // lifecycle method.
        try
        {
            super.onStart();

            getSdkManager().onStart();

            getPaymentManager().onStart();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        try
        {
            super.onResume();

            // Recomputed on every resume from the current intent, which onNewIntent replaces, so a
            // notification tap on an already running activity is reported too.
            strartupFromNotification = false;
            startupFromNotificationId = -1;
            Log.d(TAG, "GameActivity.onResume...");

            if (getIntent() != null && getIntent().hasExtra("HG_Notice")) {
                strartupFromNotification = true;
            }
            if (getIntent() != null && getIntent().hasExtra("com.hts.ams.notificationCodeKey")) {
                startupFromNotificationId = Integer.parseInt(getIntent().getStringExtra("com.hts.ams.notificationCodeKey"));
                Log.d(TAG, "local notifiy id is " + startupFromNotificationId);
            }
            mIsActivityInForeground = true;


            getSdkManager().onResume();

            getPaymentManager().onResume();

            // handleUrl also runs in onCreate, so a launch URI is sent on creation and again on
            // each resume while the intent still carries it.
            handleUrl();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }
    private void handleUrl() {
        try {
            // Intents without data, as in a normal launch, return here with nothing sent.
            Uri uri = getIntent().getData();
            if (uri == null) {
                return;
            } else {
                String fullURL = uri.toString();//获取url
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String path = uri.getPath();
                String query = uri.getQuery();//获取url中带的参数

                Log.e("AMSActivity", "fullURL = " + fullURL + ",scheme = " + scheme + ", host = " + host + ", path = " + path + ", query = " + query);
                try {
                    JSONObject deepLink = new JSONObject();
                    deepLink.put("fullURL", fullURL);
                    deepLink.put("scheme", scheme);
                    deepLink.put("host", host);
                    deepLink.put("path", path);
                    deepLink.put("query", query);
                    // Unity receives the JSON on GameRoot.OnWakeUpAppFromOutside.
                    UnityPlayer.UnitySendMessage(unityDisplayObjectName, "OnWakeUpAppFromOutside", deepLink.toString());
                }
                catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        try
        {
            super.onRestart();

            getSdkManager().onReStart();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try
        {
            super.onPause();

            // Cleared here and set in onResume, keeping isAppInForeground in step with the visible
            // state.
            mIsActivityInForeground = false;


            getSdkManager().onPause();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try
        {
            super.onStop();


            getSdkManager().onStop();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try
        {
            super.onDestroy();

            // Matches the registration made in onCreate.
            getApplication().unregisterActivityLifecycleCallbacks(mActivityMonitor);

            getSdkManager().onDestroy();

            if (mPaymentManater != null) {
                mPaymentManater.onDestory(this);
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        try
        {
            super.onNewIntent(intent);

            // Replaces the activity's intent, so onResume reports the latest launch source.
            setIntent(intent);
            getSdkManager().onNewIntent(intent);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }
	


    //----------------------------------------------------------------------
    // 初始化 (取得装置的OpenUDID)
    private void initOpenUDID() {
        Log.d("AndroidDeviceUtil", "initOpenUDID()");

        //是不是获取过openuid了
        String openud = DeveiceUtil.getStoredDeviceId();
        // A stored non-empty id is sent straight away; otherwise the OpenUDID sync runs and the id
        // is sent from its callback once generated.
        if (openud != null && openud.isEmpty() == false) {
            onDeviceIdInitialized(openud);
        } else {
            OpenUDID_manager.sync(getApplicationContext(), new OpenUDID_manager.OpenUDIDMgrListener() {
                public void onInitialized() {
                    String openUdid = DeveiceUtil.generalOpenUid();
                    onDeviceIdInitialized(openUdid);
                }
            });
        }
    }

    private void onDeviceIdInitialized(String openUdid) {
        Log.d("AndroidDeviceUtil", "onDeviceIdInitialized()");

        // 呼叫unity方法
        UnityPlayer.UnitySendMessage(unityDisplayObjectName, UnityMethod_OnGetOpenUid, openUdid);
    }



    /**
     * 检查设备是否支援GooglePlay
     */
    public static boolean isGooglePlayServicesAvailable(Context activity) {
        return GoogleSDKLoader.isGooglePlayServicesAvailable(activity);
    }

    // 取得主Activity的
    public static GameActivity getInstance () {
        // Null until the first onCreate.
        return instance;
    }

    // 是否是因为通知而启动
    public static boolean IsStartupFromNotification () {
        Log.d("HGLocalPush", "call IsStartupFromNotification ->" + strartupFromNotification);
        return strartupFromNotification;
    }

    // 启动时的通知id
    public static int StartupFromNotificationId () {
        Log.d("HGLocalPush", "call StartupFromNotificationId ->" + startupFromNotificationId);
        return startupFromNotificationId;
    }

    // 推送通知
    public static void PushNotification (final int id, final int time, final String title, final String message) {
        Log.d("HGLocalPush", "call PushNotification");
        // Schedules through PushHelper; RepeatNotification uses the overload with an extra
        // repeatTime.
        PushHelper.getInstance().pushNotification(id, time, title, message);
    }

    // 推送周期性通知
    public static void RepeatNotification(final int id, final int time, final String title, final String message, final int repeatTime) {
        Log.d("HGLocalPush", "call RepeatNotification");
        PushHelper.getInstance().pushNotification(id, time, title, message, repeatTime);
    }

    // 取消通知
    public static void CancelNotification (final int id) {
        PushHelper.getInstance().cancelNotification(id);
    }

    // 取消所有通知
    public static void CancelAllNotification () {
        PushHelper.getInstance().cancelAll();
    }

    // 取得系统时间
    public static String GetSystemTime () {
        // Formats the current moment in the device's default time zone as year-month-day
        // hour(24h):minute:second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    // 取得时区
    public static int GetTimeZoneRawOffset() {
        Calendar cal = Calendar.getInstance();
        TimeZone zone = cal.getTimeZone();
        int miliSecs = zone.getRawOffset();
        // The raw offset ignores daylight saving and is returned in seconds, e.g. UTC+8 gives
        // 28,800,000 ms and so 28800.
        int rawOffset = miliSecs / 1000;
        return rawOffset;
    }
    public static void GetJiminTestFlag () {
        if (sJiminTestFlag) {
            // The toast uses PushHelper's application context, set in onCreate.
            Toast.makeText(PushHelper.getInstance().getAppContext(), "register fcm success", Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(PushHelper.getInstance().getAppContext(), "does not register fcm", Toast.LENGTH_LONG).show();
        }
    }

    //原生调用 unity
    public static void nativeCall(String msg){
        Log.d(TAG, "nativeCallPayFailed json = " + msg);
        // Sends msg unchanged to GameRoot.OnResponseBindPlatform.
        UnityPlayer.UnitySendMessage(unityDisplayObjectName, OnResponseBindPlatform, msg);
    }

    //原生调用 unity
    public static void OnCallThirdChannelSDKBlock(String msg){
        Log.d(TAG, "ChannelLoginCallBackToUnity json = " + msg);
        // The static field of the same name supplies the Unity method name
        // OnCallThirdChannelSDKBlock.
        UnityPlayer.UnitySendMessage(unityDisplayObjectName, OnCallThirdChannelSDKBlock, msg);
    }

    // 监听所有页面回传值
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both managers are always offered the result, since both calls run before the check; if
        // either returns true the superclass is skipped, and only when both return false does it
        // run.
        final boolean ret = getSdkManager().onActivityResult(requestCode, resultCode, data);
        final  boolean ret2 = getPaymentManager().onActivityResult(requestCode, resultCode, data);
        if(ret || ret2) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	
	//===================================================
	//初始化监听
    private void initAddListener() {
		AddKeyBoardListener();				
    }

	//增加键盘弹出监听
	private void AddKeyBoardListener()
	{
		// mUnityPlayer comes from UnityPlayerActivity; the keyboard height in pixels is sent to
		// Unity as a decimal string, e.g. "800", and closing sends an empty string.
		KeyboardHelper.listenerKeyboardForView(mUnityPlayer.getView(), new KeyboardHelper.OnKeyboardShowListener() {
            @Override
            public void onShowKeyboard(int heightDifference) {

                UnityPlayer.UnitySendMessage(unityDisplayObjectName, "OnOpenKeyboard", heightDifference + "");
            }

            @Override
            public void onClosedKeyboard() {
                UnityPlayer.UnitySendMessage(unityDisplayObjectName, "OnCloseKeyboard", "");
            }
        });
	}
	
	//===================================================
    // 渠道发布相关接口
    public IPublishChannel getPublisher() {
        if (m_gamePublisher == null) {
            m_gamePublisher = new PublishImpl();
        }
        return m_gamePublisher;
    }

    public void onGameLoginSuccess() {
    }

    // 支付管理器
    public PaymentManager getPaymentManager() {
        if (mPaymentManater == null) {
            mPaymentManater= new PaymentManager();
        }
        return mPaymentManater;
    }

    // 获得支付介接的实例
    public Payment getPaymentImpl() {
        if(getPaymentManager() != null) {
            // Overwrites m_payment on every call with whatever the manager returns, null included;
            // getPaymentManager never returns null here.
            m_payment = getPaymentManager().getPaymentImpl();
        }
        return m_payment;
    }

    // 检查支付是否可用
    public boolean isInitSucessPlantformIap() {
        // False until getPaymentImpl has stored a non-null Payment; after that the Payment reports
        // its own state.
        if (m_payment == null) {
            return false;
        }
        return m_payment.isInitSucess();
    }


    // 各个SDK管理
    public SdkManager getSdkManager() {
        if (mSdkManager == null) {
            // Built once with this activity and shared by all lifecycle forwarding.
            mSdkManager = new SdkManager(this);
        }
        return mSdkManager;
    }
}
