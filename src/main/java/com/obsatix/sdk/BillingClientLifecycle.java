/*
 * Connects one Play BillingClient to Unity through Payment and tracks each purchase from report to
 * confirmation. Create starts the connection, and when setup succeeds, owned in-app purchases are
 * queried so that unconfirmed ones are reported again. querySkuDetails fills the static SkuDetails
 * cache through onSkuDetailsResponse, and launchBillingFlow can only buy products found in that
 * cache. Every PURCHASED result, whether from a flow or a query, goes through processPurchases
 * into m_toBeConsumed and on to Unity. handlePurchase later takes it out by order id when Unity
 * confirms. Async results come back through library callbacks, so Unity learns of failures through
 * Payment calls, not return values.
 */
package com.obsatix.sdk;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obsatix.base.Payment;
import com.obsatix.base.PurchasePriceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton wrapper around the Play BillingClient. It reports purchases to Unity through Payment
 * and keeps each reported purchase until Unity confirms it, after which the purchase is consumed,
 * or acknowledged when it is a subscription.
 */
public class BillingClientLifecycle implements PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener
{
    /**
     * Compile-time switch for every debugPayLog call here and in PayGoogleV3. While it is false,
     * the Log.d calls are skipped, but callers still build their message strings.
     */
    public static final boolean OpenDebugLog = false;

    /**
     * Used only by the Log.e in querySkuDetails, which logs whatever OpenDebugLog is set to; debug
     * lines use their own tag.
     */
    private static final String TAG = "BillingClientLifecycle";
    /**
     * volatile so that a thread seeing a non-null INSTANCE in getInstance's unlocked check also
     * sees a fully constructed object.
     */
    private static volatile BillingClientLifecycle INSTANCE;
    /**
     * Context the BillingClient is built from in Create. It is fixed by the first getInstance
     * call.
     */
    private Application app;
    /**
     * Null until Create runs. The other methods that touch it either check for null and return
     * early, or are reached only after such a check.
     */
    private BillingClient billingClient;
    /**
     * Set true only when setup reports OK, and read through IapIsReady. No code in this class sets
     * it back to false, so it stays true after a later disconnect.
     */
    private boolean IsInitSuccess = false;
    /**
     * Counts reconnects started from onBillingServiceDisconnected. It only grows, so the retry
     * limit covers all disconnects over the instance's life, not each one separately.
     */
    private int TryConnectCount = 0;
    /**
     * Code sent to Unity for failures that carry no Billing response code, such as an empty
     * product cache or an order id missing from m_toBeConsumed.
     */
    private int UnDefineErrorCode = -999;


    // Purchases reported to Unity and waiting to be consumed, keyed by order id
    static Map<String, Purchase> m_toBeConsumed = new HashMap<String, Purchase>();
    /**
     * SkuDetails keyed by product id, filled only by onSkuDetailsResponse from both in-app and
     * subscription queries. launchBillingFlow needs an entry to start a purchase, and
     * handlePurchase reads the entry's type to choose between acknowledging and consuming.
     */
    static Map<String, SkuDetails> IapProductIdSkuMap = new HashMap<String,SkuDetails>();



    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private BillingClientLifecycle(Application app)
    {
        this.app = app;
    }


    /**
     * Double-checked locking: the unlocked check avoids synchronizing after the first call, and
     * the locked recheck stops two threads from both creating an instance. The app argument of
     * every later call is ignored.
     */
    public static BillingClientLifecycle getInstance(Application app)
    {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Builds a new client that delivers purchase updates to this object, then starts connecting.
     * The outcome arrives later in onBillingSetupFinished or onBillingServiceDisconnected, not
     * here. A second call replaces the client field.
     */
    public void Create()
    {
        try
        {
            debugPayLog("ON_CREATE");

            // With pending purchases enabled, purchases can arrive in the PENDING state;
            // processPurchases does not report those to Unity.
            billingClient = BillingClient.newBuilder(app)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

            if (!billingClient.isReady()) {
                debugPayLog( "BillingClient: Start connection...");
                billingClient.startConnection(this);
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * Ends the current client's connection but leaves the field set and IsInitSuccess unchanged.
     * An ended BillingClient cannot connect again, so only a new Create gives a working client.
     */
    public void Destroy()
    {
        try
        {
            debugPayLog("ON_DESTROY");
            if (billingClient == null) {
                return;
            }
            // Ended while still connecting or disconnected too, so no binding is left behind.
            debugPayLog("BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tells whether setup has succeeded at least once, not whether the client is connected right
     * now.
     */
    public boolean IapIsReady()
    {
        return IsInitSuccess;
    }

    /**
     * Codes other than OK are only logged: IsInitSuccess keeps its value and no retry is started
     * from here.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        try
        {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            debugPayLog( "onBillingSetupFinished: " + responseCode + " "+ debugMessage );
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                IsInitSuccess = true;
                debugPayLog( "onBillingSetupFinished: check lost Order");
                // Owned in-app purchases that were never consumed, for example because the app
                // stopped before Unity confirmed them, are reported to Unity again through
                // processPurchases.
                queryPurchases();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Runs only when the library reports a lost connection. It does nothing if the client was
     * never built, or is ready again by the time this runs.
     */
    @Override
    public void onBillingServiceDisconnected()
    {
        try
        {
            debugPayLog( "onBillingServiceDisconnected");
            if (billingClient == null) {
                return;
            }
            if (!billingClient.isReady()) {
                // Retries while the count is at most 3. With counts 0, 1, 2 and 3 it reconnects
                // and increments; at 4 it stops, so at most four reconnects are attempted.
                if( TryConnectCount > 3)
                {
                    debugPayLog( "onBillingServiceDisconnected :Retry connection max");
                    return;
                }

                debugPayLog( "onBillingServiceDisconnected :Retry To Start connection...");
                billingClient.startConnection(this);
                TryConnectCount = TryConnectCount + 1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Answers both query types, since each querySkuDetailsAsync call registers this object. Only
     * OK results touch the cache or reach Unity as a product list. Any other code is sent through
     * LogTrackToUnity as tracking, not as a payment failure.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list)
    {
        try
        {
            debugPayLog( "onSkuDetailsResponse");
            if (billingResult == null) {
                debugPayLog( "onSkuDetailsResponse: null BillingResult");
                return;
            }

            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            debugPayLog( "onSkuDetailsResponse: " + responseCode + " " + debugMessage);

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                    try
                    {
                        List<PurchasePriceInfo> iapList = new ArrayList<>();

                        if (list == null) {
                            debugPayLog( "onSkuDetailsResponse: null SkuDetails list");
                        } else {
                            for (SkuDetails skuDetails : list) {
                                // Products already cached are skipped entirely. Example: with {a}
                                // cached and a response of [a, b], only b is added and reported;
                                // repeating the same query sends nothing the second time.
                                if( IapProductIdSkuMap.containsKey(skuDetails.getSku()))
                                {
                                    debugPayLog("onSkuDetailsResponse: sku[" + skuDetails.getSku() +  "] exist, should not add to cache map;");
                                    continue;
                                }
                                PurchasePriceInfo purchasePriceInfo = new PurchasePriceInfo();
                                purchasePriceInfo.ProductId = skuDetails.getSku();
                                purchasePriceInfo.DisplayPrice = skuDetails.getPrice();
                                purchasePriceInfo.CurrencyCode = skuDetails.getPriceCurrencyCode();

                                // Subscription fields are filled only for SUBS items; for in-app
                                // items they keep PurchasePriceInfo's defaults.
                                if( BillingClient.SkuType.SUBS.equals(skuDetails.getType())) {
                                    purchasePriceInfo.IsSubscription = true;
                                    purchasePriceInfo.FreeTrialPeriod = skuDetails.getFreeTrialPeriod();
                                    purchasePriceInfo.IntroductoryPrice = skuDetails.getIntroductoryPrice();
                                    purchasePriceInfo.IntroductoryPriceCycles = skuDetails.getIntroductoryPriceCycles();
                                    purchasePriceInfo.IntroductoryPricePeriod = skuDetails.getIntroductoryPricePeriod();
                                    purchasePriceInfo.SubscriptionPeriod = skuDetails.getSubscriptionPeriod();
                                }

                                iapList.add(purchasePriceInfo);

                                BillingClientLifecycle.IapProductIdSkuMap.put(skuDetails.getSku(),skuDetails);
                            }
                            debugPayLog( "onSkuDetailsResponse: iapList count " + iapList.size());
                            debugPayLog( "onSkuDetailsResponse: IapDetailsList count " + iapList.size());
                        }

                        debugPayLog("payInfo：" + iapList.size());
                        // No Unity callback is made when nothing new was found, including when the
                        // list was null or every product was already cached.
                        if (iapList.size() > 0) {

                            Payment.nativeOnQueryedIapList(iapList);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            } else {
                LogTrackToUnity(responseCode, "onSkuDetailsResponse = debugMessage: " + debugMessage);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }

    /**
     * Reports owned purchases again, both after setup and on request through PayGoogleV3. A null
     * result or null list ends in processPurchases(null), which only logs.
     */
    public void queryPurchases()
    {
        try
        {
            debugPayLog( "queryPurchases: INAPP");
            if (billingClient == null) {
                return;
            }

            // This check only logs; the query still runs, and its result decides what is reported.
            if (!billingClient.isReady()) {
                debugPayLog( "queryPurchases: BillingClient is not ready");
            }

            // Synchronous query of owned purchases. Only INAPP is requested, so owned
            // subscriptions are not re-reported by this method.
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result == null) {
                debugPayLog( "queryPurchases:  purchase result is null");
                processPurchases(null);
            } else if (result.getPurchasesList() == null) {
                debugPayLog( "queryPurchases:result.getPurchasesList() null purchase list");
                processPurchases(null);
            } else {
                processPurchases(result.getPurchasesList());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Receives the result of flows started by launchBillingFlow. OK hands the purchases to
     * processPurchases. Every other code, including those that fall to default with an empty
     * failedMsg, reaches Unity through CallPayFailedToUnity.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
    {
        try
        {
            if (billingResult == null) {
                debugPayLog( "onPurchasesUpdated: null BillingResult");
                return;
            }

            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            String failedMsg = "";
            switch (responseCode)
            {
                case BillingClient.BillingResponseCode.OK:
                    if (list == null) {
                        debugPayLog( "onPurchasesUpdated: null purchase list");
                        processPurchases(null);
                    } else {
                        processPurchases(list);
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    failedMsg = "onPurchasesUpdated: User canceled the purchase";
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    failedMsg = "onPurchasesUpdated: The user already owns this item";
                    // The owned item is reported again, from the given list or else from a fresh
                    // query, so Unity can confirm it and have it consumed. The failure callback
                    // below still fires for this code.
                    if(list==null ||  list.isEmpty())
                    {
                        queryPurchases();
                    }
                    else
                    {
                        processPurchases(list);
                    }

                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    failedMsg = "onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys.";
                    break;

                default: break;
            }

            // Example for USER_CANCELED: callPayFailed receives "responseCode : <code>
            // onPurchasesUpdated  failedMsg: onPurchasesUpdated: User canceled the purchase
            // debugMessage: " followed by the library's message.
            if(responseCode !=  BillingClient.BillingResponseCode.OK)
            {
                debugPayLog( "responseCode: " + responseCode + "  failedMsg: " + failedMsg + "  debugMessage: " +  debugMessage);
                CallPayFailedToUnity(responseCode, "onPurchasesUpdated" + "  failedMsg: " + failedMsg + "   debugMessage: " +  debugMessage);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only PURCHASED entries are cached and reported. PENDING and UNSPECIFIED_STATE entries are
     * skipped, so a pending purchase reaches Unity only when a later update or query returns it as
     * PURCHASED. A purchase seen twice is reported twice and overwrites the same cache entry.
     */
    private void processPurchases(List<Purchase> purchases)
    {
        try
        {
            if (purchases != null) {
                debugPayLog( "processPurchases: " + purchases.size() + " purchase(s)");

                for (Purchase purchase : purchases)
                {
                    debugPayLog( "Purchases: " + purchase.toString());
                    int purchaseState = purchase.getPurchaseState();
                    debugPayLog( "processPurchases: getPurchaseState = " + purchaseState );

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        CallPaySuccessToUnity(purchase);
                    }
                    else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    {
                        // pending purchases are left untouched
                    }
                    else
                    {
                        // PurchaseState.UNSPECIFIED_STATE
                    }
                }
            } else {
                debugPayLog( "processPurchases: with no purchases");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends Unity a tracking record, not a payment result. Example: code 6 with msg "x" gives
     * {"PayChannel":1,"code":6,"msg":"x"}, with key order possibly different. Only JSONException
     * is caught, so any other exception reaches the caller.
     */
    private void LogTrackToUnity(int responseCode, String debugMessage) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("PayChannel" ,  1);
            obj.put("code" ,  responseCode);
            obj.put("msg" ,  debugMessage);


            debugPayLog("LogTrackToUnity json = " + obj.toString());

            Payment.LogTrackToUnity(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixes the code: code 7 with message "m" becomes "responseCode : 7  m". There is no try
     * block here, so an exception from Payment reaches the caller's catch.
     */
    private void CallPayFailedToUnity( int responseCode, String debugMessage)
    {
        Payment.callPayFailed(responseCode, "responseCode : " + responseCode + "  " + debugMessage);
    }

    private void CallPaySuccessToUnity(Purchase purchase)
    {

        // A null purchase is neither cached nor reported.
        if (purchase == null)
        {
            return;
        }
        try {
            String orderId = purchase.getOrderId();
            String packageName = purchase.getPackageName();
            String productId = purchase.getSku();
            String purchaseToken = purchase.getPurchaseToken();
            String signature = purchase.getSignature();
            Long transactionDate = purchase.getPurchaseTime();
            String developerPayload= purchase.getDeveloperPayload();
            // getPurchaseTime gives milliseconds since the epoch, and Unity receives that number
            // as a decimal string.
            String transactionDateStr = transactionDate.toString();

            // Cached before Unity is told, so a confirmation arriving through handlePurchase
            // during or after callPaySuccess finds the entry.
            m_toBeConsumed.put(orderId, purchase);

            DebugLogPurchase(purchase);

           Payment.callPaySuccess(orderId, transactionDateStr, productId, developerPayload, purchase.getOriginalJson(), signature,false, purchase.isAutoRenewing());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Consumes the given purchase if it is still cached as waiting for consumption
    public void consumeV2PayLostOrder(Purchase purchase)
    {
        // Unlike handlePurchase, it takes the Purchase itself, matches it only by order id, and
        // always consumes it, with no subscription check.
        try
        {
            if (billingClient == null) {
                debugPayLog( "consumeV2PayLostOrder: billingClient = null orderId: " + purchase.getOrderId());
                return;
            }

            // An unknown order id is only reported as tracking with UnDefineErrorCode, and nothing
            // is consumed.
            if (m_toBeConsumed.isEmpty() || m_toBeConsumed.get(purchase.getOrderId()) == null)
            {
                debugPayLog( "consumeV2PayLostOrder callback error : cache purchase not match! purchase: " + purchase);
                LogTrackToUnity(UnDefineErrorCode, "consumeV2PayLostOrder error : cache purchase not match! purchase: " + purchase);
                return;
            }

            DebugLogPurchase(purchase);
            // Removed before consumeAsync reports back, so a failed consume is only logged and the
            // purchase is not cached again.
            m_toBeConsumed.remove(purchase.getOrderId());
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            debugPayLog( "consumeV2PayLostOrder orderId: " + purchase.getOrderId());

            // Both outcomes go to Unity as tracking through LogTrackToUnity, carrying the
            // library's code; no payment callback is made.
            ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    int consumeResultCode = billingResult.getResponseCode();
                    String consumeDebugMessage = billingResult.getDebugMessage();
                    if (consumeResultCode == BillingClient.BillingResponseCode.OK)
                    {
                        debugPayLog( "consumeV2PayLostOrder success: " + consumeResultCode + " " + consumeDebugMessage);
                        LogTrackToUnity(consumeResultCode, "consumeV2PayLostOrder Order success ! purchase: " + String.valueOf(purchase));
                    }
                    else
                    {
                        debugPayLog( "consumeV2PayLostOrder failed: " + consumeResultCode + " " + consumeDebugMessage );
                        LogTrackToUnity(consumeResultCode, "consumeV2PayLostOrder Order failed : debugMessage :" + consumeDebugMessage   +  "purchase: " +  String.valueOf(purchase));
                    }
                }
            };

            billingClient.consumeAsync(consumeParams, consumeResponseListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing while OpenDebugLog is false; debug output uses the tag "->BillingGProgress",
     * not TAG.
     */
    private static void debugPayLog( String log)
    {
        if(OpenDebugLog)
        {
            Log.d("->BillingGProgress", log);
        }
    }

    private void DebugLogPurchase(Purchase purchase)
    {
        if (purchase == null)
        {
            return;
        }
        try
        {
            String orderId = purchase.getOrderId();
            String packageName = purchase.getPackageName();
            String productId = purchase.getSku();
            String purchaseToken = purchase.getPurchaseToken();
            String signature = purchase.getSignature();
            Long transactionDate = purchase.getPurchaseTime();
            String developerPayload= purchase.getDeveloperPayload();
            String transactionDateStr = transactionDate.toString();
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();

            // The getters above run before debugPayLog checks OpenDebugLog, so they run even with
            // logging off. An exception from them is caught below and only loses this log line.
            debugPayLog("DebugLogPurchase: \n " +
                    "orderId: " + orderId +  "\n " +
                    "packageName: " + packageName + "\n " +
                    "productId: " + productId + "\n " +
                    "token: " + purchaseToken + "\n " +
                    "signature: " + signature + "\n " +
                    "payload: " + developerPayload +  "\n " +
                    "purchaseTime: " + transactionDateStr + "\n " +
                    "itemId: " + accountIdentifiers.getObfuscatedProfileId() + "\n " +
                    "uuid: " + accountIdentifiers.getObfuscatedAccountId());

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Called when Unity confirms an order. It consumes the cached purchase so the product can be
     * bought again, or acknowledges a subscription, which stays owned. Unknown or already handled
     * order ids are only logged for tracking.
     */
    public void handlePurchase(String orderId, int consumeState)
    {
        // The order id must be one passed to Unity by CallPaySuccessToUnity, and it is matched by
        // exact string.
        try
        {
            if (billingClient == null) {
                debugPayLog( "handlePurchase: billingClient = null orderId: " + orderId);
                return;
            }

            // Example: an order id that was never reported, or was already confirmed and so
            // removed, gives a tracking message with code -999, and nothing is consumed.
            if (m_toBeConsumed.isEmpty() || m_toBeConsumed.get(orderId) == null)
            {
                debugPayLog( "Consume callback error : cache purchase not match! orderId: " + orderId );
                LogTrackToUnity(UnDefineErrorCode, "Consume Order error : cache purchase not match! orderId: " + orderId + " consumeState: " + consumeState);
                return;
            }

            // consumeState only selects a debug line, and every case logs the same text. Beyond
            // that, the value is only echoed in the tracking messages below.
            switch (consumeState)
            {
                case 1:
                    debugPayLog( "Consume callback : consume state:" + consumeState);
                    break;
                case 2:
                    debugPayLog( "Consume callback : consume state:" + consumeState);
                    break;
                case 3:
                    debugPayLog( "Consume callback : consume state:" + consumeState);
                    break;
                default:
                    debugPayLog( "Consume callback : consume state:" + consumeState);
                    break;
            }

            Purchase purchase = m_toBeConsumed.get(orderId);

            DebugLogPurchase(purchase);
            // Removed before the async call, so a second confirmation of the same order id is
            // rejected by the check above even while the first is still running. A failed consume
            // or acknowledge is only reported as tracking.
            m_toBeConsumed.remove(purchase.getOrderId());

            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            debugPayLog( "handlePurchase orderId: " + orderId);

            // Shared by both paths: the acknowledge callback below forwards its result here, so
            // both outcomes are reported the same way.
            ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    int consumeResultCode = billingResult.getResponseCode();
                    String consumeDebugMessage = billingResult.getDebugMessage();
                    if (consumeResultCode == BillingClient.BillingResponseCode.OK)
                    {
                        debugPayLog( "handlePurchase success: " + consumeResultCode + " " + consumeDebugMessage);
                        LogTrackToUnity(consumeResultCode, "Consume Order success ! orderId: " + orderId + " consumeState: " + consumeState  + "  purchase" + String.valueOf(purchase));
                    }
                    else
                    {
                        debugPayLog( "handlePurchase failed: " + consumeResultCode + " " + consumeDebugMessage );
                        LogTrackToUnity(consumeResultCode, "Consume Order failed : debugMessage :" + consumeDebugMessage  + "orderId: " +  orderId + " consumeState: " + consumeState  +  "  purchase" +  String.valueOf(purchase));
                    }
                }
            };

            // The product type comes from the SkuDetails cache, not from the purchase. A product
            // not queried in this session has no entry and is therefore consumed as an in-app
            // item.
            SkuDetails skuDetails = IapProductIdSkuMap.get(purchase.getSku());
            if (skuDetails != null && BillingClient.SkuType.SUBS.equals(skuDetails.getType())) {
                // A subscription cannot be consumed; unacknowledged, it would be refunded
                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // The acknowledge callback carries no token, so the purchase's own token
                        // is passed on.
                        consumeResponseListener.onConsumeResponse(billingResult, purchase.getPurchaseToken());
                    }
                });
            } else {
                // Consume the purchase async
                billingClient.consumeAsync(consumeParams, consumeResponseListener);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Expects JSON holding two arrays, such as {"normal":["coins"],"subs":["vip"]}, which starts
     * one in-app query and one subscription query. Invalid JSON is logged with Log.e even when
     * debug logging is off.
     */
    public void querySkuDetails(String productIdContext)
    {
        try {
            // Returns before parsing, so nothing is logged or queried without a client.
            if (billingClient == null) {
                return;
            }

            debugPayLog( "querySkuDetails  productIDContext = " + productIdContext);
            JSONObject jsObj;
            try
            {
               jsObj = new JSONObject(productIdContext);
            } catch (Exception e) {
                Log.e(TAG, "deserialize:" + "No valid JSON string " +  "Exception : " + productIdContext);
                return;
            }
           // getJSONArray throws when a key is missing or is not an array, and the outer catch
           // ends the method. For example, {"normal":["a"]} has no "subs", so neither query is
           // sent.
           JSONArray normal_product_ids = jsObj.getJSONArray("normal");
           JSONArray sub_product_ids = jsObj.getJSONArray("subs");

            // An empty array skips that type: {"normal":[],"subs":["s"]} sends only the
            // subscription query.
            if (normal_product_ids != null && normal_product_ids.length() > 0)
            {
                queryNormalOrSubSkuDetailsAsync(normal_product_ids, true);
            }
            if (sub_product_ids != null && sub_product_ids.length() > 0)
            {
                queryNormalOrSubSkuDetailsAsync(sub_product_ids, false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Copies the ids into a list, skipping any entry getString cannot read, and starts one
     * asynchronous query: INAPP when isNormal is true, SUBS otherwise.
     */
    private void queryNormalOrSubSkuDetailsAsync(JSONArray skuIdArray, boolean isNormal)
    {
        List<String > productIdList = new ArrayList<String>();
        int len = skuIdArray.length();
        for (int i = 0; i < len ; i++)
        {
            try {
                productIdList.add(skuIdArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SkuDetailsParams params;
        if (isNormal)
        {
            params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(productIdList).build();
        }
        else
        {
            params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(productIdList).build();
        }
        debugPayLog("querySkuDetailsAsync , isNormal = " + isNormal);
        // Both query types report to the same onSkuDetailsResponse, which tells them apart only by
        // each SkuDetails' type.
        billingClient.querySkuDetailsAsync(params, this);

    }


  /**
   * Posts the work to the UI thread and returns at once, so Unity learns of failures only through
   * CallPayFailedToUnity. The product must already be in IapProductIdSkuMap, so querySkuDetails
   * has to have returned it first.
   */
  public void  launchBillingFlow(Activity myActivity,  String productId, String itemId, String uuid)
  {
      myActivity.runOnUiThread(new Runnable() {
          public void run() {

              try {
                  debugPayLog( "launchBillingFlow : productId:" + productId + ", itemId:" + itemId + ", uuid:" + uuid);
                  // Inside the runnable, a missing client returns without notifying Unity.
                  if (billingClient == null) {
                      return;
                  }

                  // This check only logs; the launch is still attempted.
                  if (!billingClient.isReady()) {
                      debugPayLog( "launchBillingFlow: BillingClient is not ready");
                  }

                  // An empty cache fails every product with UnDefineErrorCode before productId is
                  // looked up.
                  if (IapProductIdSkuMap == null || IapProductIdSkuMap.size() <= 0)
                  {
                      debugPayLog("launchBillingFlow: IapProductIdSkuMap is empty");
                      CallPayFailedToUnity(UnDefineErrorCode, "launchBillingFlow failed :Sku IapProductIdSkuMap is empty");
                      return;
                  }
                  debugPayLog("launchBillingFlow: IapProductIdSkuMap count " + IapProductIdSkuMap.size());

                  SkuDetails skuDetails =  IapProductIdSkuMap.get(productId);

                  if (skuDetails != null) {
                      debugPayLog("launchBillingFlow: paying");
                      debugPayLog("launchBillingFlow: =================== sku=" + skuDetails.getSku()
                              + ", type=" + skuDetails.getType());

                      BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                              .setObfuscatedProfileId(itemId)
                              .setObfuscatedAccountId(uuid)
                              .build();
                      debugPayLog("launchBillingFlow: =================== ObfuscatedProfileId=" + itemId
                              + ", ObfuscatedAccountId=" + uuid);

                      // The returned code only says whether the flow could start. An OK launch
                      // reports nothing here; the purchase result arrives later in
                      // onPurchasesUpdated.
                      BillingResult billingResult = billingClient.launchBillingFlow(myActivity, billingFlowParams);

                      int responseCode = billingResult.getResponseCode();
                      debugPayLog("launchBillingFlow: onSkuDetailsResponse3:" + responseCode + " " + billingResult.getDebugMessage());
                      if(responseCode != BillingClient.BillingResponseCode.OK) {
                          CallPayFailedToUnity(responseCode, "launchBillingFlow failed : launch google pay failed ! productId: " + productId + " itemId :" + itemId + " uuid :" + uuid);
                      }
                  }
                  else
                  {
                      debugPayLog("launchBillingFlow: pay skuDetail is null");
                      // Reached when the cache is non-empty but lacks productId, for example when
                      // the id was in neither array given to querySkuDetails.
                      CallPayFailedToUnity(UnDefineErrorCode, "launchBillingFlow failed : current buy productId is not exist ! productId: " + productId + " itemId :" + itemId + " uuid :" + uuid);
                  }

              }
              catch (Exception e)
              {
                  e.printStackTrace();
              }

          }
      });
  }



}
