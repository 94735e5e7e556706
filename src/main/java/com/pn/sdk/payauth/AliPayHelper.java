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
     * orderInfo goes unchanged to payV2. The decoded copy is kept only for amount parsing on
     * success.
     */
    public static void pay(final Activity activity, final String orderInfo, final PayOrder payOrder) {
        Logger.debug("PnSDK AliPayHelper", "aliPay()");
        String orderInfo_urlEncode = UrlUtil.decode(orderInfo);
        Logger.infoIfDebug("PnSDK AliPayHelper", "aliPay(),decodeOrderInfo: " + orderInfo_urlEncode);
        Logger.infoIfDebug("PnSDK AliPayHelper", "aliPay(),orderInfo: " + orderInfo);
        Runnable payRunnable = new AliPayRunnable(activity,orderInfo,payOrder,orderInfo_urlEncode);
        // payV2 blocks until the user finishes, so it must not run on the UI thread.
        Thread payThread = new Thread(payRunnable);
        Logger.debug("PnSDK AliPayHelper", "aliPay(),payThread.start() 执行任务");
        payThread.start();
    }

    /***
     * 从阿里支付订单信息中提取价格
     * @param orderInfo alipay支付的订单信息
     * @return 并取出总金额
     */
    static String getTotalAmount(String orderInfo) {
        Logger.verbose("PnSDK AliPayHelper", "**--getAmountOrderInfo()--**");
        if (TextUtils.isEmpty(orderInfo)) {
            Logger.debug("PnSDK AliPayHelper", "getAmountOrderInfo()>>" + "orderInfo is empty!");
            return "";
        }

        // Both keys must appear somewhere in the string, otherwise "" is returned. Example:
        // "app_id=1&biz_content={"total_amount":"0.01"}&sign=x" gives "0.01".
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
                    // Takes the text between the first and second '=', so a JSON value holding '='
                    // is cut short there.
                    String biz_content_json = infos[i].split("=")[1];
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
