/*
 * Robolectric tests check what Payment sends to Unity, as UnityLog records it. A callback raised
 * on another thread arrives only once the main looper runs. Success and price-list messages are
 * JSON with a fixed field order and a PayChannel per store. The target object can be switched and
 * then restored. Each test first builds and sets up LaunchActivity.
 */
package com.obsatix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obsatix.notifylib.LaunchActivity;
import com.obsatix.testing.UnityLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Test
    public void sendersReachUnityOnTheActivityThreadAndTheChosenObject() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // isInitSucessPlantformIap is false right after setup.
        assertFalse(activity.isInitSucessPlantformIap());

        // callPayFailed is called off the main thread, and join makes sure the call has returned
        // before the checks run.
        Thread billing = new Thread(() -> Payment.callPayFailed(6, "declined"));
        billing.start();
        billing.join();
        // Nothing has been sent yet; the message waits on the main looper until idle runs it.
        assertTrue(UnityLog.sent("CallPayFailed").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The failure carries PayChannel 1, and failedType and failedMsg hold the arguments as
        // given.
        assertEquals(Collections.singletonList("{\"PayChannel\":1,\"failedType\":6,\"failedMsg\":\"declined\"}"),
                UnityLog.sent("CallPayFailed"));

        // The two booleans are swapped between the calls, which shows that isSubs comes from the
        // seventh argument and autoRenewing from the eighth.
        Payment.callPaySuccess("o1", "t1", "p1", "d1", "s1", "g1", true, false);
        Payment.callPaySuccess("o2", "t2", "p2", "d2", "s2", "g2", false, true);
        List<String> paid = UnityLog.sent("CallPaySuccess");
        assertEquals("{\"PayChannel\":1,\"PayWay\":0,\"OrderId\":\"o1\",\"PurchaseTime\":\"t1\",\"ProductId\":\"p1\",\"DevelopPayload\":\"d1\","
                + "\"SignData\":\"s1\",\"Signature\":\"g1\",\"isSubs\":true,\"autoRenewing\":false}", paid.get(0));
        assertTrue(paid.get(1).endsWith("\"isSubs\":false}"));

        // finally restores GameRoot, so later sends go to the default object even if this send
        // throws.
        try {
            Payment.SetCallbackUnityDisplayName("Shop");
            Payment.LogTrackToUnity("consumed o1");
        } finally {
            Payment.SetCallbackUnityDisplayName("GameRoot");
        }
        assertEquals(Collections.singletonList("consumed o1"), UnityLog.sent("Shop", "LogTrackToUnity"));
        // The default object received nothing, so changing the name redirects messages rather than
        // copying them.
        assertTrue(UnityLog.sent("LogTrackToUnity").isEmpty());
    }

    @Test
    public void priceListAndStoreSuccessesCarryEveryField() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        PurchasePriceInfo gems = new PurchasePriceInfo();
        gems.ProductId = "gems";
        gems.DisplayPrice = "$1.99";
        gems.CurrencyCode = "USD";
        PurchasePriceInfo vip = new PurchasePriceInfo();
        vip.ProductId = "vip";
        vip.DisplayPrice = "$4.99";
        vip.CurrencyCode = "USD";
        vip.IsSubscription = true;
        vip.FreeTrialPeriod = "P3D";
        vip.SubscriptionPeriod = "P1M";
        vip.IntroductoryPrice = "$0.99";
        vip.IntroductoryPricePeriod = "P1W";
        vip.IntroductoryPriceCycles = 2;
        // Only the subscription gets a subs object with its trial, period and introductory fields;
        // gems leaves them out entirely.
        Payment.OnQueryedIapList(Arrays.asList(gems, vip));
        assertEquals(Collections.singletonList("[{\"ProductId\":\"gems\",\"DisplayPrice\":\"$1.99\",\"CurrencyCode\":\"USD\"},"
                + "{\"ProductId\":\"vip\",\"DisplayPrice\":\"$4.99\",\"CurrencyCode\":\"USD\",\"subs\":{\"FreeTrialPeriod\":\"P3D\","
                + "\"SubscriptionPeriod\":\"P1M\",\"IntroductoryPrice\":\"$0.99\",\"IntroductoryPricePeriod\":\"P1W\",\"IntroductoryPriceCycles\":2}}]"),
                UnityLog.sent("OnQueryedIapList"));

        Payment.nativeCallPaySuccessAmazon("a1", "t1", "gems", "CONSUMABLE", "amz");
        Payment.nativeCallPaySuccessSamsung("s9", "o9", "vip");
        // Amazon uses PayChannel 3 and Samsung uses 4. Samsung's first argument comes back as
        // PurchaseId and its second as OrderId.
        assertEquals(Arrays.asList(
                "{\"PayChannel\":3,\"OrderId\":\"a1\",\"PurchaseTime\":\"t1\",\"ProductId\":\"gems\",\"ProductType\":\"CONSUMABLE\",\"AmazonUserId\":\"amz\"}",
                "{\"PayChannel\":4,\"OrderId\":\"o9\",\"ProductId\":\"vip\",\"PurchaseId\":\"s9\"}"), UnityLog.sent("CallPaySuccess"));
    }
}
