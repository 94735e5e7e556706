/*
 * Single-method callback with one boolean; WeChatPay.pay invokes it before sending any request.
 */
package com.pn.sdk.wechat;

/**
 * 微信支付前回调微信是否已安装。
 */
public interface WeChatInstallCallback {
    void onResult(boolean installed);
}
