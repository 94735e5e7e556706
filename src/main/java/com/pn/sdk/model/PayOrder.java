/*
 * Carries one channel payment from its start to its end, with two shapes: the first constructor
 * sets price and the install callback and leaves callback null, the second sets callback and
 * leaves price at 0 and installCallback null. All fields are public and can be changed after
 * construction.
 */
package com.pn.sdk.model;

import com.pn.sdk.payauth.PayCallback;
import com.pn.sdk.wechat.WeChatInstallCallback;

/**
 * 一笔渠道支付(支付宝/微信)的订单信息，支付结束时用于打点、广播和回调。
 */
public class PayOrder {
    public String productId;
    public String orderId;
    public int price;
    public WeChatInstallCallback installCallback;
    public PayCallback callback;

    public PayOrder(String productId, String orderId, int price, WeChatInstallCallback installCallback) {
        this.productId = productId;
        this.orderId = orderId;
        this.price = price;
        this.installCallback = installCallback;
    }

    public PayOrder(String productId, String orderId, PayCallback callback) {
        this.productId = productId;
        this.orderId = orderId;
        this.callback = callback;
    }
}
