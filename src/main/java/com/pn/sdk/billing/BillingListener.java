/*
 * Callbacks carry the billing library's Purchase objects and raw int response codes.
 * onConsumeFinished pairs each result with its purchase token, so the receiver can match it to the
 * purchase it consumed.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

/**
 * BillingManager's reports to the payment page's bridge: purchase updates, errors (raw response
 * codes), connection changes, consume results and the start of a purchase flow.
 */
public interface BillingListener {
    public void onPurchaseUpdated(Purchase purchase);
    public void onBillingError(int responseCode);
    public void onConnectionChanged(boolean connected);
    public void onPurchaseFlowStarted();
    public void onConsumeFinished(String purchaseToken, int responseCode);
}
