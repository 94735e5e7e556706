/*
 * Runnable that opens the products page, the last fallback of queryProducts. It creates a
 * ProductsWebView bound to this task, registers a JsApiBridge under "PnSDKNative" and loads the
 * bundled products page. The page's results come back through ProductsWebView.onProductsLoaded to
 * the callback held here.
 */
package com.pn.sdk.billing;

import com.pn.sdk.d.PnApplication;
import com.pn.sdk.wrappWebview.JsApiBridge;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.List;

class ProductsPageTask implements Runnable {
    final BillingManager manager;
    final List skus;
    final ProductQueryListener callback;


    ProductsPageTask(BillingManager billingManager, List skuList, ProductQueryListener listener) {

        this.manager = billingManager;
        this.skus = skuList;
        this.callback = listener;
    }

    @Override
    public void run() {

        // Built with the application context rather than the Activity. The view gets this task so
        // it can read the skus and the callback later.
        PnWebView wv = new ProductsWebView(this, PnApplication.application);
        wv.addJavascriptInterface(new JsApiBridge(wv, null), "PnSDKNative");
        wv.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/products.html");
    }
}
