/*
 * Forwards an Activity's lifecycle, intent, permission and activity-result callbacks to every SDK
 * loader registered through SdkRegisterImpl. initSDKs must run first because it fills the loader
 * list; until then each forwarding method loops over an empty list and does nothing. Loaders are
 * called in registration order.
 */
package com.obsatix.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class SdkManager {

    List<ISdkLoader> mList = new ArrayList<>();

    private Activity mActivity;

    private SdkRegisterImpl mRegisterImpl;

    public SdkManager(Activity activity){
        mActivity = activity;
        mRegisterImpl = new SdkRegisterImpl();
    }

    public void initSDKs(){

        // Clearing first keeps repeated calls from adding loaders twice; re-registering is
        // harmless because SdkRegister skips types it already holds.
        mList.clear();
        mRegisterImpl.registSdks();
        List<SDKInfo> list = mRegisterImpl.getSdks();

        for(SDKInfo sdkInfo : list){
           // Each loader is initialized with the Activity before it is added, so the forwarding
           // methods reach only loaders that have been initialized.
           sdkInfo.sdkLoader.initSdk(mActivity);
           mList.add(sdkInfo.sdkLoader);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent o) {
        boolean result = false;
        for (ISdkLoader iSdkLoader : mList) {
            // Every loader gets the result, even after another has handled it; the method returns
            // true if any loader returned true, so false, true, false gives true.
            boolean ret = iSdkLoader.onActivityResult(requestCode,resultCode,o);
            if (result || ret) {
                result = true;
            }else{
                result = false;
            }

        }
        return result;
    }

    public void onStart()
    {
        for(ISdkLoader iSdkLoader : mList)
        {
            iSdkLoader.onStart();
        }
    }

    public void onReStart()
    {
        for(ISdkLoader iSdkLoader : mList)
        {
            iSdkLoader.onReStart();
        }
    }

    public void onResume()
    {
        for(ISdkLoader iSdkLoader : mList)
        {
            iSdkLoader.onResume();
        }
    }

    public void onPause()
    {
        for(ISdkLoader iSdkLoader : mList)
        {
            iSdkLoader.onPause();
        }
    }

    public void onStop()
    {
        for(ISdkLoader iSdkLoader : mList)
        {
            iSdkLoader.onStop();
        }
    }

    public void onDestroy()
    {
        for(ISdkLoader iSdkLoader : mList)
        {
            iSdkLoader.onDestroy();
        }
    }

    public void onNewIntent(Intent intent)
    {
        for (ISdkLoader iSdkLoader : mList)
        {
            iSdkLoader.onNewIntent(intent);
        }
    }

    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        for (ISdkLoader iSdkLoader : mList)
        {
            iSdkLoader.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
