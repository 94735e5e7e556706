/*
 * Callback for a purchase query; null means nothing is left to consume or acknowledge.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Gets the unconsumed in-app purchases and unacknowledged subscriptions, or null when none.
 */
public interface PurchaseQueryCallback {
    public void onPurchasesQueried(List<Purchase> purchases);
}
