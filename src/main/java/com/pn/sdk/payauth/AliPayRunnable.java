/*
 * Runs the blocking Alipay PayTask.payV2 call off the main thread for AliPayHelper.pay. It then
 * posts the result map to PayResultRunnable on the activity's UI thread, passing itself so the
 * handler can read the activity, order info and order.
 */
package com.pn.sdk.payauth;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.pn.sdk.model.PayOrder;
import com.pn.sdk.util.Logger;

import java.util.Map;

final class AliPayRunnable implements Runnable {
    final Activity activity;
    final String orderInfo;
    final PayOrder payOrder;

    AliPayRunnable(Activity activity, String orderInfo, PayOrder payOrder) {
        this.activity = activity;
        this.orderInfo = orderInfo;
        this.payOrder = payOrder;
    }

    @Override
    public void run() {
        Logger.debug("PnSDK AliPayHelper", "aliPay(),执行阿里支付");
        PayTask payTask = new PayTask(activity);
        // True asks the SDK to show its loading indicator while paying.
        Map<String, String> payResult = payTask.payV2(orderInfo, true);
        Logger.debug("PnSDK AliPayHelper", "aliPay(),payV2 result: " + payResult
                .toString());
        activity.runOnUiThread(new PayResultRunnable(AliPayRunnable.this, payResult));
    }
}
