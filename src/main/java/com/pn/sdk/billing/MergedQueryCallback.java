/*
 * Final step after a successful in-app query: combines the formatted in-app details with the
 * subscription details and passes them to the caller's callback. In-app items come first and
 * subscriptions are appended. With no in-app items, the subscription list is passed as it is. With
 * neither, the products page is opened, and its result reaches the same callback.
 */
package com.pn.sdk.billing;

import com.pn.sdk.util.Logger;

import java.util.List;

class MergedQueryCallback implements ProductQueryListener {
    final ConsumableQueryListener listener;
    /**
     * The raw ProductDetails list from the in-app query; it is formatted only when it is
     * non-empty.
     */
    final List productDetailsList;

    MergedQueryCallback(ConsumableQueryListener consumableQueryListener, List list) {

        this.listener = consumableQueryListener;
        this.productDetailsList = list;
    }

    @Override
    public void onProductsQueried(List<PnProductDetails> subList) {

        ConsumableQueryTask task = listener.task;
        // 判断是否有消费项
        if (task.manager.hasItems(productDetailsList)) {
            // 合并列表
            List<PnProductDetails> newList = PriceFormatter.format(productDetailsList);

            Logger.debug("PnSDK BillingManager", "查询到消费项，消费项列表：" + newList.toString());

            if (task.manager.hasItems(subList)) {
                Logger.debug("PnSDK BillingManager", "查询到订阅项，订阅项列表：" + subList.toString());
                newList.addAll(subList);
            }

            Logger.debug("PnSDK BillingManager", "返回列表: " + newList.toString());

            task.callback.onProductsQueried(newList);
            return;
        }

        // 判断是否有订阅项
        if (task.manager.hasItems(subList)) {
            Logger.debug("PnSDK BillingManager", "未查到消费项，只返回订阅项列表。");
            task.callback.onProductsQueried(subList);
            return;
        }

        Logger.warn("PnSDK BillingManager", "未查到消费项和订阅项。执行页面查询...");
        task.manager.openProductsPage(task.skus, task.callback);
    }
}
