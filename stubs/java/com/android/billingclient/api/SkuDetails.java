// Stand-in for the Google Play Billing library's SkuDetails
// (com.android.billingclient.api.SkuDetails): a product of the store's catalogue, kept as its
// JSON; every getter reads that JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a product's JSON but, unlike the Play Billing library's SkuDetails, offers no
 * getOriginalJson, getTitle, getDescription or getPriceAmountMicros.
 */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getType() {
        return parsedJson.optString("type");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }

    public String getPriceCurrencyCode() {
        return parsedJson.optString("price_currency_code");
    }

    public String getSubscriptionPeriod() {
        return parsedJson.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return parsedJson.optString("freeTrialPeriod");
    }

    public String getIntroductoryPrice() {
        return parsedJson.optString("introductoryPrice");
    }

    public String getIntroductoryPricePeriod() {
        return parsedJson.optString("introductoryPricePeriod");
    }

    public int getIntroductoryPriceCycles() {
        return parsedJson.optInt("introductoryPriceCycles");
    }
}
