/*
 * Runnable that queryProducts hands to runWhenConnected. Once the client is connected, it asks for
 * the details of every sku as an in-app ("inapp") product and passes the answer to
 * ConsumableQueryListener. It keeps the manager, the caller's callback and the sku list for the
 * rest of the query chain.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.QueryProductDetailsParams;
import com.pn.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

class ConsumableQueryTask implements Runnable {
    final BillingManager manager;
    final ProductQueryListener callback;
    /**
     * A raw list; run casts each element to String, so every element must be a String.
     */
    final List skus;

    ConsumableQueryTask(BillingManager billingManager, ProductQueryListener listener, List skuList) {
        this.manager = billingManager;
        this.callback = listener;
        this.skus = skuList;
    }

    @Override
    public void run() {
        // If the client was released before this task ran, the caller gets null. During a
        // purchase, the restart message with code "11" is also shown.
        if (manager.billingClient == null) {
            Logger.error("PnSDK BillingManager", "查询充值项>>billingClient为null，监听器返回null,并提示重新游戏。");
            manager.showRestartError("11");
            callback.onProductsQueried(null);
            return;
        }

        Logger.debug("PnSDK BillingManager", "查询充值项>>开始查询消费项...");

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (Object sku : skus) {
            String item = (String) sku;

            Logger.debug("PnSDK BillingManager", "查询充值项>>productId:" + item);

            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(item).setProductType("inapp").build();
            productList.add(product);
        }


        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // Reads the manager's package-visible client field directly; the result continues in
        // ConsumableQueryListener.
        manager.billingClient.queryProductDetailsAsync(params, new ConsumableQueryListener(this));
    }
}
