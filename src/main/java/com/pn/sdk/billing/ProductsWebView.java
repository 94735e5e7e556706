/*
 * WebView for the products page. When the page is ready, it sends the task's skus as JSON; when
 * the page reports loaded products, it forwards them to the task's callback.
 */
package com.pn.sdk.billing;

import android.content.Context;

import com.pn.sdk.util.Logger;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProductsWebView extends PnWebView {

    final ProductsPageTask task;

    ProductsWebView(ProductsPageTask task, Context context) {
        super(context);
        this.task = task;
    }

    @Override
    public void onPageReady() {
        // Example: skus "a" and "b" become {"productIdentifiers":["a","b"]}; a null or empty list
        // sends an empty array.
        String jsonStr;

        JSONArray productIds = new JSONArray();
        List skuList = task.skus;

        if (skuList == null || skuList.isEmpty()) {
            Logger.debug("PnSDK BillingManager", "skuList isEmpty");
        } else {
            Logger.debug("PnSDK BillingManager", "skuList: " + skuList.toString());

            for (int i = 0; i < skuList.size(); i++) {
                productIds.put(skuList.get(i));
            }
        }

        JSONObject param = new JSONObject();

        try {
            param.put("productIdentifiers", productIds);
            jsonStr = param.toString();
        } catch (JSONException e) {
            jsonStr = "";
            e.printStackTrace();
        }

        Logger.debug("PnSDK BillingManager", "jsonStr to js: " + jsonStr);
        setPageData(jsonStr);
    }

    @Override
    public void onProductsLoaded(List<PnProductDetails> productDetailsList) {

        // The base handling runs first and the callback second; a null callback only skips the
        // hand-off.
        super.onProductsLoaded(productDetailsList);

        if (task.callback != null) {
            task.callback.onProductsQueried(productDetailsList);
        }
    }
}
