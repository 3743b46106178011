// Stand-in for the Google Play Billing library's BillingClient
// (com.android.billingclient.api.BillingClient), v3 API. It plays the store on the device: a
// catalogue of SkuDetails and the purchases the user owns, shared by every client. The catalogue
// is empty, nothing is owned and every billing flow ends unpaid (USER_CANCELED) until a test
// calls addToCatalogueForTest or payNextFlowForTest; no app code calls them. A paid flow makes a
// PURCHASED Purchase (as JSON, unsigned: the signature is empty) that stays owned until consumed;
// a subscription cannot be consumed, only acknowledged, and stays owned.
// Asynchronous answers are posted to the main looper, as the library delivers them on the main
// thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The store: catalogue entries in the order added, owned purchases (and their sku type) by token.
    private static final List<SkuDetails> catalogue = new ArrayList<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Map<String, String> ownedType = new LinkedHashMap<>();
    private static boolean nextFlowPaid = false;
    private static int orderCount = 0;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Test hook: puts a product into the store's catalogue. */
    public static void addToCatalogueForTest(SkuDetails skuDetails) {
        catalogue.add(skuDetails);
    }

    /** Test hook: the next billing flow ends paid instead of canceled. */
    public static void payNextFlowForTest() {
        nextFlowPaid = true;
    }

    /** Test hook: empties the catalogue and the owned purchases, and makes flows unpaid again. */
    public static void resetStoreForTest() {
        catalogue.clear();
        owned.clear();
        ownedType.clear();
        nextFlowPaid = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers whether or not the client is connected; the library answers SERVICE_DISCONNECTED
     * when it is not ready.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
            if (skuType.equals(ownedType.get(entry.getKey()))) {
                purchases.add(entry.getValue());
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : catalogue) {
            if (skuDetails.getType().equals(params.skuType) && params.skusList.contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /** Answers OK at once; the outcome of the flow reaches the PurchasesUpdatedListener later. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean paid = nextFlowPaid;
        nextFlowPaid = false;
        if (!paid) {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null));
        } else {
            Purchase purchase;
            try {
                purchase = makePurchase(params);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            mainHandler.post(() -> {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            });
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result;
        if (SkuType.SUBS.equals(ownedType.get(params.purchaseToken))) {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "A subscription cannot be consumed");
        } else if (owned.remove(params.purchaseToken) != null) {
            ownedType.remove(params.purchaseToken);
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        }
        mainHandler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // The owned purchase is left as it was, so unlike the store it is never recorded as
        // acknowledged.
        BillingResult result = owned.containsKey(params.purchaseToken)
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** Makes the purchase a paid flow ends in, with a fresh order id and token, and owns it. */
    private Purchase makePurchase(BillingFlowParams params) throws JSONException {
        String type = params.skuDetails.getType();
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        orderCount++;
        json.put("orderId", String.format("GPA.0000-0000-0000-%05d", orderCount));
        json.put("packageName", context.getPackageName());
        json.put("productId", params.skuDetails.getSku());
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", token);
        json.put("obfuscatedAccountId", params.obfuscatedAccountId);
        json.put("obfuscatedProfileId", params.obfuscatedProfileId);
        json.put("autoRenewing", SkuType.SUBS.equals(type));
        Purchase purchase = new Purchase(json.toString(), "");
        owned.put(token, purchase);
        ownedType.put(token, type);
        return purchase;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled = false;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        /** Like the library, refuses a client that does not enable pending purchases. */
        public BillingClient build() {
            // Unlike the library, which also refuses a client built without a purchases-updated
            // listener, a missing listener is accepted here.
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(context, listener);
        }
    }
}
