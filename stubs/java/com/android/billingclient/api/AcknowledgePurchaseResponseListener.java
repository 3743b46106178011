// Stand-in for the Google Play Billing library's AcknowledgePurchaseResponseListener
// (com.android.billingclient.api.AcknowledgePurchaseResponseListener).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
