/*
 * Connects the ISdkLoader lifecycle to the BillingClientLifecycle singleton and exposes static
 * entry points that forward to it. initSdk must run first: it stores the Activity, initializes
 * Payment, obtains the singleton, and calls Create only when GoogleSDKLoader reports Play services
 * available. Before initSdk the static field is null; GetIapReady and onDestroy have no try block,
 * so they throw. Without Play services the client is never built, so queries, purchases and
 * confirmations return early and GetIapReady stays false. The remaining lifecycle callbacks do
 * nothing.
 */
package com.obsatix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obsatix.base.Payment;

public class PayGoogleV3 implements  ISdkLoader  {
    private static String TAG = "PayGoogleV3";

    /**
     * Static so the static entry points can reach the Activity stored by the latest initSdk;
     * launchBillingFlow uses it to run on the UI thread and to start the purchase flow.
     */
    private static Activity m_activity;
    private static BillingClientLifecycle billingClientLifecycle;

    @Override
    public void initSdk(Activity gameActivity) {
        try {
            m_activity = gameActivity;
            Payment.init(gameActivity);
            debugPayLog("initSdk");
            // Fetched before the availability check, so the static methods have an object to call
            // even when Create is skipped.
            billingClientLifecycle = this.getBillingClientLifecycle();

            if (!GoogleSDKLoader.isGooglePlayServicesAvailable(gameActivity)) {
                debugPayLog("GameActivity.isGooglePlayServicesAvailable=false");
                return;
            }
            billingClientLifecycle.Create();
        }
    catch (Exception e)
    {
        e.printStackTrace();
    }
    }

    private BillingClientLifecycle getBillingClientLifecycle()
    {
        return BillingClientLifecycle.getInstance(m_activity.getApplication());
    }

    public static boolean GetIapReady()
    {
        debugPayLog("GetIapReady");
        return billingClientLifecycle.IapIsReady();
    }

    public static void QuerySkuDetails(String productIDContext)
    {
        try
        {
            debugPayLog("QuerySkuDetails productIDContext: " + productIDContext);
            billingClientLifecycle.querySkuDetails(productIDContext);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Runs the same owned-purchase query that follows a successful setup, reporting unconsumed
     * in-app purchases to Unity again.
     */
    public static void QueryLosterOrder()
    {
        try{
            debugPayLog("QueryLosterOrder");
            billingClientLifecycle.queryPurchases();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
    }

    public static void Purchase(String productId, String itemId, String uuid)
    {

        try{
            debugPayLog("Purchase : productId:" + productId + " itemId:" + itemId + "uuid:" + uuid);
            billingClientLifecycle.launchBillingFlow(m_activity, productId, itemId, uuid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Passes Unity's confirmation on to handlePurchase, where consumeState is only logged and
     * echoed in tracking messages.
     */
    public static void  ConsumeCallback(String orderId, int consumeState)
    {
        try {
            debugPayLog("ConsumeCallback orderId :" + orderId + " consumeState : " + consumeState);
            billingClientLifecycle.handlePurchase(orderId, consumeState);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }






    @Override
    public void onDestroy() {
        billingClientLifecycle.Destroy();
    }

    private static void debugPayLog( String log)
    {
        if(BillingClientLifecycle.OpenDebugLog)
        {
            Log.d("->BillingGProgress", log);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent nativeIntent) {
        // Returns true without looking at the arguments.
        return true;
    }

    @Override
    public void onNewIntent(Intent nativeIntent) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onReStart() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
