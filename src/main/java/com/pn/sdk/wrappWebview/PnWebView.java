/*
 * WebView subclass with JavaScript, DOM storage and file access turned on, and with hooks for
 * subclasses to override: onPageReady after each load, onInit and onProductsLoaded. It also
 * carries an opaque pageData string that callers set and read.
 */
package com.pn.sdk.wrappWebview;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.billing.PnProductDetails;
import com.pn.sdk.util.Logger;

import java.util.List;

/**
 * SDK 的网页容器。页面加载完成 -> onPageReady()；页面调用 init -> onInit() -> display()。
 * 后台页面（不显示的页面）重写其中一步即可保持隐藏。
 */
public class PnWebView extends WebView {

    private static final String TAG = "PnSDK PnWebView";

    private String pageData;

    public PnWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.debug(TAG, "onPageFinished: " + url);
                // onPageFinished can fire more than once for one page, for example after a
                // redirect, so overrides of onPageReady must tolerate repeated calls.
                onPageReady();
            }
        });
    }

    public void setPageData(String pageData) {
        this.pageData = pageData;
    }

    public String getPageData() {
        return pageData;
    }

    /**
     * 页面加载完成
     */
    public void onPageReady() {
    }

    /**
     * 页面调用 init 后执行，默认显示页面
     */
    public void onInit() {
        display();
    }

    /**
     * 显示在创建它的 Activity 之上（Fragment 中的页面已有父布局，只设为可见）
     */
    public void display() {
        Context context = getContext();
        // The parent check keeps repeated display calls from adding the view twice. With a
        // non-Activity context the view is only made visible.
        if (getParent() == null && context instanceof Activity) {
            Logger.debug(TAG, "display() over " + context);
            ((Activity) context).addContentView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setVisibility(VISIBLE);
    }

    /**
     * 页面返回的商品项信息
     */
    public void onProductsLoaded(List<PnProductDetails> productDetailsList) {
        Logger.debug(TAG, "onProductsLoaded: " + (productDetailsList == null ? 0 : productDetailsList.size()));
    }

    public void sendProductDetails(List<PnProductDetails> productDetailsList) {
        // Forwards to the overridable hook. The base hook only logs the list size and counts null
        // as 0.
        onProductsLoaded(productDetailsList);
    }

    @Deprecated
    public void sendSkuDetails(List<SkuDetails> skuDetailsList) {
        // Logs the size only; nothing is passed on to onProductsLoaded.
        Logger.debug(TAG, "sendSkuDetails: " + (skuDetailsList == null ? 0 : skuDetailsList.size()));
    }
}
