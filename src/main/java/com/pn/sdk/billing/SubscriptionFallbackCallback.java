/*
 * Handles the subscription result after the in-app query failed. A non-empty subscription list
 * goes to the caller; otherwise the products page is opened with the same skus and callback.
 */
package com.pn.sdk.billing;

import com.pn.sdk.util.Logger;

import java.util.List;

class SubscriptionFallbackCallback implements ProductQueryListener {
    final ConsumableQueryListener listener;

    SubscriptionFallbackCallback(ConsumableQueryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProductsQueried(List<PnProductDetails> subList) {
        // 判断是否有订阅项
        if (listener.task.manager.hasItems(subList)) {
            Logger.warn("PnSDK BillingManager", "查询充值项>>消费项查询失败，只查询到订阅项。返回订阅项列表。");
            listener.task.callback.onProductsQueried(subList);
            return;
        }

        Logger.warn("PnSDK BillingManager", "查询充值项>>消费项查询失败，也未获得订阅项。执行页面查询...");
        ConsumableQueryTask task = listener.task;
        task.manager.openProductsPage(task.skus, task.callback);
    }
}
