/*
 * Gathers device, locale, network, memory and storage facts for the game and keeps a per-install
 * user id. Most methods reach the platform through the activity returned by
 * GameActivity.getInstance(), so that instance must exist before they are called. The id comes
 * from getOpenUid, which reads the cached or stored value through getStoredDeviceId. When none is
 * found, it builds one from OpenUDID_manager, saves it with saveUid and sets isNewInstallDevice.
 * Other methods read the preferences file named by Preferences_C2D, locate and check the main
 * expansion file, and open store or community pages with view intents.
 */
package org.obsatix.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.obsatix.notifylib.GameActivity;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.OpenUDID.OpenUDID_manager;
import org.obsatix.util.TimeHelper;

/**
 * Every member is static, so deviceIdCache and sObbFilePath are shared by all callers in the
 * process, without locking.
 */
public class DeveiceUtil {

	/**
	 * The user id is stored under this key, in the preferences file named by PREF_SETTING_DEVICE.
	 */
	static private final String PREF_KEY_HG_DEV_ID = "com.hts.ams.uid";
	static private final String PREF_SETTING_DEVICE = "g_preferences";
	static private final String Preferences_C2D = "Cocos2dxPrefsFile";
	static private String sObbFilePath = null;

	/**
	 * Set to true only by getOpenUid when no usable id was stored; nothing here resets it.
	 */
	public static boolean isNewInstallDevice = false;

	/**
	 * Returns free space on the data partition in whole megabytes, truncated.
	 */
	public static long GetFreeDiskSpace() {
		try {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			long availableSize;
			// From API 18 the byte count comes straight from StatFs; older releases take the
			// block-based branch.
			if (getSDKVersion() >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				availableSize = stat.getAvailableBytes() / (1024 * 1024);
			} else {
				// Multiplied as longs before dividing, so no block is dropped: 3000 blocks of 4096
				// bytes give 11 MB.
				availableSize = (long)stat.getAvailableBlocks() * stat.getBlockSize() / (1024 * 1024);
			}
			
			return availableSize;
		} catch (Throwable e) {
			e.printStackTrace();
			// Any Throwable, including errors thrown by StatFs, yields 1024.
			return 1024;
		}

	}

	@SuppressWarnings("deprecation")
	public static int getSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public static String getSimpleOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	private static String deviceIdCache = null;

	/**
	 * Returns "" unless a stored id longer than three characters exists. For example, a stored
	 * "abc" is treated as absent.
	 */
	public static String getStoredDeviceId() {
		try {
			Activity context = GameActivity.getInstance();
			// The cache is reloaded from preferences whenever it is null or too short to count, so
			// an id saved later is picked up on the next call.
			if (deviceIdCache == null || deviceIdCache.length() <= 3) {
				SharedPreferences prefs = context.getSharedPreferences(PREF_SETTING_DEVICE, Context.MODE_PRIVATE);
				if (prefs != null) {
					deviceIdCache = prefs.getString(PREF_KEY_HG_DEV_ID, "");
				}
			}
			return TextUtils.isEmpty(deviceIdCache) || deviceIdCache.length() <= 3 ? "" : deviceIdCache;
		} catch (Exception e) {
		}
		// Reached when getting the activity or its preferences throws.
		return "";
	}


	/**
	 * Builds the path once from the app's version code and keeps it in sObbFilePath. Later calls
	 * return the same path, even if the version code changes in the same process.
	 */
	public static String getObbMainFilePath() {
		if (sObbFilePath == null) {
			Activity activity = GameActivity.getInstance();
			sObbFilePath = Helpers.generateSaveFileName(activity,
					Helpers.getExpansionAPKFileName(activity, true,
							getVersionCode(activity)));
		}
		return sObbFilePath;
	}

	public static boolean IsObbMainFileExists() {
		String obbfile = getObbMainFilePath();
		File obbPath = new File(obbfile);
		if (obbPath.exists()) {
			// A file must be strictly larger than 1 MB to count, so a file of exactly 1048576
			// bytes reports false.
			if (obbPath.length() > 1024*1024) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static synchronized int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static void saveUid(String uid) {
		Log.d("AndroidDevice", "saveUid :" + uid);
		SharedPreferences prefs = GameActivity.getInstance().getSharedPreferences(PREF_SETTING_DEVICE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY_HG_DEV_ID, uid);
		// commit() writes synchronously before returning, so a following getStoredDeviceId sees
		// the new value.
		editor.commit();
	}

	public static String getOpenUid() {
		Log.d("AndroidDeviceUtil", "getOpenUid()");

		String storedDeviceUid = getStoredDeviceId();


		Log.d("Test-ID","getStoredDeviceId :"+storedDeviceUid);

		// Each call first tries the cached or stored id. Only a missing one leads to generating,
		// saving and flagging a new install.
		if (TextUtils.isEmpty(storedDeviceUid)) {
			isNewInstallDevice = true;

			// When OpenUDID_manager is not initialized, the value stays empty, and that empty
			// value is what gets saved and returned.
			if (TextUtils.isEmpty(storedDeviceUid) && OpenUDID_manager.isInitialized()) {
				// The id is the OpenUDID value joined to the suffix from GetPrefUid, for example
				// "<udid>_hg_ams_gp".
				storedDeviceUid = OpenUDID_manager.getOpenUDID() + "_" + GetPrefUid();
				Log.d("AndroidDeviceUtil", "getOpenUDID is :" + storedDeviceUid);
			}
			saveUid(storedDeviceUid);
		}
		return storedDeviceUid;
	}

	private static String GetPrefUid() {
        return "hg_ams_gp";
    }

	public static String generalOpenUid() {
		return getOpenUid();
	}

	public static boolean IsInitSucessIAP() {
        return GameActivity.getInstance().isInitSucessPlantformIap();
	}

	public static String GetTimeAsHHmm() {
        return TimeHelper.GetCurrentHHmm();
	}

	public static boolean isNetworkAvailable() {
        Activity owner = GameActivity.getInstance();

		ConnectivityManager manager = (ConnectivityManager) owner.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// A null result means there is no active network, and it is handled the same as one
		// reported unavailable.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			return false;
		}
		return true;
	}

	public static String getLanguage() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		// Chinese is split by country: CN gives "zh-Hans" and TW gives "zh-Hant". Any other
		// country, such as HK, falls through and returns plain "zh".
		if (lang.compareTo("zh") == 0) {
			if (locale.getCountry().equals("CN")) return "zh-Hans";
			if (locale.getCountry().equals("TW")) return "zh-Hant";
		}
		return lang;
	}

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getPublishChannel() {
		return GameActivity.getInstance().getPublisher().getPublishChannel();
	}

	public static float GetBatteryLevelRatio() {
		return BatteryMonitor.GetBatteryLevelRatio();
	}

	public static boolean IsBatteryCharging() {
		return BatteryMonitor.IsBatteryCharging();
	}

	public static boolean IsSupportGameServices() {
		return GameActivity.isGooglePlayServicesAvailable(GameActivity.getInstance());
	}

	public static void RateAppInMarket(String link){
		try{
			Uri uri = Uri.parse(link);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			GameActivity.getInstance().startActivity(intent);
		}catch (Exception e){
			Log.d("RateAppInMarket", e.getMessage());
		}
	}

	/**
	 * Opens the store page without a request code, then finishes the activity and kills the
	 * process. The intent is started before the process ends.
	 */
	public static void DownLoadFromMarket(){
		Activity activity = GameActivity.getInstance();
		openAppsInMarket(activity, -1);
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * A requestcodeId of -1 starts the store intent plainly; any other value asks for a result
	 * under that code.
	 */
	public static void openAppsInMarket(Activity act, int requestcodeId)
	{
		try
		{
			Uri uri = Uri.parse("market://details?id=" + act.getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if(requestcodeId != -1) {
				act.startActivityForResult(intent, requestcodeId);
			} else {
				act.startActivity(intent);
			}
		}
		catch (Exception e)
		{
			// When the market: URI cannot be opened, the https store page is tried. An exception
			// from this second attempt is not caught here.
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + act.getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if(requestcodeId != -1) {
				act.startActivityForResult(intent, requestcodeId);
			} else {
				act.startActivity(intent);
			}
		}
	}

	/**
	 * Returns false for a missing key. If the key holds a String, only "true" gives true; a value
	 * of any other type gives false.
	 */
	public static boolean GetBoolForKeyFrom2DX(String key) {
		SharedPreferences prefs = GameActivity.getInstance().getSharedPreferences(Preferences_C2D, Context.MODE_PRIVATE);
		try {
			return prefs.getBoolean(key, false);
		} catch (ClassCastException e) {
			System.err.println("getBoolForKey:" + key);
			try {
				return "true".equals(prefs.getString(key, "false"));
			} catch (ClassCastException e2) {
			}
		}
		return false;
	}

	public static int GetIntForKeyFrom2DX(String key) {
		SharedPreferences prefs = GameActivity.getInstance().getSharedPreferences(Preferences_C2D, Context.MODE_PRIVATE);
		return prefs.getInt(key, 0);
	}

	public static String GetStringForKeyFrom2DX(String key) {
		SharedPreferences prefs = GameActivity.getInstance().getSharedPreferences(Preferences_C2D, Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

	public static boolean HasPreferenceKey2DX(String key) {
		SharedPreferences prefs = GameActivity.getInstance().getSharedPreferences(Preferences_C2D, Context.MODE_PRIVATE);
		return prefs.contains(key);
	}

	public static void OpenLobiCommunity(String gameId) {
		Log.d("HG","HG openLobiCommunity " + gameId);
		try {
			final Activity activity = GameActivity.getInstance();
			final String activityPackageName = "com.kayac.nakamap";

			// Use the Lobi app if installed, otherwise fall back to the web page
			Intent activityIntent = activity.getPackageManager().getLaunchIntentForPackage(activityPackageName);
			// The gameId is inserted as-is into either the app link or the web page URL.
			String url = activityIntent == null ? String.format("https://web.lobi.co/special/community-lp/%s", gameId) :  String.format("lobi://game_community?gameId=%s", gameId);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);

		} catch (Exception e) {
			// Any failure, including having no handler for the URL, is ignored silently.
			return;
		}
	}

    public static String GetMemoryInfo(){
        try {
            Activity activity = GameActivity.getInstance();
            ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
            int largeMemoryClass = am.getLargeMemoryClass();
            long javaMaxMemory = Runtime.getRuntime().maxMemory()/(1024*1024);

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            long availableMegs = mi.availMem / 1048576L;

			String infoFormat = "SysFree(mb):%d,IsLowMemory:%b Heap:%d/%d";
	        boolean isLowMemory = mi.lowMemory;
	        // Produces text such as "SysFree(mb):512,IsLowMemory:false Heap:256/512": system free
	        // memory, then the heap ceiling in MB, then the large memory class.
	        String postLog = String.format(infoFormat, availableMegs, isLowMemory, javaMaxMemory, largeMemoryClass);
            return postLog;
        }catch (Exception e){

        }
        return "";
    }

    /**
     * Returns the system's available memory in KB, or -1 if the query throws.
     */
    public static int GetFreeMemoryKb(){
		try {
			Activity activity = GameActivity.getInstance();
			ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			long availableKb = mi.availMem / 1024L;
			return (int)availableKb;
		} catch (Exception e) {
			return -1;
		}
	}

	
	public static String GetMobileNetWorkName()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) GameActivity.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			TelephonyManager tm = (TelephonyManager) GameActivity.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (cm != null)
			{
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo != null)
				{
					int networkType = networkInfo.getType();
					// Wi-Fi and WiMAX are reported from the connectivity service. Any other
					// connection falls through to the telephony description.
					if(networkType == ConnectivityManager.TYPE_WIFI)
					{
						return "Wifi";
					}
					if(networkType == ConnectivityManager.TYPE_WIMAX)
					{
						return "Wimax";
					}
				}
			}
            if(tm != null){
                int networkType= tm.getNetworkType();
                // Gives the radio type and operator name separated by a comma, for example
                // "4GLTE,<operator>".
                return getMobileNetworkType(networkType) + "," + tm.getNetworkOperatorName();

            }
		}
		catch (Exception e)
		{
			return "UNKNOWN";
		}
		// Reached when there is no telephony service.
		return "UNKNOWN";
	}


    public static String getMobileNetworkType(int networkType){
        if(networkType == TelephonyManager.NETWORK_TYPE_CDMA) return "CDMA";
        if(networkType == TelephonyManager.NETWORK_TYPE_EDGE) return "EDGE";
        if(networkType == TelephonyManager.NETWORK_TYPE_EVDO_0)return "EVDO_0";
        if(networkType == TelephonyManager.NETWORK_TYPE_EVDO_A) return "EVDO_A";
        if(networkType == TelephonyManager.NETWORK_TYPE_EVDO_B) return "EVDO_B";
        if(networkType == TelephonyManager.NETWORK_TYPE_GPRS) return "GPRS";
        if(networkType == TelephonyManager.NETWORK_TYPE_GSM) return "GSM";
        if(networkType == TelephonyManager.NETWORK_TYPE_HSDPA) return "HSDPA";
        if(networkType == TelephonyManager.NETWORK_TYPE_HSPA) return "HSPA";
        if(networkType == TelephonyManager.NETWORK_TYPE_HSUPA) return "HSUPA";
        if(networkType == TelephonyManager.NETWORK_TYPE_IDEN) return "IDEN";
        if(networkType == TelephonyManager.NETWORK_TYPE_IWLAN) return "IWLAN";
        if(networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) return "TDSCDMA";
        if(networkType == TelephonyManager.NETWORK_TYPE_UMTS) return "UMTS";
        if(networkType == TelephonyManager.NETWORK_TYPE_LTE) return "4GLTE";
        if(networkType == TelephonyManager.NETWORK_TYPE_HSPAP) return "HSPA+";
        // Types not listed keep their number, for example NETWORK_TYPE_UNKNOWN (0) gives
        // "Unknow-0".
        return "Unknow-" + networkType;
    }

	public static void ForceQuit() {
		// Ends the JVM at once, without finishing the activity.
		System.exit(0);
	}
	
	/**
	 * Estimates the screen diagonal in inches from pixel size and density. Only three narrow size
	 * bands count as tablets.
	 */
	public static boolean IsTablet()
	{
		WindowManager wm = (WindowManager) GameActivity.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

        double screenInches = 0;
		float x = display.getWidth();
		float y = display.getHeight();
		
		DisplayMetrics dm = new DisplayMetrics();
	    display.getMetrics(dm);
		// For example, 1536x2048 pixels at 320 dpi gives a diagonal of 2560 / 320 = 8.0 inches,
		// which falls in the first band and returns true.
		screenInches = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2))/dm.densityDpi;	

		// Typical tablet diagonal sizes in inches
		if( (screenInches >= 7.8 && screenInches <= 8 ) ||
			(screenInches >= 9.6 && screenInches <= 10) ||
			(screenInches >= 12.8 && screenInches <= 13)) {
			Log.v("DeviceUtil", "====================isTablet");
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the whole asset as bytes, or null when opening or reading it throws IOException. The
	 * stream is closed in every case.
	 */
	public static byte[] readAssetsFile(String path) {
		InputStream is = null;
		byte[] bytes = null;

		try {
			is = GameActivity.getInstance().getAssets().open(path);
			// Read until the end, since available() and a single read() may give less than the
			// whole asset.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			bytes = out.toByteArray();
			return bytes;

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
