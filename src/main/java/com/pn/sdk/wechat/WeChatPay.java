/*
 * Runs WeChat login authorization and payment through the WeChat open SDK. init creates the shared
 * IWXAPI. auth and pay send a request and park the caller's LoginCallback or PayOrder in a static
 * field. handleIntent later matches the returned response to whatever is parked, so only one login
 * and one payment can wait at a time, and a newer request replaces the one parked before it. Every
 * payment outcome, including a local failure before sending, ends in payEnded.
 */
package com.pn.sdk.wechat;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.model.PayOrder;
import com.pn.sdk.report.DataHelper;
import com.pn.sdk.report.LoginCallback;
import com.pn.sdk.util.ErrorReporter;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录授权和微信支付。微信的结果回到应用的 wxapi 回调页面（WXEntryActivity / WXPayEntryActivity），
 * 它把自己交给 handleIntent，结果再交给等待中的 LoginCallback 或 PayOrder。
 */
public class WeChatPay {
    private static final String TAG = "PnSDK WeChatPay";

    /**
     * Null until init runs. isInstalled checks it, so auth and pay only use it after that check
     * passes, and handleIntent returns early while it is null.
     */
    private static IWXAPI api;
    private static LoginCallback loginCallback;
    private static PayOrder payOrder;

    public static String getAppId() {
        return PnConfig.getConfig("wechat_appid");
    }

    public static void init(Context context) {
        String appId = getAppId();
        // The third argument asks the SDK to check signatures. The registerApp result is only
        // logged, so a failed registration does not block later calls.
        api = WXAPIFactory.createWXAPI(context, appId, true);
        boolean registered = api.registerApp(appId);
        Logger.debug(TAG, "init(),微信注册appid: " + registered);
    }

    public static boolean isInstalled() {
        return api != null && api.isWXAppInstalled();
    }

    /**
     * 微信授权登录，授权码（code）作为openid回给loginCallback。
     */
    public static void auth(String state, LoginCallback callback) {
        Logger.debug(TAG, "auth(" + state + ")");
        if (!isInstalled()) {
            Logger.error(TAG, "auth(),微信未安装");
            callback.onResult(false, "", "", "", "微信未安装");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        // The callback is parked before sendReq so that the response can find it. If the send
        // fails it is cleared again, so no stale callback is left to receive a later response.
        loginCallback = callback;
        if (!api.sendReq(req)) {
            Logger.error(TAG, "auth(),发送微信授权请求失败");
            loginCallback = null;
            callback.onResult(false, "", "", "", "微信授权失败");
        }
    }

    /**
     * orderInfo 为服务器返回的微信支付参数（appid, partnerid, prepayid, package, noncestr, timestamp, sign）。
     */
    public static void pay(String orderInfo, PayOrder order) {
        Logger.debug(TAG, "pay(),orderInfo: " + orderInfo);
        boolean installed = isInstalled();
        // The install callback always fires first, with true or false. When WeChat is missing the
        // method returns without calling payEnded, so no payment-end broadcast is sent.
        order.installCallback.onResult(installed);
        if (!installed) {
            return;
        }
        PayReq req = new PayReq();
        try {
            // Every key is required. getString throws on a missing one, and the catch then ends
            // the payment as failed, with a null activity.
            JSONObject json = new JSONObject(orderInfo);
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
        } catch (JSONException e) {
            Logger.error(TAG, "pay(),解析微信支付参数失败");
            e.printStackTrace();
            payEnded(null, order, false);
            return;
        }
        // The order follows the same park-then-send pattern as auth. It is cleared if sending
        // fails, so a late PayResp cannot reach it.
        payOrder = order;
        if (!api.sendReq(req)) {
            Logger.error(TAG, "pay(),发送微信支付请求失败");
            payOrder = null;
            payEnded(null, order, false);
        }
    }

    /**
     * 应用的 wxapi 回调页面（WXEntryActivity / WXPayEntryActivity）在 onCreate 中调用，把微信的结果交回SDK。
     */
    public static void handleIntent(final Activity activity) {
        if (api == null) {
            Logger.error(TAG, "handleIntent(),微信未初始化");
            return;
        }
        api.handleIntent(activity.getIntent(), new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                Logger.debug(TAG, "onResp(),errCode: " + resp.errCode + ", errStr: " + resp.errStr);
                // Any other response type, or a response that arrives with nothing parked, is
                // logged and dropped.
                if (resp instanceof SendAuth.Resp && loginCallback != null) {
                    LoginCallback callback = loginCallback;
                    // The callback is cleared before it is invoked, so a repeated response cannot
                    // run the same callback twice.
                    loginCallback = null;
                    if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                        callback.onResult(true, ((SendAuth.Resp) resp).code, "", "", "");
                    } else {
                        // On failure the message is WeChat's errStr, or the fixed text when errStr
                        // is null or empty.
                        callback.onResult(false, "", "", "", TextUtils.isEmpty(resp.errStr) ? "微信授权失败" : resp.errStr);
                    }
                } else if (resp instanceof PayResp && payOrder != null) {
                    PayOrder order = payOrder;
                    payOrder = null;
                    // Only ERR_OK counts as paid; any other code, including a user cancel, ends as
                    // failure.
                    payEnded(activity, order, resp.errCode == BaseResp.ErrCode.ERR_OK);
                }
            }
        });
    }

    /**
     * On success it tracks the payment with the fixed "cn" and "weixin" arguments, broadcasts the
     * end of payment and shows a message. On failure it shows a message and broadcasts with an
     * empty last argument where success passes the product id. activity is null when this is
     * called from pay's own failure paths.
     */
    private static void payEnded(Activity activity, PayOrder order, boolean success) {
        if (success) {
            Logger.verbose(TAG, "微信支付成功！");
            DataHelper.trackPayment(activity, order.orderId, order.price, order.productId, "cn", "weixin");
            Logger.info(TAG, "微信支付成功，发送广播");
            PnSdkApi.getInstance().sendPaymentEndBroadcast(order.productId, "", order.orderId, order.productId);
            ErrorReporter.showMessage("微信支付成功");
        } else {
            ErrorReporter.showMessage("微信支付未成功");
            Logger.error(TAG, "微信支付失败，发送广播");
            PnSdkApi.getInstance().sendPaymentEndBroadcast(order.productId, "", order.orderId, "");
        }
    }
}
