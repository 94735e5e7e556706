/*
 * Handles a payV2 result map on the UI thread. Status 9000 counts as paid: the amount is tracked,
 * a payment-end broadcast is sent and onSuccess is called. Any other status calls onCancel and
 * broadcasts with an empty last argument. With a null order only logging happens.
 */
package com.pn.sdk.payauth;

import android.text.TextUtils;

import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.report.DataHelper;
import com.pn.sdk.util.Logger;

import java.util.Map;

class PayResultRunnable implements Runnable {
    final AliPayRunnable outer;
    final Map payResult;

    PayResultRunnable(AliPayRunnable outer, Map payResult) {
        this.outer = outer;
        this.payResult = payResult;
    }

    @Override
    public void run() {
        AliPayResult aliPayResult = new AliPayResult(payResult);
        aliPayResult.getResult();
        String resultStatus = aliPayResult.getResultStatus();
        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            Logger.verbose("PnSDK AliPayHelper", "aliPay(),支付成功！payResult: " + aliPayResult);
            if (outer.payOrder != null) {
                String price = AliPayHelper.getTotalAmount(outer.orderInfo);
                // An order info without a readable amount gives "", tracked as 0, which
                // trackPayment sends to no tracker.
                DataHelper.trackPayment(outer.activity, outer.payOrder.orderId, TextUtils.isEmpty(price) ? 0 : Float.valueOf(price), outer.payOrder.productId, "cn", "alipay");
                Logger.info("PnSDK AliPayHelper", "支付宝支付成功，发送广播");
                // Success passes productId as both the first and last broadcast arguments; the
                // failure branch leaves the last one empty.
                PnSdkApi.getInstance().sendPaymentEndBroadcast(outer.payOrder.productId, "", outer.payOrder.orderId,
                        outer.payOrder.productId);
                outer.payOrder.callback.onSuccess();
            }
        } else {
            Logger.error("PnSDK AliPayHelper", "aliPay(),支付失败！" + aliPayResult);
            if (outer.payOrder != null) {
                // Unlike success, the callback runs here before the broadcast is sent.
                outer.payOrder.callback.onCancel();
                Logger.error("PnSDK AliPayHelper", "支付宝支付失败，发送广播");
                PnSdkApi.getInstance().sendPaymentEndBroadcast(outer.payOrder.productId, "", outer.payOrder.orderId, "");
            }
        }
    }
}
