/*
 * Receives JSON commands that page JavaScript sends through the single Method entry point and
 * dispatches each one by its "method" field to handlers for login, storage, navigation,
 * notifications, clipboard, permissions and payment. Answers come back asynchronously:
 * PnSDK.resolvePromise is evaluated in the same WebView with the caller's promiseId. View work is
 * posted through PnUiRunner because the entry point is called off the main thread. Payment first
 * branches on the provider (weixin, alipay), then on the Huawei channel, and otherwise falls back
 * to Google Play through a BillingManager. That manager's listener reports results against the
 * shared lastPromiseId. Page closing and opening go through the FragmentNavigator when one exists;
 * otherwise the bare WebView is detached and destroyed.
 */
package com.pn.sdk.wrappWebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.alipay.sdk.app.EnvUtils;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.google.gson.Gson;
import com.huawei.hms.iap.IapClient;
import com.pn.sdk.PnSdk;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.billing.BillingListener;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.PnProductDetails;
import com.pn.sdk.billing.PurchaseQueryCallback;
import com.pn.sdk.billing.PriceFormatter;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.fragments.BaseFragment;
import com.pn.sdk.fragments.FragmentNavigator;
import com.pn.sdk.fragments.HomeFragment;
import com.pn.sdk.huawei.BillingChecker;
import com.pn.sdk.huawei.BillingService;
import com.pn.sdk.payauth.AliPayHelper;
import com.pn.sdk.payauth.PayCallback;
import com.pn.sdk.model.PayOrder;
import com.pn.sdk.report.DataHelper;
import com.pn.sdk.report.FacebookHelper;
import com.pn.sdk.report.LoginCallback;
import com.pn.sdk.report.StoreReviewHelper;
import com.pn.sdk.report.TapHelper;
import com.pn.sdk.util.AppUtils;
import com.pn.sdk.util.ClipboardUtil;
import com.pn.sdk.util.ErrorReporter;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.ParamMap;
import com.pn.sdk.util.PnPreferences;
import com.pn.sdk.wechat.WeChatInstallCallback;
import com.pn.sdk.wechat.WeChatPay;
import com.pn.sdk.workManagerPush.PushManager;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsApiBridge {

    private static final String TAG = "PnSDK JsApi";

    /**
     * Each wire name is a final String initialised with a literal, which makes it a compile-time
     * constant and is what lets the switch in Method use these fields as case labels; the JS side
     * must send the exact text, including "tranlates" below.
     */
    private final String loginMethod = "login";
    private final String logoutMethod = "logout";
    private final String initMethod = "init";
    private final String closeMethod = "close";
    private final String exitMethod = "exit";
    private final String toastMethod = "toast";
    private final String openMethod = "open";
    private final String storeReviewMethod = "storereview";
    private final String homePageMethod = "homepage";
    private final String paramsMethod = "params";
    private final String saveMethod = "save";
    private final String getMethod = "get";
    private final String eventMethod = "event";
    private final String fcmMethod = "fcm";
    private final String notifyMethod = "notify";
    private final String waitMethod = "wait";
    private final String getPendingTransactionMethod = "getPendingTransaction";
    private final String getPendingTransactionsMethod = "getPendingTransactions";
    private final String getProductMethod = "getProduct";
    private final String payMethod = "pay";
    private final String finishTransactionMethod = "finishTransaction";
    private final String androidToastMethod = "androidToast";
    private final String hideCloseMethod = "hideClose";
    private final String translatesMethod = "tranlates";
    private final String clipboardMethod = "clipboard";
    private final String logMethod = "log";
    private final String setNotificationMethod = "setNotification";
    private final String deleteNotificationsMethod = "deleteNotifications";
    private final String scanQRCodeMethod = "scanQRCode";
    private final String permissionMethod = "permission";
    private final String pageDataMethod = "pageData";
    private final String errorPageMethod = "errorPage";
    private final String showAdMethod = "showAd";
    private final String productsMethod = "products";
    private final String readFileMethod = "readFile";
    private final String openServiceMethod = "openService";

    // 释放WebView
    private Runnable destroyWebViewTask = new Runnable() {
        @Override
        public void run() {
            // Tears the view down in a fixed order: it is hidden, its history and cache are
            // dropped, about:blank replaces the current page, and destroy() comes last because the
            // view cannot be used after it. It is run inline from closeFragment's UI runnable, so
            // it is already on the main thread there.
            if (webView != null) {
                webView.setVisibility(View.GONE);
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");
                webView.freeMemory();
                webView.pauseTimers();
                webView.destroy();
            }
        }
    };

    /**
     * activity and baseFragment are set only by the Activity-based constructors; the
     * navigator-only constructor leaves both null.
     */
    private Activity activity;
    private BaseFragment baseFragment;
    /**
     * webView is both the target of every resolvePromise call and the view torn down by
     * destroyWebViewTask, so replies after teardown have nowhere to go.
     */
    private PnWebView webView;
    /**
     * fragmentStack decides how close, wait and open-in-new-page behave: with it, pages are pushed
     * and popped as fragments; when it is null, close destroys the bare WebView and target 302
     * starts a new PnMainActivity.
     */
    private FragmentNavigator fragmentStack;

    /**
     * billingManager exists only when the three-argument constructor gets hasBilling true and the
     * billing classes load; onConsumeFinished later releases it and sets the field back to null,
     * after which the Google pay, getProduct and pending-query paths log and return.
     */
    private BillingManager billingManager;
    /**
     * lastPromiseId records which promise the BillingListener callbacks answer, because those
     * callbacks carry no promise of their own. Google pay, getProduct and both pending-transaction
     * queries overwrite it, so when two such calls overlap, every later callback answers the most
     * recent one.
     */
    private String lastPromiseId;

    /**
     * Navigator-only form: activity and baseFragment stay null, so only handlers that need neither
     * have something to work with.
     */
    public JsApiBridge(PnWebView webview, FragmentNavigator stackManager) {
        this.webView = webview;
        this.fragmentStack = stackManager;
    }

    /**
     * The WebView and navigator are taken from the fragment that hosts the page, so replies and
     * navigation stay within that fragment's stack.
     */
    public JsApiBridge(Activity activity, BaseFragment baseFragment) {
        this.activity = activity;
        this.baseFragment = baseFragment;
        webView = baseFragment.getPnWebview();
        this.fragmentStack = baseFragment.getFragmentNavigator();
    }

    public JsApiBridge(Activity activity, BaseFragment baseFragment, boolean hasBilling) {
        this(activity, baseFragment);

        // With hasBilling false no BillingManager is built, and every Google Play path returns
        // early at its null check.
        if (hasBilling) {
            // NoClassDefFoundError is caught so that a build without the billing library classes
            // still gets a working bridge; billingManager simply stays null.
            try {
                // 创建BillingManager
                this.billingManager = new BillingManager(activity, createBillingListener());
            } catch (NoClassDefFoundError e){
                Logger.error(TAG, "BillingManager init error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by page JavaScript with a JSON string such as
     * {"method":"get","key":"k","promiseId":"7"}; JavascriptInterface calls arrive on a WebView
     * background thread, which is why view work below is posted with PnUiRunner. Invalid JSON
     * leaves object null and the call is dropped with no reply. Valid JSON without "method" throws
     * after object is set, so method stays empty and the call is also dropped. An unknown name
     * reaches default and returns silently.
     */
    @JavascriptInterface
    public void Method(String params) {
        Logger.debug(TAG, "————>> " + params + "  " + this.toString());

        String method = "";
        String promiseId = "";
        JSONObject object = null;

        try {
            object = new JSONObject(params);
            method = object.getString("method");
            // promiseId defaults to an empty string, and handlers pass it back unchanged, so a
            // caller without one still receives replies carrying promiseId "".
            promiseId = object.has("promiseId") ? object.getString("promiseId") : "";
        } catch (JSONException error) {
            error.printStackTrace();
        }

        if (object == null) {
            Logger.error(TAG, "object is null");
            return;
        }
        if (method.isEmpty()) {
            Logger.error(TAG, "methodName is empty");
            return;
        }

        switch (method) {
            case loginMethod: {

                // 登录处理
                long curLoginTime = System.currentTimeMillis() / 1000L;
                // Throttles repeated login requests with whole-second timestamps: with
                // lastLoginTime 100, a call at 102 is dropped (102 - 100 = 2 < 3) and one at 103
                // proceeds. The stamp is written before sign-in starts, and
                // PnSDKPaymentNotification resets it to 0, so the first login after a payment is
                // never throttled.
                if (curLoginTime - AppUtils.lastLoginTime < 3) {
                    Logger.debug(TAG, "发起登录间隔小于3秒，return");
                    return;
                }
                AppUtils.lastLoginTime = curLoginTime;

                String type = "";
                String extra = "";

                // provider and extra are read in separate try blocks, so a missing extra does not
                // also lose the provider; each stays an empty string when absent.
                try {
                    type = object.getString("provider");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }

                try {
                    extra = object.getString("extra");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.debug(TAG, "登录类型：" + type + " extra: " + extra);

                AppUtils.prepareLogin(activity);

                // These copies are effectively final so the anonymous callback can use them; the
                // callback runs after Method has already returned.
                String finalType = type;
                String finalExtra = extra;
                String finalPromiseId = promiseId;
                PnSdkApi.getInstance().signIn(activity, finalType, extra, new LoginCallback() {
                    @Override
                    public void onResult(boolean success, String atnOpenId, String authCode, String email, String msg) {
                        // The login type is persisted before any provider-specific handling, so it
                        // is saved even on paths that end by finishing the activity.
                        if (success) {
                            Logger.info(TAG, "登录成功！");
                            // 保存登录方式
                            PnPreferences.put("loginType", finalType);

                            // 返回给JS
                            JSONObject result = new JSONObject();
                            try {
                                result.put("openid", atnOpenId);
                                if (!TextUtils.isEmpty(authCode)) {
                                    result.put("idtoken", authCode);
                                }
                                if (!TextUtils.isEmpty(email)) {
                                    result.put("email", email);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // 需要进行二次验证的情况
                            if (TextUtils.equals(finalType, "wechat")
                                    || TextUtils.equals(finalType, "atauth")
                                    || TextUtils.equals(finalType, "ntauth")
                                    || TextUtils.equals(finalType, "taptap")
                                    || TextUtils.equals(finalType, "qq")) {
                                // For wechat, atauth, ntauth, taptap and qq the provider result is
                                // not returned to JS on success. The openid is sent to
                                // requestLogin for a server login instead, so this promise gets no
                                // reply. Every other provider sends the result object straight
                                // back to the page.
                                Logger.debug(TAG, "登录方式：" + finalType + "授权成功");

                                // 判断是否为绑定操作还是登录操作
                                if (!finalExtra.equals("bind")) {
                                    // Only a plain login clears the cached account; extra "bind"
                                    // keeps the current account so the new provider is attached to
                                    // it instead of replacing it.
                                    Logger.debug(TAG, "!finalExtra.equals(bind)");
                                    // 清空账号缓存
                                    AppUtils.clearLoginCache();
                                }

                                // 用Token，请求服务器登录
                                PnSdkApi.getInstance().requestLogin(activity, finalType, atnOpenId, finalExtra);

                                // 登录由 requestLogin 页面完成，关闭登录页面（绑定时保留所在页面）
                                if (!finalExtra.equals("bind")) {
                                    // The activity is finished only after requestLogin has been
                                    // started; with "bind" the page stays open so the user returns
                                    // to where the bind began.
                                    activity.finish();
                                }
                            } else {
                                // result holds openid, plus idtoken and email only when they are
                                // non-empty, e.g. {"openid":"u1"} when the provider returned no
                                // auth code and no email.
                                resolvePromise(finalPromiseId, result, "");
                            }
                        } else {
                            Logger.warn(TAG, "登录失败！");
                            // Both failure branches send the same reply, with neither result nor
                            // error; they differ only in the extra log line for the server-login
                            // providers.
                            if (TextUtils.equals(finalType, "wechat")
                                    || TextUtils.equals(finalType, "atauth")
                                    || TextUtils.equals(finalType, "ntauth")
                                    || TextUtils.equals(finalType, "taptap")
                                    || TextUtils.equals(finalType, "qq")) {
                                Logger.warn(TAG, "登录方式：" + finalType + "授权失败");
                                resolvePromiseForStr(finalPromiseId, null, null);
                            } else {
                                resolvePromiseForStr(finalPromiseId, null, null);
                            }
                        }

                        // 弹出错误信息
                        if (!TextUtils.isEmpty(msg)) {
                            // The message is shown whenever it is non-empty, after success as well
                            // as failure, so a provider message can appear even after a good
                            // login.
                            Logger.warn(TAG, "登录失败 msg: " + msg);
                            ErrorReporter.showMessage(msg);
                        }
                    }
                });
                return;
            }
            case logoutMethod:
                // 登出处理
                PnSdk.signOut(activity);
                return;
            case initMethod:
                // 页面初始化完成，显示页面（后台页面重写 onInit/display 保持隐藏）
                PnUiRunner.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        webView.onInit();
                    }
                });
                return;
            // homepage replaces the page inside the current WebView instead of pushing a new
            // fragment; see loadHomePage for the intent cleanup it also does.
            case homePageMethod:
                // 加载主页
                loadHomePage();
                return;
            // close may be deferred while the app is in the background; see closeFragment.
            case closeMethod:
                closeFragment();
                return;
            // Both msg and seconds are required: if either is missing, getString or getInt throws
            // and the catch drops the call. seconds 0 removes the wait page instead of showing
            // one, so {"msg":"","seconds":0} closes it, and any other value opens wait.html with
            // both values. No promise reply is sent in either case.
            case waitMethod:
                try {
                    String msg = object.getString("msg");
                    int seconds = object.getInt("seconds");
                    if (seconds == 0) {
                        Logger.debug(TAG, "API_WAIT,msg:" + msg + ", seconds:" + seconds);
                        closeWait();
                        return;
                    }
                    Logger.debug(TAG, "API_WAIT,msg:" + msg + ", seconds:" + seconds);
                    PnUiRunner.runOnUi(new WaitThread(msg, seconds));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            // productid and data are optional. data is the JSON text that payWithChannel parses
            // for provider, orderid, info, price and mode, and the promise is answered later by
            // whichever payment path runs.
            case payMethod:
                try {
                    String productId = "";
                    String extra = "";
                    if (object.has("productid")) {
                        productId = object.getString("productid");
                    }
                    if (object.has("data")) {
                        extra = object.getString("data");
                    }
                    Logger.debug(TAG, "API_PAY," + "productid:" + productId + ", data: " + extra);

                    // payWithChannel
                    payWithChannel(activity, promiseId, productId, extra);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            // persistence must be a JSON boolean because of the cast; defaultvalue matters only
            // for persistent reads, since the in-memory configs map has no default and returns
            // null for a missing key.
            case getMethod:
                try {
                    String key = object.getString("key");
                    Object defaultValue = null;
                    if (!object.isNull("defaultvalue")) {
                        defaultValue = object.get("defaultvalue");
                    }
                    boolean persistence = false;
                    if (object.has("persistence")) {
                        persistence = (boolean) object.get("persistence");
                    }

                    String configValue = null;

                    // A missing value reaches JS with no result field either way: null from
                    // configs is dropped by resolvePromiseForStr, and a null preference becomes
                    // the text "null" through String.valueOf, which that method also drops.
                    if (!persistence) {
                        configValue = PnApplication.configs.get(key);
                    } else {
                        configValue = String.valueOf(PnPreferences.get(key, defaultValue));
                    }
                    Logger.debug(TAG, (persistence ? "SP中读取" : "缓存中读取") + key + "的值：" + configValue);

                    resolvePromiseForStr(promiseId, configValue, "");
                } catch (JSONException error) {
                    // A missing "key" lands here and is answered with an error string instead of a
                    // result.
                    resolvePromise(promiseId, null, "获取参数异常");
                    error.printStackTrace();
                }
                return;
            // isNull is true for both an absent key and a JSON null, so either one removes the key
            // from the in-memory map. With persistence true the value, even null, goes to
            // PnPreferences instead. Non-null in-memory values are stored as toString() text, so
            // {"value":5} is kept as "5". No promise reply is sent.
            case saveMethod:
                try {
                    String key = object.getString("key");
                    Object value = null;
                    if (object.isNull("value")) {
                        Logger.debug(TAG, "object.isNull(value) == true, set value to null");
                    } else {
                        value = object.get("value");
                    }

                    boolean persistence = object.has("persistence") && (boolean) object.get("persistence");

                    Logger.debug(TAG, (persistence ? "持久化存储" : (value == null ? "缓存中移除" : "缓存中存储")) + key + "值：" + value);

                    if (!persistence) {
                        // 存入缓存或将缓存中值移除
                        if (value != null) {
                            PnApplication.configs.put(key, value.toString());
                        } else {
                            PnApplication.configs.remove(key);
                        }
                    } else {
                        PnPreferences.put(key, value);
                    }

                    // privateEXITFlag is also mirrored onto the host activity, but only a Boolean
                    // value on a PnMainActivity reaches setExitOnDestroy; a string "true" is
                    // stored without changing exit behaviour.
                    if (TextUtils.equals(key, "privateEXITFlag")) {
                        if (activity instanceof PnMainActivity && value != null && value instanceof Boolean) {
                            Logger.warn(TAG, "设置退出标记: " + value);
                            ((PnMainActivity) activity).setExitOnDestroy((boolean) value);
                        }
                    }

                } catch (JSONException error) {
                    error.printStackTrace();
                }
                return;
            case logMethod:
                try {
                    // msg and logs are independent keys; either, both or neither may be present,
                    // and each is only logged.
                    if (object.has("msg")) {
                        String msg = object.getString("msg");
                        Logger.debug(TAG, "API_LOG msg: " + msg);

                    }
                    if (object.has("logs")) {
                        String logs = object.getString("logs");
                        Logger.debug(TAG, "API_LOG logs: " + logs);
                    }

                } catch (JSONException error) {
                    Logger.error(TAG, "log has exception：");
                    error.printStackTrace();
                }
                return;
            // Empty text and the literal "{}" are skipped; any other text goes through the
            // translated-message path, whereas androidToast below shows its text exactly as given.
            case toastMethod:
                try {
                    String msg = object.getString("msg");
                    if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {
                        Logger.verbose(TAG, "API_TOAST,showMessageTranslate msg: " + msg);
                        ErrorReporter.showTranslatedMessage(msg);
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                return;
            // The process exits without a promise reply.
            case exitMethod:
                // 退出游戏
                AppUtils.exitProcess();
                return;
            case eventMethod:
                // A missing "event" key throws before trackEvent, so nothing is recorded for
                // malformed calls.
                try {
                    String event = object.getString("event");
                    DataHelper.trackEvent(activity, event, true);

                } catch (JSONException error) {
                    error.printStackTrace();
                }
                return;
            case androidToastMethod:
                try {
                    String msg = object.getString("msg");
                    if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {
                        ErrorReporter.showMessage(msg);
                    } else {
                        Logger.info(TAG, "提示信息为empty，不显示Toast");
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                return;
            case fcmMethod:
                // Only starts a token fetch; no promise reply is sent for fcm.
                PnSdkApi.getInstance().fetchFirebaseToken();
                return;
            case paramsMethod:
                Logger.debug(TAG, "-----------获取参数-----------");
                // buildParams output is returned as the object result, with an empty error string.
                resolvePromise(promiseId, buildParams(), "");
                Logger.debug(TAG, "-----------获取参数 结束-----------");
                return;
            case openMethod:
                try {
                    // Both "url" and "target" are required; if either is missing, getString throws
                    // and nothing opens.
                    openUrl(object.getString("url"), object.getString("target"));
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                return;
            case clipboardMethod:
                // An empty or absent data field means read: the clipboard text is returned, and
                // the exact text "pnsdk.log" also sets the static Logger.debugEnabled flag.
                // Non-empty data means write, and that is answered with no result.
                try {
                    String data = "";
                    if (object.has("data")) {
                        data = object.getString("data");
                    }
                    Logger.debug(TAG, "clipboard data: " + data);

                    if (TextUtils.isEmpty(data)) {
                        Logger.debug(TAG, "取剪贴板内容");
                        // 取剪贴板内容
                        String finalPromiseId = promiseId;
                        ClipboardUtil.getClipboardText(activity, new ClipboardUtil.ClipboardCallback() {
                            @Override
                            public void onResult(String clipboardData) {
                                Logger.debug(TAG, "clipboardData: " + clipboardData);

                                // 判断内容是否为开启日志标记，开启
                                if (!TextUtils.isEmpty(clipboardData) && TextUtils.equals(clipboardData, "pnsdk.log")) {
                                    Logger.debugEnabled = true;
                                }

                                resolvePromiseForStr(finalPromiseId, clipboardData, "");
                            }
                        });
                    } else {
                        Logger.debug(TAG, "data有值，写入剪贴板");
                        // 写入剪贴板
                        ClipboardUtil.setClipboardText(activity, data);

                        resolvePromiseForStr(promiseId, null, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            case notifyMethod:
                // Three notice names are recognised. The passport and request-payment notices only
                // rebroadcast to the app and then fall through to the final log line, while
                // PnSDKPaymentNotification always returns before that line.
                try {
                    String notice = "";
                    if (object.has("notice")) {
                        notice = object.getString("notice");
                    }
                    if (TextUtils.equals(notice, "PnSDKPassportNotification")) {
                        Logger.debug(TAG, "广播通知: 通行证状态发生变化(PnSDKPassportNotification)");
                        Intent intent = new Intent("PnSDKPassportNotification");
                        PnApplication.application.sendBroadcast(intent);
                    }
                    if (TextUtils.equals(notice, "PnSDKRequestPaymentNotification")) {
                        Logger.debug(TAG, "广播通知: 发起充值(PnSDKRequestPaymentNotification)");
                        String productId = "";
                        if (object.has("data")) {
                            productId = object.getString("data");
                            Logger.debug(TAG, "充值项ID: " + productId);
                        }
                        Intent intent = new Intent("PnSDKRequestPaymentNotification");
                        intent.putExtra("productid", productId);
                        PnApplication.application.sendBroadcast(intent);
                    }
                    String data = "";
                    if (TextUtils.equals(notice, "PnSDKPaymentNotification")) {
                        Logger.debug(TAG, "广播通知：充值结束(PnSDKPaymentNotification)");

                        // 置空登录时间
                        AppUtils.lastLoginTime = 0;

                        if (object.has("data")) {
                            data = object.getString("data");
                        }

                        // Empty data means the payment failed, so only the failure broadcast is
                        // sent. Otherwise data must be a JSON object string, e.g.
                        // {"productid":"p1","orderid":"o9"}; each missing field is passed as "",
                        // so here nonce and transactionid reach the end broadcast as empty
                        // strings.
                        if (TextUtils.isEmpty(data)) {
                            Logger.error(TAG, "充值失败，发送广播！");
                            // 标记充值结束
                            PnSdkApi.getInstance().sendPaymentFailBroadcast();
                            return;
                        }
                        Logger.debug(TAG, "data: " + data);

                        // A data value that is not a JSON object throws here and is caught below,
                        // so neither the failure nor the end broadcast is sent.
                        JSONObject dataObj = new JSONObject(data);

                        String productId = "";
                        if (dataObj.has("productid")) {
                            productId = dataObj.getString("productid");
                        }
                        String nonce = "";
                        if (dataObj.has("nonce")) {
                            nonce = dataObj.getString("nonce");
                        }
                        String orderId = "";
                        if (dataObj.has("orderid")) {
                            orderId = dataObj.getString("orderid");
                        }
                        String transactionId = "";
                        if (dataObj.has("transactionid")) {
                            transactionId = dataObj.getString("transactionid");
                        }
                        // 标记充值结束
                        PnSdkApi.getInstance().sendPaymentEndBroadcast(productId, nonce, orderId, transactionId);
                        return;
                    }

                    Logger.debug(TAG, "notify: " + notice + " data: " + data);
                } catch (JSONException e) {
                    Logger.error(TAG, "API_NOTIFY Has Excetion!");
                    e.printStackTrace();
                }
                return;

            case getPendingTransactionMethod:
                // getPendingTransaction answers with one purchase object and
                // getPendingTransactions with an array; both go through queryPendingTransactions.
                queryPendingTransactions(promiseId, true);
                return;
            case getPendingTransactionsMethod:
                queryPendingTransactions(promiseId, false);
                return;
            case getProductMethod:
                // 查询商品项
                try {
                    String productId = object.getString("productid");

                    // The empty type makes queryProduct start with inapp and fall back to subs.
                    queryProduct("", promiseId, productId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            case finishTransactionMethod:
                // Fields that are absent are logged and left empty, but consumeTransaction still
                // runs with whatever token and id arrived. After that the payment is tracked with
                // price parsed as a float, e.g. "0.99" becomes 0.99f, together with the currency
                // text.
                try {
                    String productId = object.has("productid") ? object.getString("productid") : "";
                    String purchaseToken = "";
                    if (object.has("purchasetoken")) {
                        purchaseToken = object.getString("purchasetoken");
                    } else {
                        Logger.error(TAG, "API_FINISH_TRANSACTION,缺少purchasetoken！");
                    }

                    String transactionId = "";
                    if (object.has("transactionid")) {
                        transactionId = object.getString("transactionid");
                    } else {
                        Logger.error(TAG, "API_FINISH_TRANSACTION,缺少transactionid！");
                    }
                    String price = "";
                    if (object.has("price")) {
                        price = object.getString("price");
                    } else {
                        Logger.error(TAG, "API_FINISH_TRANSACTION,缺少price！");
                    }
                    String currency = "";
                    if (object.has("currency")) {
                        currency = object.getString("currency");
                    } else {
                        Logger.error(TAG, "API_FINISH_TRANSACTION,缺少currency！");
                    }

                    consumeTransaction(purchaseToken, transactionId);

                    // 打点
                    DataHelper.trackPayment(activity, productId, Float.parseFloat(price), transactionId, currency, "google");
                } catch (JSONException exception) {
                    Logger.error(TAG, "API_FINISH_TRANSACTION has exception!");
                    exception.printStackTrace();
                }
                return;
            case errorPageMethod: {
                // errorPage only reads and logs refer; it neither navigates nor replies.
                String refer = "";
                try {
                    if (object.has("refer")) {
                        refer = object.getString("refer");
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                Logger.debug(TAG, "refer: " + refer);
                return;
            }
            case storeReviewMethod:
                StoreReviewHelper.requestReview(activity);
                return;
            case hideCloseMethod:
                try {
                    // hidden is required; a bridge without a fragment accepts the call and changes
                    // nothing.
                    boolean hidden = object.getBoolean("hidden");
                    Logger.debug(TAG, "API_HIDE_CLOSE: " + hidden);

                    if (null != baseFragment) {
                        baseFragment.setCloseHidden(hidden);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            case scanQRCodeMethod: {
                // The scanned text is returned as the result and errorMsg as the error; the
                // orderId the listener receives is not forwarded to JS.
                String finalPromiseId = promiseId;
                PnSdk.scanQRCode(activity, new PnSdk.ScanQRListener2() {
                    @Override
                    public void onResult(String qrCode, String orderId, String errorMsg) {
                        resolvePromiseForStr(finalPromiseId, qrCode, errorMsg);
                    }
                }, null);
                return;
            }
            case pageDataMethod: {
                // The page data goes back as an object when it parses as JSON and as plain text
                // otherwise, as decided by resolvePromiseForStr.
                String pageData = webView.getPageData();
                Logger.infoIfDebug(TAG, "pageData: " + pageData);

                resolvePromiseForStr(promiseId, pageData, "");
                return;
            }
            case setNotificationMethod: {
                // Every field is optional and defaults to an empty string; datetime is forwarded
                // to PushManager as the text given, without parsing here, and no promise reply is
                // sent.
                String notificationId = "";
                String dateTime = "";
                String localTitle = "";
                String body = "";
                try {
                    if (object.has("notification_id")) {
                        notificationId = object.getString("notification_id");
                    }
                    if (object.has("datetime")) {
                        dateTime = object.getString("datetime");
                    }
                    if (object.has("title")) {
                        localTitle = object.getString("title");
                    }
                    if (object.has("body")) {
                        body = object.getString("body");
                    }
                    if (object.has("extra")) {
                        object.getString("extra");
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }

                Logger.debug(TAG, "notification_id: " + notificationId + " datetime: " + dateTime + " title: " + localTitle + " body: " + body);

                // 设置本地推送
                PushManager.scheduleNotification(notificationId, dateTime, localTitle, body, null);
                return;
            }
            case deleteNotificationsMethod:
                try {
                    // An absent or empty notification_ids removes every scheduled notification by
                    // passing null. Otherwise the value must be a JSON array of strings:
                    // "[\"a\",\"b\"]" becomes the list [a, b], and only those two are removed.
                    String idListStr = "";
                    if (object.has("notification_ids")) {
                        idListStr = object.getString("notification_ids");
                    }

                    if (TextUtils.isEmpty(idListStr)) {
                        Logger.debug(TAG, "移除所有本地推送");
                        // 移除所有本地推送
                        PnSdk.deleteNotifications2(null);
                    } else {
                        if (!TextUtils.isEmpty(idListStr)) {
                            // 解析当前jsonString
                            List<String> currentIdList = new ArrayList<>();
                            String[] array = new Gson().fromJson(idListStr, String[].class);
                            for (String s : array) {
                                currentIdList.add(s);
                            }
                            Logger.debug(TAG, "idList=" + currentIdList.toString());

                            // 移除对应本地推送
                            PnSdk.deleteNotifications2(currentIdList);
                        }
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                return;
            case translatesMethod:
                try {
                    // The JSON text is saved under translateContent before permissionMsgUpdate is
                    // broadcast, so the stored text is already in place when the broadcast goes
                    // out.
                    String translateJson = "";
                    if (object.has("json")) {
                        translateJson = object.getString("json");
                    }
                    Logger.debug(TAG, "多语言更新完成，发送广播。traslate: " + translateJson);

                    // 多语言更新完成后的处理(保存)
                    PnPreferences.put("translateContent", translateJson);

                    // 发送广播
                    Intent intent = new Intent("permissionMsgUpdate");
                    PnApplication.application.sendBroadcast(intent);
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                return;
            case permissionMethod:
                try {
                    // action and permission are both required. A PERMIT while the app is in the
                    // background does not run: it is parked on baseFragment and the promise gets
                    // no reply. Any other action, or PERMIT in the foreground, runs through
                    // handlePermissionAction. The numeric responseCode then comes back as text,
                    // e.g. 0 is sent as the string "0", because "0" cannot be parsed as a JSON
                    // object.
                    String action = object.getString("action");
                    String permission = object.getString("permission");

                    Logger.debug(TAG, "API_PERMISSION，action: " + action + " permission: " + permission);

                    if (!PnApplication.inForeground && TextUtils.equals(action, "PERMIT")) {
                        Logger.warn(TAG, "API_PERMISSION，stop permission,app not forground");

                        // 标记待处理的权限操作
                        baseFragment.setPendingPermission(action);

                        return;
                    }

                    String finalPromiseId = promiseId;
                    PnSdkApi.getInstance().handlePermissionAction(activity, action, permission, new PnSdkApi.PermissionCallback() {
                        @Override
                        public void onResult(int responseCode) {
                            Logger.debug(TAG, "Api.getInstance().permission() , responseCode: " + responseCode);
                            resolvePromiseForStr(finalPromiseId, String.valueOf(responseCode), "");
                        }
                    });
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                return;
            case showAdMethod:
                // Only a "debug" entry inside the extra JSON is forwarded. An extra without debug,
                // invalid extra JSON and no extra at all all end in the null-extra call below.
                try {
                    if (object.has("extra")) {
                        String extraJson = object.getString("extra");
                        JSONObject extra = new JSONObject(extraJson);

                        if (extra.has("debug")) {
                            Map<String, Object> extraMap = new HashMap<>();
                            extraMap.put("debug", extra.get("debug"));

                            PnSdk.showAdWithExtra(activity, extraMap);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PnSdk.showAdWithExtra(activity, null);
                return;
            case productsMethod: {
                // 提前查询商品项信息
                JSONArray jsonArray = null;
                if (object.has("products")) {
                    try {
                        String productsInfo = object.getString("products");
                        if (AppUtils.isJsonArray(productsInfo)) {
                            jsonArray = new JSONArray(productsInfo);
                            Logger.debug(TAG, "jsonArray: " + jsonArray.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 决定SKU商品项的货币单位
                String locale = "";
                if (object.has("locale")) {
                    try {
                        locale = object.getString("locale");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 解析SKU商品项信息
                webView.sendSkuDetails(parseSkuDetails(locale, jsonArray));
                // 解析PnProductDetails商品项信息
                webView.sendProductDetails(parsePnProductDetails(locale, jsonArray));
                return;
            }
            case readFileMethod: {
                // path and ext are read in one try block, so a missing path also leaves ext empty;
                // the file content comes back as the base64 string that AppUtils.readFile hands to
                // the callback.
                String path = "";
                String ext = "";
                try {
                    path = object.getString("path");
                    ext = object.getString("ext");
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                Logger.debug(TAG, "path: " + path + " ext: " + ext);

                String finalPromiseId = promiseId;
                AppUtils.readFile(activity, path, ext, new AppUtils.FileReadCallback() {
                    @Override
                    public void onResult(String base64Str) {
                        resolvePromiseForStr(finalPromiseId, base64Str, "");
                    }
                });
                return;
            }
            case openServiceMethod: {
                // Only the survey service gets an extra map, holding roleid and nickname from the
                // extra JSON. Each is an empty string when absent or when that JSON is invalid.
                // Any other name, or an empty extra, passes null.
                String name = "";
                String extra = "";
                try {
                    name = object.getString("name");
                    extra = object.getString("extra");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.debug(TAG, "API_OPEN_SERVICE，name: " + name + " extraService: " + extra);

                Map<String, String> extraMap = null;
                /**
                 * 意见反馈参数
                 * {
                 * "extra":
                 * "roleid": "xxx",
                 * "nickname": "xxx"
                 * }
                 */
                if (TextUtils.equals(name, "survey") && !TextUtils.isEmpty(extra)) {
                    extraMap = new HashMap<>();
                    String roleIdStr = "";
                    String nickNameStr = "";

                    try {
                        JSONObject extraObj = new JSONObject(extra);

                        if (extraObj.has("roleid")) {
                            roleIdStr = extraObj.getString("roleid");
                        }
                        if (extraObj.has("nickname")) {
                            nickNameStr = extraObj.getString("nickname");
                        }

                    } catch (JSONException exception) {
                        Logger.error(TAG, "extraService json error: ");
                        exception.printStackTrace();
                    }

                    Logger.debug(TAG, "API_OPEN_SERVICE,roleid: " + roleIdStr + " nickname: " + nickNameStr);

                    // 将对应参数put到map中
                    extraMap.put("roleid", roleIdStr);
                    extraMap.put("nickname", nickNameStr);
                }

                PnSdk.openService2(activity, name, extraMap);
                return;
            }
            case "payWithProductID": {
                // Keys are read in the order productid, srvid, nonce, extra, and the first missing
                // one stops the rest. Without nonce, extra is never read and extraMap stays null;
                // without productid every value stays empty. PnSdk.payWithProductID is called in
                // every case with whatever was read, and no promise reply is sent here.
                String productIDStr = "";
                String srvIdStr = "";
                String nonce = "";

                Map<String, String> extraMap = null;

                try {
                    // 必需参数
                    productIDStr = object.getString("productid");
                    srvIdStr = object.getString("srvid");

                    // 可选参数
                    nonce = object.getString("nonce");
                    String extra = object.getString("extra");

                    JSONObject extraObject = new JSONObject(extra);
                    extraMap = jsonToMap(extraObject);
                } catch (JSONException error) {
                    Logger.error(TAG, "解析payWithProductID参数异常: ");
                    error.printStackTrace();
                }

                PnSdk.payWithProductID(activity, productIDStr, srvIdStr, nonce, extraMap);
                return;
            }
            default:
                return;
        }
    }

    /**
     * 加载首页
     */
    private void loadHomePage() {
        // On the UI thread, loads the bundled main page into the current WebView and hides the
        // close control. It also removes the launch intent's "type" extra, so later reads of that
        // intent find no type; it logs whether one was present.
        PnUiRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                // 在webview加载新URL地址
                webView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/main.html");

                // 设置关闭不可见
                baseFragment.setCloseHidden(true);

                // 清除Intent中的type
                if (activity != null && activity.getIntent() != null) {
                    String type = activity.getIntent().getStringExtra("type");
                    if (type != null) {
                        Logger.debug(TAG, "homePgae,清除type: " + type);
                        activity.getIntent().removeExtra("type");
                    } else {
                        Logger.debug(TAG, "homePgae,type is null");
                    }
                }
            }
        });
    }

    /***
     * 关闭Fragment
     */
    private void closeFragment() {

        // A close requested while the app is in the background only records setPendingClose on the
        // fragment, and nothing is removed until the fragment acts on that flag. In the foreground
        // the fragment is popped from the navigator on the UI thread. When that leaves zero
        // fragments, the whole page is finished.
        if (!PnApplication.inForeground) {
            Logger.debug(TAG, "stop close,app not forground");

            // 标记为待关闭
            if (null != baseFragment) {
                baseFragment.setPendingClose(true);
            }
            return;
        }

        PnUiRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                Logger.verbose(TAG, "执行close...");
                if (fragmentStack != null) {
                    Logger.verbose(TAG,
                            "关闭 Fragment: " + baseFragment + "before, fragments num:" + fragmentStack.getFragmentCount());
                    fragmentStack.removeFragment(baseFragment);

                    Logger.verbose(TAG, "after, fragments num:" + fragmentStack.getFragmentCount());
                    if (fragmentStack.getFragmentCount() == 0) {
                        Logger.debug(TAG, "close 关闭页面");
                        // 关闭页面
                        fragmentStack.finishPage();
                    }
                } else {
                    // 没有页面栈的页面（直接显示的WebView），移出界面并释放WebView
                    if (webView != null && webView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    // The view is removed from its parent before destroyWebViewTask runs, so the
                    // layout no longer holds it when it is destroyed.
                    destroyWebViewTask.run();
                }
                Logger.verbose(TAG, "close结束.");
            }
        });
    }

    /**
     * Removes the wait page, which WaitThread shows as a HomeFragment, by class name, and finishes
     * the page if nothing remains. Callers are wait with 0 seconds, the Google purchase dialog
     * opening, and a Huawei product being purchased. Without a navigator it does nothing.
     */
    private void closeWait() {
        Logger.debug(TAG, "closeWait()");
        PnUiRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "closeWait begin");
                if (fragmentStack != null) {
                    Logger.verbose(TAG,
                            "before, fragments num:" + fragmentStack.getFragmentCount());
                    // 移除等待页面
                    fragmentStack.removeFragmentByName(HomeFragment.class.getName());
                    Logger.verbose(TAG, "after, fragments num:" + fragmentStack.getFragmentCount());
                    if (fragmentStack.getFragmentCount() == 0) {
                        Logger.debug(TAG, "closeWait 关闭页面");
                        // 关闭页面
                        fragmentStack.finishPage();
                    }
                }
            }
        });
    }

    /**
     * Although it extends Thread, the only use here hands it to PnUiRunner.runOnUi as a Runnable,
     * so run() executes as a UI task rather than on a thread of its own.
     */
    private class WaitThread extends Thread {
        String message;
        int seconds;

        WaitThread(String message, int seconds) {
            this.message = message;
            this.seconds = seconds;
        }

        @Override
        public void run() {

            Logger.debug(TAG, "WaitThread,msg:" + message + " seconds: " + seconds);
            String resultStr = "";

            // msg and seconds travel to wait.html as one JSON string under "result", e.g.
            // {"msg":"loading","seconds":5}, alongside type "wait" and openBilling false.
            JSONObject object = new JSONObject();
            try {
                object.put("msg", message);
                object.put("seconds", seconds);
                resultStr = object.toString();

                Logger.verbose(TAG, "params: " + resultStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 弹出等待页面
            Bundle data = new Bundle();
            data.putString("result", resultStr);
            data.putString("url", "file:///android_asset/pnsdk/ui/assets/html/pages/wait.html");
            data.putString("type", "wait");
            data.putBoolean("openBilling", false);

            if (fragmentStack != null) {
                fragmentStack.show(HomeFragment.class, data, true);
            }
        }
    }

    /**
     * Like WaitThread, this is only passed to PnUiRunner.runOnUi, so its run() executes as a UI
     * task.
     */
    private class OpenUrlThread extends Thread {

        String url = "";

        OpenUrlThread(String url) {
            this.url = url;
        }

        public void run() {
            Logger.debug(TAG, "OpenUrlThread,url:" + url);

            // 打开WEB链接
            Bundle webData = new Bundle();
            webData.putString("url", url);

            // With a navigator, the URL opens in a new BaseFragment on the same stack. Without
            // one, a new PnMainActivity is started from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK, and the URL travels inside the "bundle" extra with type
            // openUrl.
            if (fragmentStack != null) {
                Logger.debug(TAG, "OpenUrlThread, singleFragmentManager.show()");
                fragmentStack.show(BaseFragment.class, webData, false);
            } else {
                Logger.debug(TAG, "OpenUrlThread, singleFragmentManager is null , start new Activity");
                Intent intent = new Intent(PnApplication.application, PnMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", "openUrl");
                intent.putExtra("bundle", webData);
                PnApplication.application.startActivity(intent);
            }
        }
    }

    /**
     * 打开WEB链接
     * target:301(本页打开), 302(新Fragment打开), 303(默认浏览器打开)
     */
    private void openUrl(String url, String target) {

        // An empty URL is ignored, as is any target other than 301, 302 or 303. For 301 the
        // anti-addiction check and AppUtils.prepareUrl run before loadUrl in the same UI task, so
        // the fragment's state is set before the new page starts loading.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Logger.debug(TAG, "Open URL: " + url + " target: " + target);

        if (TextUtils.equals("301", target)) {
            PnUiRunner.runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (PnApplication.checkAntiAddiction(url)) {
                        Logger.debug(TAG, "AntiAddiction, mBaseFragment.openedAddiction set true! 301");
                        baseFragment.openedAddiction = true;
                    }

                    AppUtils.prepareUrl(baseFragment, url);

                    // 加载URL
                    webView.loadUrl(url);
                }
            });
        } else if (TextUtils.equals("302", target)) {
            PnUiRunner.runOnUi(new OpenUrlThread(url));
        } else if (TextUtils.equals("303", target)) {
            // Opening in the system browser needs an activity to start from, so a bridge built
            // without one does nothing here.
            if (null == activity) {
                return;
            }
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    /**
     * 返回一个params的JsonObject
     */
    private JSONObject buildParams() {

        // All values are gathered first and then added under short wire keys, such as l for
        // language and vname/vcode for the version, so JS reads those names rather than the local
        // ones. versionCode becomes text by concatenation with an empty string.
        String appId = AppUtils.getAppId(); // 参数
        String appKey = AppUtils.getAppKey(); // 参数
        String language = AppUtils.getLanguage();  // 参数
        String channel = AppUtils.getChannel(); // 参数
        String guid = AppUtils.getGuid(); // 参数
        String machine = Build.MANUFACTURER + "-" + Build.MODEL; // 参数
        String bundleId = AppUtils.getBundleId(); // 参数
        String displayName = AppUtils.getDisplayName(); // 参数
        String versionName = AppUtils.getVersionName();  // 参数
        String versionCode = "" + AppUtils.getVersionCode(); // 参数
        String osName = AppUtils.getOsName(); // 参数
        String deviceName = AppUtils.getDevice();  // 参数
        String deviceId = AppUtils.getDeviceId();  // 参数
        String oaid = AppUtils.getOaid();  // 参数
        String fbl = AppUtils.getFbl();  // 参数
        String syslang = AppUtils.getSystemLanguage();  // 参数
        String privatekey = "PRIVATE_KEY_PLACEHOLDER";  // 参数
        String privatefcmToken = AppUtils.getFcmToken();  // 参数
        String privateHashKey = AppUtils.getHashKey();  // 参数
        String sdkversion = PnSdkApi.buildTime; // 参数
        String facebook_appid = FacebookHelper.getAppId(); // 参数

        ParamMap params = new ParamMap();
        params.add("appid", appId);
        params.add("appkey", appKey);
        params.add("l", language);
        params.add("channel", channel);
        params.add("guid", guid);
        params.add("machine", machine);
        params.add("bundleid", bundleId);
        params.add("displayname", displayName);
        params.add("vname", versionName);
        params.add("vcode", versionCode);
        params.add("os", osName);
        params.add("dev", deviceName);
        params.add("deviceid", deviceId);
        params.add("oaid", oaid);
        params.add("fbl", fbl);
        params.add("syslang", syslang);
        params.add("privatekey", privatekey);
        params.add("fcmToken", privatefcmToken);
        params.add("hashkey", privateHashKey);
        params.add("sdkver", sdkversion);
        params.add("facebook_appid", facebook_appid);
        // supportATAuth is sent as the strings "yes" or "no", not as a boolean.
        params.add("supportATAuth", AppUtils.isAtAuthSupported() ? "yes" : "no");  // 是否支持一键登录( "yes" or "no")
        params.add("oneToken", AppUtils.getOneToken());
        params.add("privateafver", DataHelper.getAppsflyerVersion());    // 版本号
        params.add("privatefirver", DataHelper.getFirebaseCommonVersion());    // Firebase SDK版本号
        params.add("privatefirmsgver", DataHelper.getFirebaseMessageVersion());    // Firebase 推送版本号
        params.add("privatefbver", FacebookHelper.getInstance().getSdkVersion());    // Facebook SDK版本号
        params.add("privatetapver", TapHelper.getTapVersion());    // TapTap 版本号

        // 增加网络类型、运营商
        String networkType = AppUtils.getNetworkType(PnApplication.application);
        params.add("net", networkType);
        String operator = AppUtils.getCarrierName(PnApplication.application);
        params.add("carrier", operator);

        // 是否新设备标记
        String isNewDevice = String.valueOf(PnPreferences.get("new", 0));
        // The new-device flag is read from preferences with 0 as the default, so a device with no
        // stored flag reports "0".
        Logger.debug(TAG, "是否新设备(0否/1是)?: " + isNewDevice);
        params.add("new", isNewDevice);

        params.add("core", "1");

        // 增加缓存中的配置数据
        if (PnApplication.configs != null && PnApplication.configs.size() > 0) {
            // Every in-memory config entry written through save is added after the built-in keys,
            // so JS-saved values travel with each params reply.
            for (Map.Entry<String, String> entry : PnApplication.configs.entrySet()) {
                params.add(entry.getKey(), entry.getValue());
            }
        }

        // 构建手机参数
        JSONObject result = new JSONObject(params);

        // fcmenabled is put after the map has become a JSONObject, so it reaches JS as a JSON
        // boolean rather than through the ParamMap.
        try {
            if (AppUtils.isFcmEnabled()) {
                result.put("fcmenabled", true);
            } else {
                result.put("fcmenabled", false);
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return result;
    }

    /**
     * 解析purchase为JsonObj
     */
    private JSONObject parsePurchase(Purchase purchase) {
        // Returns null when the purchase is null, when its state is not 1 (PURCHASED in Play
        // Billing, so pending purchases are skipped), or when the original JSON has no productId;
        // callers treat null as nothing to report. Otherwise the result holds productid,
        // transactionid taken from the order id, purchasetoken, and receipt.
        String transactionId = "";
        String purchaseToken = "";
        String originalJson = "";
        String receipt = "";
        String productId = "";

        if (null == purchase) {
            Logger.error(TAG, "解析未确认的购买项>>" + "purchase is null , return null!");
            return null;
        }

        int state = purchase.getPurchaseState();
        if (state != 1) {
            Logger.debug(TAG, "解析未确认的购买项>>" + "购买项状态为非支付，return null！" + state);
            return null;
        }

        originalJson = purchase.getOriginalJson();
        Logger.debug(TAG, "解析未确认的购买项>>" + "购买项原始数据: " + originalJson);
        try {
            // The original JSON is parsed only to read productId; the same text is copied
            // unchanged into the receipt below.
            JSONObject object = new JSONObject(originalJson);
            productId = object.getString("productId"); // 商品ID
            Logger.debug(TAG, "解析未确认的购买项>>" + "获取商品ID：" + productId);
        } catch (JSONException error) {
            Logger.error(TAG, "解析未确认的购买项>>" + "商品ID获取失败，捕获异常!");
            error.printStackTrace();
        }

        if (TextUtils.isEmpty(productId)) {
            Logger.error(TAG, "解析未确认的购买项>>" + "获取商品ID失败。");
            return null;
        }

        transactionId = purchase.getOrderId();
        purchaseToken = purchase.getPurchaseToken();

        // receipt is a JSON string pairing the original purchase JSON with its signature under
        // INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
        JSONObject receiptObj = new JSONObject();
        try {
            receiptObj.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
            receiptObj.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
            receipt = receiptObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ParamMap purchaseMap = new ParamMap();
        purchaseMap.add("productid", productId);
        purchaseMap.add("transactionid", transactionId);
        purchaseMap.add("receipt", receipt);
        purchaseMap.add("purchasetoken", purchaseToken);

        JSONObject result = new JSONObject(purchaseMap);
        return result;
    }

    /**
     * 充值（包含普通充值和订阅）
     */
    private void payWithChannel(Activity activity, String promiseId, String productId, String extra) {

        // The provider in extra decides the route before any channel check, so weixin and alipay
        // are used even on a Huawei channel. With no provider or an unrecognised one, the Huawei
        // channel goes to startHuaweiPurchase and everything else goes to Google Play. Fields
        // absent from extra keep their defaults, price -1 included. A malformed extra leaves every
        // default in place and so takes the Huawei or Google route.
        Logger.debug(TAG, "pay: " + productId);
        String provider = "";
        String orderInfo = "";
        String orderId = "";
        int price = -1;

        if (!TextUtils.isEmpty(extra)) {
            try {
                JSONObject extraObj = new JSONObject(extra);
                provider = extraObj.has("provider") ? extraObj.getString("provider") : "";
                orderId = extraObj.has("orderid") ? extraObj.getString("orderid") : "";
                orderInfo = extraObj.has("info") ? extraObj.getString("info") : "";
                price = extraObj.has("price") ? extraObj.getInt("price") : -1;

                // mode matters only together with alipay, and the sandbox switch is applied while
                // extra is parsed, before any provider branch runs.
                if (extraObj.has("mode")) {
                    String mode = extraObj.getString("mode");

                    if (TextUtils.equals(provider, "alipay") && TextUtils.equals(mode, "sandbox")) {
                        Logger.debug(TAG, "阿里支付打开沙盒模式");
                        // 切换支付宝沙箱环境
                        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                    }
                }
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }

        if (TextUtils.equals(provider, "weixin")) {
            // 判断是否安装微信
            if (!WeChatPay.isInstalled()) {
                Logger.error(TAG, "微信未安装，查原因！(检查<queries>标签下是否配置微信包名)");
                resolvePromise(promiseId, null, "REQUEST_NATIVE");
                return;
            }

            activity.finish();

            if (TextUtils.isEmpty(orderInfo)) {
                Logger.error(TAG, "weixin failed! orderInfo is empty!");
                return;
            }

            // 执行微信支付
            Logger.debug(TAG, "执行微信支付");

            // price here is the integer from extra, or -1 when it was absent. The install callback
            // only shows a message; on this path the JS promise is never answered.
            WeChatPay.pay(orderInfo, new PayOrder(productId, orderId, price, new WeChatInstallCallback() {
                @Override
                public void onResult(boolean installed) {
                    // 微信未安装
                    if (!installed) {
                        Logger.error(TAG, "微信未安装");
                        ErrorReporter.showMessage("微信未安装");
                    } else {
                        Logger.debug(TAG, "微信是否安装： " + installed);
                    }
                }
            }));
            return;
        } else if (TextUtils.equals(provider, "alipay")) {

            // Alipay also finishes the activity first; its outcome is reported only through a
            // message, never through the promise.
            activity.finish();

            Logger.debug(TAG, "执行alipay支付");
            if (TextUtils.isEmpty(orderInfo)) {
                Logger.error(TAG, "alipay failed! orderInfo is empty!");
                return;
            }

            PayOrder order = new PayOrder(productId, orderId, new PayCallback() {
                @Override
                public void onSuccess() {
                    Logger.info(TAG, "支付宝支付成功。onPaymentSuccess");
                    ErrorReporter.showMessage("支付宝支付成功");
                }

                @Override
                public void onCancel() {
                    Logger.error(TAG, "支付宝支付失败。");
                    ErrorReporter.showMessage("支付宝支付未成功");
                }
            });

            AliPayHelper.pay(this.activity, orderInfo, order);

            return;
        }

        // 检查是否为华为渠道，是华为渠道，执行华为支付
        if (BillingChecker.isHuaweiChannel()) {
            startHuaweiPurchase(productId, promiseId);
            return;
        }
        // 执行Google支付
        if (null == billingManager) {
            Logger.error(TAG, "pay mBillingManager is null , return!");
            return;
        }
        // 支付服务可用标记(支付前重置下)
        billingManager.setBillingAvailable(true);
        // 补充消耗标记
        billingManager.setConsumeChecking(false);

        // queryPendingTransactions sets the consume-check flag to true, and the lines above clear
        // it and mark billing available again before each purchase. lastPromiseId is set before
        // the purchase starts because the listener answers the purchase through it.
        Logger.debug(TAG, "执行Google支付");
        lastPromiseId = promiseId;
        // 执行支付
        startGooglePurchase("", productId, promiseId);
    }

    /**
     * 调起华为支付
     */
    private void startHuaweiPurchase(String productId, String promiseId) {
        // Buys the product as IN_APP_CONSUMABLE through BillingService. The wait page closes when
        // a product is reported as purchased, and the promise is answered with no result and an
        // empty error whatever the response flag says.
        String log = String.format(Locale.CHINA, "startHuaweiPurchaseFlow(%s,%s)", productId, promiseId);
        Logger.debug(TAG, log);
        BillingService.getInstance().purchase(activity, productId, IapClient.PriceType.IN_APP_CONSUMABLE, new BillingService.HuaweiPurchaseCallback() {
            @Override
            public void onProductPurchased(String productSn) {
                closeWait();
            }

            @Override
            public void onResponse(boolean response) {
                if (response) {
                    resolvePromise(promiseId, null, "");
                } else {
                    resolvePromise(promiseId, null, "");
                }
            }
        });
    }

    /**
     * 查询商品项并调起Google支付
     */
    private void startGooglePurchase(String skuType, String productId, String promiseId) {
        // Looks the product up first as inapp (empty skuType), then as subs. Response -1 (service
        // disconnected) is answered with "12" and 5 (developer error) with "08"; any other code
        // falls through to the list search. A match launches the purchase flow, and the outcome
        // arrives later in onPurchaseUpdated or onBillingError. A miss under inapp retries once
        // under subs; a miss under subs is answered with neither result nor error.
        Logger.debug(TAG, "**** 执行支付 ****" + productId + " itemType:" + skuType);

        billingManager.queryProductDetails(TextUtils.isEmpty(skuType) ? "inapp" : skuType, productId, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                Logger.debug(TAG, "执行支付>>获取要购买的商品项，结果：" + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == -1) {
                    Logger.error(TAG, "执行支付>>服务中断。");
                    resolvePromise(promiseId, null, "12");
                    return;
                }

                if (billingResult.getResponseCode() == 5) {
                    Logger.error(TAG, "执行支付>>请检查传入的SkuDetail是否正确，不能为空值。");
                    resolvePromise(promiseId, null, "08");
                    return;
                }

                // hasItem stays false both for an empty list and for a list holding only other
                // ids. For example, a subscription id "vip" misses the inapp query, is found by
                // the subs retry and is launched from there.
                boolean hasItem = false;

                for (ProductDetails productDetails : list) {
                    if (productDetails.getProductId().equals(productId)) {
                        hasItem = true;
                        Logger.debug(TAG, "执行支付>>存在商品：" + productDetails.getProductId() + "，开始执行购买...");
                        // 执行购买
                        billingManager.launchPurchaseFlow(productDetails);
                        break;
                    }
                }

                if (!hasItem) {
                    if (TextUtils.isEmpty(skuType)) {
                        Logger.warn(TAG, "执行支付>>未查到消费型商品，开始查询订阅");
                        // 查询订阅项
                        startGooglePurchase("subs", productId, promiseId);
                        return;
                    }
                    // 已查询过订阅项未找到商品项
                    Logger.error(TAG, "执行支付>>不存在要购买的商品项，productid:" + productId + " itemType:" + skuType);
                    resolvePromise(promiseId, null, null);
                }
            }
        });
    }

    /**
     * 回调JS的resolvePromise，result为JSONArray
     */
    private void resolvePromiseWithArray(String promiseId, JSONArray jsonArray) {
        // Builds {promiseId, result} and evaluates PnSDK.resolvePromise(...) in the WebView on the
        // UI thread. Putting a null value into a JSONObject removes the key, so "error" is never
        // present, and a null array leaves out "result" too; an empty JSONArray is still sent as
        // [].
        JSONObject object = new JSONObject();
        String callJs = "";
        try {
            object.put("promiseId", promiseId);
            object.put("result", jsonArray);
            object.put("error", null);
            callJs = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "javascript:PnSDK.resolvePromise(" + callJs + ")";
        Logger.infoIfDebug(TAG, "callJs>> " + url);
        PnUiRunner.runOnUi(new JsEvalTask(webView, url));
    }

    /**
     * 回调JS的resolvePromise，result为JSONObject
     */
    private void resolvePromise(String promiseId, JSONObject result, String error) {
        // Same call shape with an object result and an error string. A null result or null error
        // leaves that key out, so resolvePromise(id, null, null) sends just {"promiseId":id},
        // while an empty error string is sent as "error":"". Every reply in this class ends here
        // or in one of the two sibling methods.
        JSONObject object = new JSONObject();
        String callJs = "";
        try {
            object.put("promiseId", promiseId);
            object.put("result", result);
            object.put("error", error);
            callJs = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "javascript:PnSDK.resolvePromise(" + callJs + ")";
        Logger.infoIfDebug(TAG, "callJs>> " + url);
        PnUiRunner.runOnUi(new JsEvalTask(webView, url));
    }

    /**
     * 回调JS的resolvePromise，result为字符串（可解析为JSON时按JSONObject返回）
     */
    private void resolvePromiseForStr(String promiseId, String result, String error) {

        // 处理result为json类型结果
        if ((AppUtils.isValidJson(result) && !TextUtils.equals(result, "{}"))) {
            // JSON text other than "{}" is parsed and sent as an object through resolvePromise;
            // text that isValidJson accepts but that is not an object fails this parse and falls
            // through. Plain text is sent as a string result, while null, empty text and the
            // literal "null" leave the result out. So "{\"a\":1}" arrives as an object, "abc" as a
            // string, and "{}" skips the first branch and arrives as the two-character string
            // "{}".
            try {
                resolvePromise(promiseId, new JSONObject(result), error);
                return;
            } catch (JSONException e) {
                Logger.verbose(TAG, "callJsForStr()>> " + "发生异常：");
                e.printStackTrace();
            }
        }

        JSONObject object = new JSONObject();
        String callJs = "";
        // 处理result为字符串返回
        try {
            object.put("promiseId", promiseId);

            // 当result有值时再拼接，否则为null
            if (!TextUtils.isEmpty(result) && !TextUtils.equals(result, "null")) {
                object.put("result", result);
            } else {
                Logger.verbose(TAG, "callJsForStr()>> " + "回调结果empty！");
            }

            object.put("error", error);
            callJs = object.toString();
        } catch (JSONException e) {
            Logger.verbose(TAG, "callJsForStr()>> " + "发生异常1：");
            e.printStackTrace();
        }
        String url = "javascript:PnSDK.resolvePromise(" + callJs + ")";
        Logger.infoIfDebug(TAG, "callJsForStr()>> " + url);
        PnUiRunner.runOnUi(new JsEvalTask(webView, url));
    }

    /**
     * 创建SkuDetails
     */
    @Deprecated
    private SkuDetails createSkuDetails(String productId, String priceStr, String locale) {

        // Builds a legacy SkuDetails from a fixed inapp template. Title and description are both
        // the product id, and price is the locale's currency symbol followed by the raw amount
        // text. A locale "zh_CN" becomes language zh with country CN, and the country decides the
        // currency; a locale without "_" is used as a language alone.
        String log = String.format(Locale.CHINA, "crateSkuDetails(%s , %s , %s)", productId, priceStr, locale);
        Logger.debug(TAG, log);

        JSONObject object = new JSONObject();
        String jsonSkuDetails = "";
        try {
            object.put("type", "inapp");
            object.put("title", productId);
            object.put("description", productId);

            // 是否携带国家
            Locale realLocale = new Locale(locale);
            if (!locale.isEmpty() && locale.contains("_")) {
                String splitChar = "_";
                String[] localeInfo = locale.split(splitChar);
                String lang = localeInfo[0];
                String country = localeInfo[1];
                realLocale = new Locale(lang, country);
            }

            String symbol = Currency.getInstance(realLocale).getSymbol(realLocale);
            Logger.verbose(TAG, "crateSkuDetails(), symbol: " + symbol);

            object.put("price", symbol + priceStr);
            object.put("price_currency_code", Currency.getInstance(realLocale).getCurrencyCode());
            // Micros come from a float multiplication, so "6" gives 6000000.0, stored as a
            // floating value rather than a long.
            object.put("price_amount_micros", Float.parseFloat(priceStr) * 1000000);

            object.put("skuDetailsToken", "");
            object.put("productId", productId);
            object.put("subscriptionPeriod", "");
            jsonSkuDetails = object.toString();
            Logger.verbose(TAG, "crateSkuDetails(), jsonSkuDetails: " + jsonSkuDetails);

            // Any JSONException returns null, and parseSkuDetails skips null entries.
            return new SkuDetails(jsonSkuDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 创建PnProductDetails
     */
    private PnProductDetails createPnProductDetails(String productId, String priceStr, String locale) {

        // amount is read as a whole number with Long.parseLong and scaled to micros, so "6"
        // becomes 6000000. price and displayPrice are derived from that micros value and the
        // locale currency, while price_symbol joins the symbol to the raw amount text.
        String log = String.format(Locale.CHINA, "cratePnProductDetails(%s , %s , %s)", productId, priceStr, locale);
        Logger.debug(TAG, log);

        JSONObject object = new JSONObject();
        String jsonPnProductDetails = "";
        try {
            object.put("type", "inapp");
            object.put("productId", productId);

            // 转为micros
            long priceMicros = Long.parseLong(priceStr) * 1000000;
            object.put("price_amount_micros", priceMicros);

            // 是否携带国家
            Locale realLocale = new Locale(locale);
            // Only the first two "_" parts are used, so "zh_CN_x" still becomes language zh and
            // country CN.
            if (!locale.isEmpty() && locale.contains("_")) {
                String splitChar = "_";
                String[] localeInfo = locale.split(splitChar);
                String lang = localeInfo[0];
                String country = localeInfo[1];
                realLocale = new Locale(lang, country);
            }

            // The currency code follows the locale's country in ISO 4217, e.g. country CN yields
            // CNY.
            String priceCurrencyCode = Currency.getInstance(realLocale).getCurrencyCode();
            object.put("price_currency_code", priceCurrencyCode);

            String symbol = Currency.getInstance(realLocale).getSymbol(realLocale);

            // 计算price，19990000 Micros=19.99
            double price = PriceFormatter.formatPrice(priceMicros);
            object.put("price", price);

            // 设置创建price_symbol(带上符号)
            object.put("price_symbol", symbol + priceStr);

            String displayPrice = PriceFormatter.formatDisplayPrice(priceMicros, priceCurrencyCode);
            object.put("displayPrice", displayPrice);

            jsonPnProductDetails = object.toString();

            PnProductDetails productDetails = new PnProductDetails(jsonPnProductDetails);
            Logger.debug(TAG, productDetails.toString());

            return productDetails;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Huawei channels consume with the purchase token alone; transactionId is used only on Google.
     * On Google the purchase is acknowledged first and consumePurchase runs inside onAcknowledged,
     * so a purchase that is never acknowledged is never consumed. Completion is reported through
     * onConsumeFinished, which also releases the BillingManager.
     */
    private void consumeTransaction(String purchaseToken, String transactionId) {
        // 华为渠道
        if (BillingChecker.isHuaweiChannel()) {
            BillingService.getInstance().consume(activity, purchaseToken);
            return;
        }

        // Google渠道，执行消费
        if (null != billingManager) {
            Logger.debug(TAG, "finishTransaction(), consumeAsync");
            // 在消费前，先进行确认支付。
            billingManager.acknowledgePurchase(purchaseToken, new BillingManager.AcknowledgeCallback() {
                @Override
                public void onAcknowledged() {
                    //用token进行消费
                    Logger.debug(TAG, "finishTransaction(),购买项已经确认，执行消费！");
                    billingManager.consumePurchase(purchaseToken, transactionId);
                }
            });

            return;
        }

        Logger.error(TAG, "finishTransaction fialed,mBillingManager is null!");
    }

    /**
     * 创建BillingListener
     */
    private BillingListener createBillingListener() {
        // Every callback answers lastPromiseId, so its replies go to whichever Google pay,
        // getProduct or pending query set that field last.
        return new BillingListener() {
            @Override
            public void onConnectionChanged(boolean setupResult) {
                Logger.debug(TAG, "Billing回调监听>>onBillingClientSetupFinished(): " + setupResult);

                // 判断当前BillingClient是否连接成功
                if (!setupResult) {
                    // Only a failed connection gets a reply, sent as an error text with no result.
                    resolvePromise(lastPromiseId, null, "Billing Service Disconnected!");
                }
            }

            @Override
            public void onPurchaseUpdated(Purchase purchase) {
                Logger.debug(TAG, "Billing回调监听>>onPurchaseUpdate()");

                // A purchase that parsePurchase rejects, such as a pending one, is answered with
                // neither result nor error, which is the same reply JS gets when nothing was
                // bought.
                JSONObject purchaseObject = parsePurchase(purchase);

                // 查询的结果为null处理
                if (null == purchaseObject) {
                    Logger.error(TAG, "Billing回调监听>>解析购买项失败，回调JS。");
                    resolvePromise(lastPromiseId, null, null);
                } else {
                    Logger.debug(TAG, "Billing回调监听>>获取到商品项信息，回调JS：" + purchaseObject.toString());
                    // 创建JSON串返回
                    resolvePromise(lastPromiseId, purchaseObject, null);
                }
            }

            @Override
            public void onConsumeFinished(String token, int result) {
                Logger.debug(TAG, "Billing回调监听>>onConsumeFinished()");

                if (result == 0) {
                    Logger.debug(TAG, "Billing回调监听>>消费成功。");
                } else {
                    Logger.debug(TAG, "Billing回调监听>>消费失败。(如果购买的是订阅项，请忽略这条日志)");
                }

                Logger.debug(TAG, "Billing回调监听>>消费结束，释放BillingManager");
                // After any consume, successful or not, the client is released and the field
                // cleared. Because the field is only assigned in the constructor, later Google
                // pay, getProduct and pending queries on this bridge then return at their null
                // checks without a reply.
                billingManager.releaseBillingClient();
                billingManager = null;
            }

            @Override
            public void onBillingError(int buyResult) {
                // Zero is not treated as an error; any non-zero code is answered with no result
                // and an empty error string.
                if (buyResult != 0) {
                    Logger.error(TAG, "Billing回调监听>>支付过程发生异常,回调JS。" + buyResult);
                    // 回调null
                    resolvePromise(lastPromiseId, null, "");
                } else {
                    Logger.error(TAG, "Billing回调监听>>不应该显示该日志，sdk检查代码！");
                }
            }

            @Override
            public void onPurchaseFlowStarted() {
                // 关闭等待
                Logger.debug(TAG, "Billing回调监听>>拉起Google购买弹框，关闭wait页面");
                // The wait page is dismissed as soon as Google's purchase dialog appears, so it
                // never sits on top of the dialog.
                closeWait();
            }
        };
    }

    /**
     * 查询未确认的购买项（包含消费型商品/订阅型商品）
     */
    private void queryPendingTransactions(String promiseId, boolean getObjMode) {
        // getObjMode true answers with the first purchase that parsePurchase accepts; false
        // answers with an array of all accepted ones. A bridge without an activity throws
        // NullPointerException here instead of replying. lastPromiseId is set before the Huawei
        // branch because queryHuaweiPendingPurchases also answers through it.
        Logger.debug(TAG, "获取未确认的购买项>> getPendingTransaction, 是否返回数组：" + (!getObjMode));

        // 判断Activity是否为空
        if (null == activity) {
            Logger.error(TAG, "获取未确认的购买项>> getPendingTransaction activity is null, canot inistance billingManager!");
            throw new NullPointerException("getPendingTransaction activity is null, canot inistance billingManager!");
        }

        lastPromiseId = promiseId;

        // 判断是否为华为渠道
        if (BillingChecker.isHuaweiChannel()) {
            queryHuaweiPendingPurchases(getObjMode);
            return;
        }

        if (null == billingManager) {
            Logger.error(TAG, "getPendingTransaction mBillingManager is null , return!");
            return;
        }

        Logger.info(TAG, "获取未确认的购买项>> Google查询。");

        // 处理商品查询
        billingManager.setConsumeChecking(true);

        // The consume-check flag is set before this query and cleared again by payWithChannel's
        // Google route.
        billingManager.queryUnacknowledgedPurchases(new PurchaseQueryCallback() {
            @Override
            public void onPurchasesQueried(List<Purchase> purchaseList) {
                // 从BillingClient获取到未确认的购买项列表为null
                if (null == purchaseList || purchaseList.size() == 0) {
                    // A null or empty list clears the shared static skuCache and, in both modes,
                    // is answered with no result at all rather than an empty array.
                    Logger.debug(TAG, "获取未确认的购买项>> 未确认的购买项为null，回调JS。");
                    // 清空缓存
                    BillingManager.skuCache.clear();
                    // 返回结果
                    resolvePromiseWithArray(lastPromiseId, null);
                    return;
                }

                Logger.debug(TAG, "获取未确认的购买项>> 未确认的购买项size: " + purchaseList.size());

                // 为true时返回单个对象
                if (getObjMode) {
                    JSONObject object = null;
                    for (Purchase purchase : purchaseList) {
                        Logger.debug(TAG, "获取未确认的购买项>> 未确认的购买项信息：" + purchase.toString());
                        // 解析购买项
                        object = parsePurchase(purchase);
                        // The accepted purchase's order id goes into skuCache. In object mode only
                        // the first accepted purchase is cached and the loop stops there, so later
                        // purchases are reported by a later query.
                        if (null != object) {
                            // 将txId保存到缓存中
                            BillingManager.skuCache.add(purchase.getOrderId());
                            break;
                        }
                    }

                    // 查询的结果为null处理
                    if (null == object) {
                        Logger.debug(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，回调JS。");
                        // 清空缓存
                        BillingManager.skuCache.clear();
                        resolvePromise(lastPromiseId, null, null);
                    } else {
                        Logger.debug(TAG, "获取未确认的购买项>> 未确认购买项信息，回调JS：" + object.toString());
                        // 创建JSON串返回
                        resolvePromise(lastPromiseId, object, null);
                    }
                } else {
                    // 创建JSONArray 返回数组
                    JSONArray array = new JSONArray();

                    // 遍历找到对应购买项
                    JSONObject object = null;

                    // Rejected entries are skipped, so three purchases with one pending produce an
                    // array of two and cache two order ids.
                    for (Purchase purchase : purchaseList) {
                        Logger.debug(TAG, "获取未确认的购买项>> 未确认的购买项: " + purchase.toString());
                        // 解析购买项
                        object = parsePurchase(purchase);

                        if (null == object) {
                            Logger.debug(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，跳过。");
                            continue;
                        }

                        // 将txId保存到缓存中
                        BillingManager.skuCache.add(purchase.getOrderId());

                        // 添加json到array
                        array.put(object);
                    }

                    // 如果为空，清除cache数组
                    if (array.length() == 0) {
                        // When nothing is accepted, the cache is cleared and an empty array, not a
                        // missing result, is sent.
                        Logger.debug(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，清空repayOrderIdList。");
                        BillingManager.skuCache.clear();
                    }

                    Logger.debug(TAG, "获取未确认的购买项>> 回调JS：" + array.length());
                    resolvePromiseWithArray(lastPromiseId, array);
                }
            }
        });
    }

    /**
     * 查询商品项信息
     */
    private void queryProduct(String skuType, String promiseId, String productId) {
        // Huawei channels call BillingService.purchase for the product and answer with no result
        // only when the response is true; a false response sends nothing. On Google the lookup
        // order and subs fallback match startGooglePurchase, but a developer error is answered
        // with "10" rather than "08". A match is answered directly with {productid, currency}
        // instead of launching a purchase.
        Logger.debug(TAG, "**** 获取商品项 ****：" + productId + " itemType:" + skuType);
        // 检查是否为华为渠道，如果是，则走华为查询流程
        if (BillingChecker.isHuaweiChannel()) {
            BillingService.getInstance().purchase(activity, productId, IapClient.PriceType.IN_APP_CONSUMABLE, new BillingService.HuaweiPurchaseCallback() {
                @Override
                public void onProductPurchased(String productSn) {
                    closeWait();
                }

                @Override
                public void onResponse(boolean response) {
                    if (response) {
                        resolvePromise(promiseId, null, "");
                    }
                }
            });
            return;
        }

        // Google查询流程
        if (null == billingManager) {
            Logger.error(TAG, "getProduct mBillingManager is null , return!");
            return;
        }

        lastPromiseId = promiseId;

        Logger.info(TAG, "getProduct(), type: " + skuType);

        // skuType为空时查询inapp
        billingManager.queryProductDetails(TextUtils.isEmpty(skuType) ? "inapp" : skuType, productId, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                Logger.debug(TAG, "获取商品项>>获得结果：" + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == -1) {
                    Logger.error(TAG, "获取商品项>>服务中断。");
                    resolvePromise(promiseId, null, "12");
                    return;
                }
                if (billingResult.getResponseCode() == 5) {
                    Logger.error(TAG, "获取商品项>>请检查传入的SkuDetail是否正确，不能为空值。");
                    resolvePromise(promiseId, null, "10");
                    return;
                }

                boolean hasItem = false;

                for (ProductDetails productDetails : list) {
                    // 存在该商品项，直接返回
                    if (productDetails.getProductId().equals(productId)) {
                        hasItem = true;
                        String productid = productDetails.getProductId();
                        String productType = productDetails.getProductType();
                        String currency = "";

                        // 获取货币
                        try {
                            // For inapp, the currency comes from the one-time offer; otherwise it
                            // comes from the first pricing phase of the first subscription offer.
                            // Any exception there is caught and leaves currency empty, so the
                            // product is still returned.
                            if (TextUtils.equals(productType, "inapp")) {
                                if (productDetails.getOneTimePurchaseOfferDetails() != null)
                                    currency = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                            } else {
                                if (productDetails.getSubscriptionOfferDetails() != null) {
                                    currency = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "SDK检查代码！");
                            e.printStackTrace();
                        }

                        // 返回商品信息
                        ParamMap paramMap = new ParamMap();
                        paramMap.add("productid", productid);
                        paramMap.add("currency", currency);

                        JSONObject param = new JSONObject(paramMap);

                        Logger.debug(TAG, "获取商品项>>返回商品信息: " + param.toString());

                        // 回调信息
                        resolvePromise(promiseId, param, "");
                        break;
                    }
                }

                // 辅助查订阅
                if (!hasItem) {
                    // 未指定ItemType时，查询subs的项
                    if (TextUtils.isEmpty(skuType)) {
                        Logger.warn(TAG, "获取商品项>>未查询到消费型商品，开始查询订阅");
                        // 查询订阅
                        queryProduct("subs", promiseId, productId);
                    } else {
                        Logger.warn(TAG, "获取商品项>>查询的商品项不存在");
                        resolvePromise(promiseId, null, null);
                    }
                }
            }
        });
    }

    /**
     * SKUDetails解析工具类
     */
    @Deprecated
    public List<SkuDetails> parseSkuDetails(String localeString, JSONArray jsonArray) {
        // Reads productid and amount from each element, each empty when absent, and keeps only
        // elements that createSkuDetails turns into an object. A JSONException on any element,
        // such as an entry that is not an object, ends the loop and returns the items gathered
        // before it.
        String log = String.format(Locale.CHINA, "parseSkuDetails(%s , %s)", localeString, jsonArray.toString());
        Logger.verbose(TAG, log);

        List<SkuDetails> skuDetailsList = new ArrayList<>();
        try {
            JSONObject jsonObject;
            int len = jsonArray.length();
            Logger.debug(TAG, "parseSkuDetails(), jsonArray.length(): " + len);

            for (int i = 0; i < len; i++) {
                jsonObject = jsonArray.getJSONObject(i);

                if (jsonObject != null) {

                    String productId = "";
                    String amount = "";

                    if (jsonObject.has("productid")) {
                        productId = jsonObject.getString("productid");
                    }
                    if (jsonObject.has("amount")) {
                        amount = jsonObject.getString("amount");
                    }

                    // 创建skuDetailsList
                    SkuDetails skuDetails = createSkuDetails(productId, amount, localeString);

                    if (null != skuDetails) {
                        skuDetailsList.add(skuDetails);
                        Logger.debug(TAG, "parseSkuDetails(), skuDetailsList: " + skuDetailsList.toString());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return skuDetailsList;
    }

    /**
     * PnProductDetails解析工具
     */
    public List<PnProductDetails> parsePnProductDetails(String localeString, JSONArray jsonArray) {
        // Walks the array the same way as parseSkuDetails but through createPnProductDetails, so
        // [{"productid":"p1","amount":"6"}] yields one entry for p1 priced at 6000000 micros.
        String log = String
                .format(Locale.CHINA, "parsePnProductDetails(%s , %s)", localeString, jsonArray.toString());
        Logger.verbose(TAG, log);

        List<PnProductDetails> pnProductDetailsList = new ArrayList<>();
        try {
            JSONObject jsonObject;
            int len = jsonArray.length();
            Logger.debug(TAG, "parsePnProductDetails(), jsonArray.length(): " + len);

            for (int i = 0; i < len; i++) {
                jsonObject = jsonArray.getJSONObject(i);

                if (jsonObject != null) {

                    String productId = "";
                    String amount = "";

                    if (jsonObject.has("productid")) {
                        productId = jsonObject.getString("productid");
                    }
                    if (jsonObject.has("amount")) {
                        amount = jsonObject.getString("amount");
                    }

                    // 创建pnProductDetailsList
                    PnProductDetails pnProductDetails = createPnProductDetails(productId, amount, localeString);

                    if (null != pnProductDetails) {
                        pnProductDetailsList.add(pnProductDetails);
                        Logger.debug(TAG, "parsePnProductDetails(), pnProductDetailsList add:" + pnProductDetails.getProductId());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pnProductDetailsList;
    }

    /**
     * 查询未确认的购买项（华为）
     */
    private void queryHuaweiPendingPurchases(boolean getObjMode) {
        // In object mode, answers with the first purchase, or with no result when the list is null
        // or empty. In array mode the list is passed through as is, and a null list leaves the
        // result out.
        Logger.info(TAG, "huawei获取未确认的购买项>> huawei查询～");
        BillingService.getInstance().queryPurchases(activity, new BillingService.QueryPurchasesCallback() {
            @Override
            public void onResult(JSONArray purchases) {
                if (getObjMode) {
                    JSONObject purchase = (purchases != null && purchases.length() > 0) ? purchases.optJSONObject(0) : null;
                    resolvePromise(lastPromiseId, purchase, null);
                } else {
                    resolvePromiseWithArray(lastPromiseId, purchases);
                }
            }
        });
    }

    /**
     * 将JSONObject转为 Map
     *
     * @param jsonObject JSON对象
     * @return 返回转换后的 Map
     */
    private Map<String, String> jsonToMap(JSONObject jsonObject) throws JSONException {
        // Copies top-level keys only, with getString turning non-string values into text, so
        // {"a":1,"b":true} becomes a="1" and b="true", and a nested object arrives as its JSON
        // text.
        Map<String, String> result = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        String key = null;
        String value = null;
        while (iterator.hasNext()) {
            key = iterator.next();
            value = jsonObject.getString(key);
            result.put(key, value);
        }
        return result;
    }
}
