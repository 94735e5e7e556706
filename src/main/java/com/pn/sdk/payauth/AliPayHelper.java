package com.pn.sdk.payauth;

import android.app.Activity;
import android.text.TextUtils;

import com.pn.sdk.model.PayOrder;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts Alipay payments off the main thread and parses the paid amount from the order string.
 */
public class AliPayHelper {



    /**
     * orderInfo goes unchanged to payV2, and the amount is parsed from it on success. The decoded
     * copy is only logged.
     */
    public static void pay(final Activity activity, final String orderInfo, final PayOrder payOrder) {
        Logger.debug("PnSDK AliPayHelper", "aliPay()");
        String decodedOrderInfo = UrlUtil.decode(orderInfo);
        Logger.infoIfDebug("PnSDK AliPayHelper", "aliPay(),decodeOrderInfo: " + decodedOrderInfo);
        Logger.infoIfDebug("PnSDK AliPayHelper", "aliPay(),orderInfo: " + orderInfo);
        Runnable payRunnable = new AliPayRunnable(activity,orderInfo,payOrder);
        // payV2 blocks until the user finishes, so it must not run on the UI thread.
        Thread payThread = new Thread(payRunnable);
        Logger.debug("PnSDK AliPayHelper", "aliPay(),payThread.start() 执行任务");
        payThread.start();
    }

    /***
     * 从阿里支付订单信息中提取价格
     * @param orderInfo alipay支付的订单信息（各参数值为 URL 编码）
     * @return 并取出总金额
     */
    static String getTotalAmount(String orderInfo) {
        Logger.verbose("PnSDK AliPayHelper", "**--getAmountOrderInfo()--**");
        if (TextUtils.isEmpty(orderInfo)) {
            Logger.debug("PnSDK AliPayHelper", "getAmountOrderInfo()>>" + "orderInfo is empty!");
            return "";
        }

        // Both keys must appear somewhere in the string, otherwise "" is returned. Example:
        // "app_id=1&biz_content=%7B%22total_amount%22%3A%220.01%22%7D&sign=x" gives "0.01".
        if (!orderInfo.contains("total_amount") || !orderInfo.contains("biz_content")) {
            Logger.debug("PnSDK AliPayHelper", "getAmountOrderInfo()>>" + "订单信息 不包含金额");
            return "";
        }
        String[] infos = orderInfo.split("&");
        if (infos == null) {
            Logger.debug("PnSDK AliPayHelper", "getAmountOrderInfo()>>" + "infos is null!");
            return "";
        }

        String total_amount = "";
        for (int i = 0; i < infos.length; i++) {
            Logger.debug("PnSDK AliPayHelper", "getAmountOrderInfo()>>infos[" + i + "]" + infos[i]);
            // Only the first segment containing biz_content is used. The loop returns here whether
            // or not parsing worked.
            if (infos[i].contains("biz_content")) {
                try {
                    // The value is everything after the first '=', decoded only after the split,
                    // so '=' and '&' inside the JSON stay in it.
                    String biz_content_json = UrlUtil.decode(infos[i].substring(infos[i].indexOf("=") + 1));
                    Logger.debug("PnSDK AliPayHelper", "getAmountOrderInfo()>>biz_content: " + biz_content_json);
                    JSONObject jsonObject = new JSONObject(biz_content_json);
                    total_amount = jsonObject.getString("total_amount");
                    Logger.debug("PnSDK AliPayHelper", "getAmountOrderInfo()>>total_amount: " + total_amount);

                } catch (JSONException e) {
                    Logger.debug("PnSDK AliPayHelper", "getAmountOrderInfo()>>" + "get total_amount error");
                    e.printStackTrace();
                }
                return total_amount;
            }
        }
        Logger.debug("PnSDK AliPayHelper", "getAmountOrderInfo() end");
        return total_amount;
    }
}
