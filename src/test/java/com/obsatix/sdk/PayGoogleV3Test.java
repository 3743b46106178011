/*
 * Tests PayGoogleV3's static entry points against a test BillingClient. Test hooks set that
 * client's catalogue, stored purchases and the outcome of the next purchase flow. Before each test
 * the BillingClientLifecycle singleton, its static consume and product maps, and the store are
 * reset, so no state crosses tests. Each test stocks the catalogue and starts LaunchActivity with
 * or without a Google Play services package. It then queries sku details, purchases, checks lost
 * orders and consumes, reading Unity messages after idling the main looper.
 */
package com.obsatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.obsatix.notifylib.LaunchActivity;
import com.obsatix.testing.UnityLog;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Google Play billing as Unity drives it through PayGoogleV3's static entry points. */
@RunWith(RobolectricTestRunner.class)
public class PayGoogleV3Test {
    /**
     * One-time products go under "normal" and subscriptions under "subs"; each list produces its
     * own OnQueryedIapList message.
     */
    private static final String QUERY = "{\"normal\":[\"gem_100\"],\"subs\":[\"vip_month\"]}";

    @Before
    public void resetBilling() throws Exception {
        Field instance = BillingClientLifecycle.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Nulling INSTANCE makes the next start build and connect a new lifecycle instead of
        // reusing an earlier test's client.
        instance.set(null, null);
        BillingClientLifecycle.m_toBeConsumed.clear();
        BillingClientLifecycle.IapProductIdSkuMap.clear();
        BillingClient.resetStoreForTest();
    }

    /** Starts the app as Android does, with or without Google Play services on the device. */
    private void startApp(boolean withPlayServices) {
        if (withPlayServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            gms.applicationInfo = new ApplicationInfo();
            gms.applicationInfo.packageName = gms.packageName;
            // A package named com.google.android.gms is what lets billing report ready.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        }
        Robolectric.buildActivity(LaunchActivity.class).setup();
        idle();
    }

    private static void idle() {
        // Billing results are posted to the main looper, so each step idles it before Unity
        // messages are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sellInStore() throws Exception {
        // Entries use the SkuDetails JSON form, where price_amount_micros 990000 is 0.99 in
        // millionths.
        BillingClient.addToCatalogueForTest(new SkuDetails("{\"productId\":\"gem_100\",\"type\":\"inapp\","
                + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
        BillingClient.addToCatalogueForTest(new SkuDetails("{\"productId\":\"vip_month\",\"type\":\"subs\","
                + "\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\","
                + "\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P3D\",\"introductoryPrice\":\"$0.99\","
                + "\"introductoryPricePeriod\":\"P1W\",\"introductoryPriceCycles\":2}"));
    }

    private static JSONObject last(String method) throws Exception {
        List<String> sent = UnityLog.sent(method);
        // Parses the newest message for the method, so a repeated call is judged by its latest
        // outcome.
        return new JSONObject(sent.get(sent.size() - 1));
    }

    @Test
    public void iapIsNotReadyWithoutPlayServices() throws Exception {
        sellInStore();
        startApp(false);

        // Without the services package the client is not ready, and a query sends nothing.
        assertFalse(PayGoogleV3.GetIapReady());
        PayGoogleV3.QuerySkuDetails(QUERY);
        idle();
        assertTrue(UnityLog.sent("OnQueryedIapList").isEmpty());
    }

    @Test
    public void querySkuDetailsSendsPricesOnce() throws Exception {
        sellInStore();
        startApp(true);
        assertTrue(PayGoogleV3.GetIapReady());

        PayGoogleV3.QuerySkuDetails(QUERY);
        idle();
        List<String> lists = UnityLog.sent("OnQueryedIapList");
        // Two messages arrive: the one-time list first, then the subscription list.
        assertEquals(2, lists.size());
        JSONObject gem = new JSONArray(lists.get(0)).getJSONObject(0);
        assertEquals("gem_100", gem.getString("ProductId"));
        assertEquals("$0.99", gem.getString("DisplayPrice"));
        assertEquals("USD", gem.getString("CurrencyCode"));
        // Only subscription entries carry a subs object, filled from the catalogue's period, intro
        // price, intro period and cycle count.
        assertFalse(gem.has("subs"));
        JSONArray subsList = new JSONArray(lists.get(1));
        assertEquals(1, subsList.length());
        JSONObject vip = subsList.getJSONObject(0);
        assertEquals("vip_month", vip.getString("ProductId"));
        assertEquals("$4.99", vip.getString("DisplayPrice"));
        JSONObject subs = vip.getJSONObject("subs");
        assertEquals("P1M", subs.getString("SubscriptionPeriod"));
        assertEquals("$0.99", subs.getString("IntroductoryPrice"));
        assertEquals("P1W", subs.getString("IntroductoryPricePeriod"));
        assertEquals(2, subs.getInt("IntroductoryPriceCycles"));

        // Known skus are not reported again, and a malformed request is dropped.
        PayGoogleV3.QuerySkuDetails(QUERY);
        // The truncated JSON is dropped. The repeated query sends nothing because both skus are
        // already known.
        PayGoogleV3.QuerySkuDetails("{\"normal\":[\"gem_100\"");
        idle();
        assertEquals(2, UnityLog.sent("OnQueryedIapList").size());
    }

    @Test
    public void purchaseOfUnknownOrUnpaidProductFails() throws Exception {
        sellInStore();
        startApp(true);
        PayGoogleV3.QuerySkuDetails(QUERY);
        idle();

        PayGoogleV3.Purchase("gem_999", "item1", "uuid1");
        idle();
        // An id that was never queried fails with -999.
        assertEquals(-999, last("CallPayFailed").getInt("failedType"));

        PayGoogleV3.Purchase("gem_100", "item1", "uuid1");
        idle();
        assertEquals(2, UnityLog.sent("CallPayFailed").size());
        // Unless payNextFlowForTest was called, the store's flow ends as USER_CANCELED, and that
        // response code becomes failedType.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, last("CallPayFailed").getInt("failedType"));
        assertTrue(UnityLog.sent("CallPaySuccess").isEmpty());
    }

    @Test
    public void paidPurchaseIsReportedUntilConsumedOnce() throws Exception {
        sellInStore();
        startApp(true);
        PayGoogleV3.QuerySkuDetails(QUERY);
        idle();

        // Arms the store so the next purchase flow ends paid.
        BillingClient.payNextFlowForTest();
        PayGoogleV3.Purchase("gem_100", "item7", "uuid9");
        idle();
        JSONObject paid = last("CallPaySuccess");
        String orderId = paid.getString("OrderId");
        assertEquals("gem_100", paid.getString("ProductId"));
        assertFalse(paid.getBoolean("isSubs"));
        JSONObject signData = new JSONObject(paid.getString("SignData"));
        assertEquals(orderId, signData.getString("orderId"));
        assertEquals("item7", signData.getString("obfuscatedProfileId"));
        assertEquals("uuid9", signData.getString("obfuscatedAccountId"));
        assertTrue(UnityLog.sent("CallPayFailed").isEmpty());

        // Still owned and unconsumed, so a lost-order check reports it again.
        PayGoogleV3.QueryLosterOrder();
        idle();
        assertEquals(2, UnityLog.sent("CallPaySuccess").size());
        assertEquals(orderId, last("CallPaySuccess").getString("OrderId"));

        PayGoogleV3.ConsumeCallback(orderId, 1);
        idle();
        // A code of 0 in LogTrackToUnity marks the consume as done.
        assertEquals(0, last("LogTrackToUnity").getInt("code"));

        PayGoogleV3.ConsumeCallback(orderId, 1);
        idle();
        // A second consume of the same order logs -999, because it is no longer held for
        // consuming.
        assertEquals(-999, last("LogTrackToUnity").getInt("code"));

        // Consumed, so nothing is left to re-send.
        PayGoogleV3.QueryLosterOrder();
        idle();
        assertEquals(2, UnityLog.sent("CallPaySuccess").size());
    }

    @Test
    public void paidSubscriptionIsAcknowledgedAndStaysOwned() throws Exception {
        sellInStore();
        startApp(true);
        PayGoogleV3.QuerySkuDetails(QUERY);
        idle();

        BillingClient.payNextFlowForTest();
        PayGoogleV3.Purchase("vip_month", "item7", "uuid9");
        idle();
        // For a subscription the same call acknowledges rather than consumes: it logs code 0 and
        // the purchase stays listed.
        PayGoogleV3.ConsumeCallback(last("CallPaySuccess").getString("OrderId"), 1);
        idle();
        assertEquals(0, last("LogTrackToUnity").getInt("code"));
        // A new client reads the same test store, which only the per-test reset clears.
        BillingClient store = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).enablePendingPurchases().build();
        assertEquals(1, store.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().size());
    }
}
