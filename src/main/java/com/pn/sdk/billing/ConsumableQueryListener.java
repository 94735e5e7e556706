/*
 * Handles the in-app product details for one queryProducts run and always follows with a
 * subscription query for the same skus. If the in-app query failed, the subscription result goes
 * to SubscriptionFallbackCallback. If it succeeded, the in-app list goes to MergedQueryCallback to
 * be combined with the subscriptions. Both callbacks reach the manager, the skus and the caller's
 * callback through this object's task field.
 */
package com.pn.sdk.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.pn.sdk.util.Logger;

import java.util.List;

class ConsumableQueryListener implements ProductDetailsResponseListener {

    final ConsumableQueryTask task;

    ConsumableQueryListener(ConsumableQueryTask task) {
        this.task = task;
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
        // 消费项查询返回码不为ok时，只查询订阅项
        if (billingResult.getResponseCode() != 0) {
            Logger.warn("PnSDK BillingManager", "查询充值项>>消费项查询失败，开始查询订阅项");
            task.manager.querySubscriptions(task.skus, new SubscriptionFallbackCallback(this));
            return;
        }

        Logger.debug("PnSDK BillingManager", "消费项查询结束，开始查询订阅项...");
        // An empty but successful in-app list still goes to MergedQueryCallback. With no in-app
        // items, that callback acts like the fallback.
        task.manager.querySubscriptions(task.skus, new MergedQueryCallback(this, productDetailsList));
    }
}
