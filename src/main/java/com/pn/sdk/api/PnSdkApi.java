/*
 * Exposes the SDK's entry points to a host game. initSdk lets packaged config override the passed
 * values, saves them to preferences and starts third-party helpers, then loads the init page in a
 * WebView once a device id arrives. Login, payment, navigation, review and permission requests
 * mostly become intents to PnMainActivity, carrying a "type" extra and usually a "bundle". Results
 * go back to the game as in-package broadcasts such as PnSDKPaymentNotification and
 * PnSDKPassportNotification. Login state is the "privateSigned" entry of PnApplication.configs,
 * which signOut clears and which gates payment and the delayed purchase query. Permission requests
 * keep a waiting list on the singleton and register a one-shot receiver, and they finish when
 * onPermissionResult broadcasts the outcome.
 */
package com.pn.sdk.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.bytedance.applog.AppLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.PurchaseQueryCallback;
import com.pn.sdk.fragments.BundleBuilder;
import com.pn.sdk.huawei.BillingChecker;
import com.pn.sdk.huawei.BillingService;
import com.pn.sdk.huawei.HuaweiAuth;
import com.pn.sdk.ntauth.NtAuthManager;
import com.pn.sdk.payauth.AliMobileLoginHelper;
import com.pn.sdk.permission.PermissionListener;
import com.pn.sdk.permission.request.setting.page.AppSettingsNavigator;
import com.pn.sdk.permission.request.source.ActivityWrapper;
import com.pn.sdk.report.AdManager;
import com.pn.sdk.report.DataHelper;
import com.pn.sdk.report.FacebookHelper;
import com.pn.sdk.report.GoogleHelper;
import com.pn.sdk.report.LoginCallback;
import com.pn.sdk.report.TapHelper;
import com.pn.sdk.report.TencentHelper;
import com.pn.sdk.util.AppUtils;
import com.pn.sdk.util.ErrorReporter;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnConfig;
import com.pn.sdk.util.PnPreferences;
import com.pn.sdk.util.ResourceUtil;
import com.pn.sdk.util.StringCallback;
import com.pn.sdk.wechat.WeChatPay;
import com.pn.sdk.wrappWebview.JsApiBridge;
import com.pn.sdk.wrappWebview.PnUiRunner;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. The permission fields below belong to the instance, so the waiting
 * list, grantListener and receiver only line up when every caller goes through getInstance.
 */
public class PnSdkApi {

    private static final String TAG = "PnSDK Api";

    private static PnSdkApi instance;

    public static String buildTime = "2022-12-08 17:00:00";

    /**
     * Static so it outlives initSdk. It is assigned before the device-id fetch starts, so the
     * callback that uses it sees a non-null view.
     */
    private static PnWebView webView;

    /**
     * Receives a raw result code such as PackageManager.PERMISSION_GRANTED (0) or
     * PERMISSION_DENIED (-1).
     */
    public interface PermissionCallback {
        void onResult(int responseCode);
    }

    /**
     * Static and shared. handlePermissionAction overwrites it on each call and onPermissionResult
     * reads it, so only the most recent caller's callback hears results.
     */
    static PermissionCallback permissionCallback;

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists. The inner
     * check, made under the class lock, stops two threads that both saw null from creating two
     * instances.
     */
    public static PnSdkApi getInstance() {
        if (instance == null) {
            synchronized (PnSdkApi.class) {
                if (instance == null) {
                    instance = new PnSdkApi();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the final values: appId and channel after any config override, and channel after its
     * suffix has been added.
     */
    private void saveConfig(String appId, String appKey, String channel, String langId) {
        PnPreferences.put("appid", appId);
        PnPreferences.put("appkey", appKey);
        PnPreferences.put("channel", channel);
        PnPreferences.put("langid", langId);
    }

    /**
     * Order matters. The values are resolved and saved before the WebView page loads, because the
     * page runs only after the asynchronous device-id callback. Other helpers start in parallel
     * and do not wait for it.
     */
    public void initSdk(Activity activity, String appId, String appKey, String channel, String langId) {
        Logger.debug(TAG, String.format(Locale.CHINA, "init(activity,%s, %s, %s, %s)", appId, appKey, channel, langId));

        // A non-empty value from PnConfig wins over the argument. For example, passing appId "a1"
        // while config holds "a9" saves "a9".
        String pnConfigAppid = PnConfig.getConfig("appid");
        String pnConfigChannel = PnConfig.getConfig("channel");

        if (!TextUtils.isEmpty(pnConfigAppid)) {
            Logger.debug(TAG, "优先使用配置的Appid：" + pnConfigAppid);
            appId = pnConfigAppid;
        }

        if (!TextUtils.isEmpty(pnConfigChannel)) {
            Logger.debug(TAG, "优先使用配置的Channel: " + pnConfigChannel);
            channel = pnConfigChannel;
        }


        // The suffix is appended only to a non-empty channel. For example, "cn" with suffix "s"
        // becomes "cn_s", and that suffixed value goes to DataHelper.initThirdParty and to
        // preferences. An empty channel is passed on and saved as it is.
        if (!TextUtils.isEmpty(channel)) {
            channel += "_" + AppUtils.getChannelSuffix();
            Logger.debug(TAG, "渠道标识: " + channel);
        } else {
            Logger.warn(TAG, "渠道标识(channel)未传入SDK! ");
        }

        // 初始化第三方SDK
        DataHelper.initThirdParty(channel);


        // 保存配置
        saveConfig(appId, appKey, channel, langId);

        webView = new PnWebView(activity);



        // The init page is loaded only inside this callback, so it never runs before a device id
        // is available. PnUiRunner moves the WebView calls onto the UI thread, where Android
        // requires them.
        AppUtils.fetchDeviceId(activity, new StringCallback() {
            @Override
            public void onResult(String deviceId) {
                Logger.info(TAG, "DeviceId：" + deviceId);
                PnUiRunner.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG,"获取到DeviceId，打开初始化页面init.html");
                        // The bridge is registered before loadUrl. Interfaces added with
                        // addJavascriptInterface become visible to page scripts only on the next
                        // load.
                        webView.addJavascriptInterface(new JsApiBridge(webView, null), "PnSDKNative");
                        webView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/init.html");
                    }
                });

            }
        });

        // 获取firebase token
        fetchFirebaseToken();

        initWechat();

        // Runs on every init with no configuration check, unlike the QQ helper below.
        TapHelper.initTap(activity);

        // The same isAppIdConfigured check also guards QQ login and logout, so none of the three
        // runs when no app id is configured.
        if (TencentHelper.isAppIdConfigured()) {
            TencentHelper.init(activity);
        }


        // The key is read from a string resource looked up by name. If the initializer throws
        // anything, the error is logged, so AppLovin problems cannot abort initSdk, which has
        // already done all its other work by this point.
        String appLovinKey = PnApplication.application.getString(ResourceUtil.getIdentifier("pn_applovin_sdk_key", "string"));
        if (!TextUtils.isEmpty(appLovinKey)) {
            // 初始化Applovin SDK
            try {
                Logger.debug(TAG, "存在AppLovinSDK配置");
                AdManager.initAppLovin(activity);
            } catch (Throwable throwable) {
                Logger.error(TAG, "初始化AppLovinSdk错误:");
                throwable.printStackTrace();
            }
        } else {
            Logger.debug(TAG, "appLovinKey is empty,Do not initialize AppLovinSdk.");
        }
    }

    /**
     * Any extra other than "bind", including null, sets FLAG_ACTIVITY_SINGLE_TOP. An existing
     * PnMainActivity on top then receives the intent through onNewIntent. For "bind", a new
     * instance is launched instead.
     */
    public void requestEmailLogin(Activity activity, String extra) {
        Logger.debug(TAG, String.format(Locale.CHINA, "requesEmailLogin(activity,%s)", extra));
        Intent intent = new Intent(activity, PnMainActivity.class);
        if (!TextUtils.equals(extra, "bind")) {
            Logger.debug(TAG, "not bind");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("type", "requestEmailLogin");
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }

    /**
     * Same flag rule as requestEmailLogin, but with type "requestSmsLogin".
     */
    public void requestSmsLogin(Activity activity, String extra) {
        Logger.debug(TAG, String.format(Locale.CHINA, "requesSmstLogin(activity,%s)", extra));
        Intent intent = new Intent(activity, PnMainActivity.class);
        if (!TextUtils.equals(extra, "bind")) {
            Logger.debug(TAG, "not bind");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("type", "requestSmsLogin");
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }

    /**
     * The credentials travel inside the "bundle" extra built by BundleBuilder. pwd is left out of
     * the log line.
     */
    public void requestLogin(Activity activity, String email, String pwd, String bind) {
        Logger.debug(TAG, String.format(Locale.CHINA, "requestLogin(activity,%s, %s)", email, bind));
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "requestLogin");
        Bundle bundle = BundleBuilder.buildLoginBundle("requestLogin", email, pwd, bind);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }


    /**
     * Asynchronous. The token is stored under "firebaseToken" only on success, and a failed task
     * just logs. The outer catch handles anything thrown synchronously while the request is being
     * set up.
     */
    public void fetchFirebaseToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Logger.debug(TAG, "Firebase获取token失败: " + task.getException());
                                return;
                            }

                            // Get the token
                            String token = task.getResult();
                            Logger.debug(TAG, "Firebase获取token成功");
                            PnPreferences.put("firebaseToken", token);
                        }
                    });
        } catch (Throwable throwable) {
            Logger.warn(TAG, "Firebase获取token发生错误：");
            throwable.printStackTrace();
        }
    }


    /**
     * Login is required. When the user is not logged in, a message is shown and the failure
     * broadcast is sent, so the game still gets a payment-end event instead of waiting.
     */
    public void startPayment(Activity activity, String productId, String outTradeNo, String payload, Map extra) {
        Logger.debug(TAG, String.format(Locale.CHINA, "payment(activity,%s, %s, %s, %s)", productId, outTradeNo, payload, extra));
        if (!isLoggedIn()) {
            Logger.debug(TAG, "充值需要登录账号");
            ErrorReporter.showTranslatedMessage("ERROR_NOT_LOGIN");
            sendPaymentFailBroadcast();
            return;
        }
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "payment");
        Bundle bundle = BundleBuilder.buildPaymentBundle(productId, outTradeNo, payload, extra);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }

    /**
     * Field mapping: nonce goes into "nonce", orderId into "orderid", and transactionId into
     * "transactionid". setPackage keeps delivery inside this app.
     */
    public void sendPaymentEndBroadcast(String productId, String nonce, String orderId, String transactionId) {
        Logger.verbose(TAG, String.format(Locale.CHINA, "充值结束，发送广播 sendPaymentEndBroadcast(%s,%s,%s,%s)", productId, nonce, orderId, transactionId));
        // Uses the same action as sendPaymentFailBroadcast. Receivers can tell the two apart only
        // by whether the extras are empty.
        Intent intent = new Intent("PnSDKPaymentNotification");
        intent.putExtra("productid", productId);
        intent.putExtra("nonce", nonce);
        intent.putExtra("orderid", orderId);
        intent.putExtra("transactionid", transactionId);
        intent.setPackage(PnApplication.application.getPackageName());
        PnApplication.application.sendBroadcast(intent);
    }

    /**
     * Puts empty strings rather than omitting the extras, so getStringExtra on the receiving side
     * returns "" and not null.
     */
    public void sendPaymentFailBroadcast() {
        Logger.error(TAG, "充值失败(取消或者异常)，发送广播通知游戏");
        Intent intent = new Intent("PnSDKPaymentNotification");
        intent.putExtra("productid", "");
        intent.putExtra("nonce", "");
        intent.putExtra("orderid", "");
        intent.putExtra("transactionid", "");
        intent.setPackage(PnApplication.application.getPackageName());
        PnApplication.application.sendBroadcast(intent);
    }

    /**
     * Empty body; calling it has no effect.
     */
    @Deprecated
    public void placeholder() {
    }

    /**
     * Each known type starts at most one flow. An unknown type calls nothing. For huawei off
     * HarmonyOS, qq without configuration, atauth without a key, and ntauth with a null manager,
     * loginCallback is never called. For sms and email, extra is passed on as the page's extra.
     */
    public void signIn(Activity activity, String signType, String extra, LoginCallback loginCallback) {
        Logger.debug(TAG, String.format(Locale.CHINA, "signIn(activity,%s, %s)", signType, extra));
        // A null or empty type returns before any provider is touched, and loginCallback is not
        // called.
        if (TextUtils.isEmpty(signType)) {
            Logger.debug(TAG, "登录类型isEmpty");
            return;
        }

        // Each type has its own independent if. Because the types are distinct literals, only one
        // block matches a given signType.
        if (TextUtils.equals(signType, "facebook")) {
            FacebookHelper.getInstance().login(activity, loginCallback);
        }
        if (TextUtils.equals(signType, "google")) {
            GoogleHelper.login(activity, extra, loginCallback);
        }
        // On devices that fail the HarmonyOS check, this is only logged.
        if (TextUtils.equals(signType, "huawei")) {
            if (BillingChecker.isHarmonyOs()) {
                // 华为登录
                HuaweiAuth huaweiAuth = HuaweiAuth.getInstance(activity);
                huaweiAuth.signIn(activity, loginCallback);
            } else {
                Logger.error(TAG, "不是鸿蒙系统,不支持华为登录。传入的登录类型：" + signType);
            }
        }

        if (TextUtils.equals(signType, "wechat")) {
            WeChatPay.auth("login", loginCallback);
        }

        if (TextUtils.equals(signType, "atauth")) {
            startAtauthLogin(activity, loginCallback);
        }

        // getInstance can return null here, and the null check skips the login.
        if (TextUtils.equals(signType, "ntauth")) {
            NtAuthManager ntAuthManager = NtAuthManager.getInstance(activity);
            if (null != ntAuthManager) {
                ntAuthManager.login(loginCallback);
            }
        }
        if (TextUtils.equals(signType, "taptap")) {
            TapHelper.login(activity, loginCallback);
        }

        if (TextUtils.equals(signType, "qq")) {
            // 腾讯登录
            if (TencentHelper.isAppIdConfigured()) {
                TencentHelper.login(activity, loginCallback);
            } else {
                Logger.error(TAG, "缺少qq_appid配置");
            }
        }
        if (TextUtils.equals(signType, "sms")) {
            // 转到手机页面
            requestSmsLogin(activity, extra);
        }

        if (TextUtils.equals(signType, "email")) {
            // 转到邮箱页面
            requestEmailLogin(activity, extra);
        }
    }


    /**
     * Holds the helper from the latest startAtauthLogin call. Each atauth sign-in replaces it.
     */
    AliMobileLoginHelper loginHelper;

    /**
     * Replays one pending purchase by broadcasting PnSDKRequestPaymentNotification with the
     * product id and exchange=true. The HarmonyOS path asks BillingService. Otherwise a throwaway
     * BillingManager queries unacknowledged purchases and filters out orders still in flight or
     * already being replayed.
     */
    private static void queryUnacknowledgedPurchases(final Activity activity) {
        Logger.debug(TAG, "执行查询补单");
        if (BillingChecker.isHarmonyOs()) {
            // 鸿蒙支付补单
            BillingService.getInstance().queryPurchases(activity, new BillingService.QueryPurchasesCallback() {
                @Override
                public void onResult(org.json.JSONArray purchases) {
                    // As on Google Play, only the first owned purchase is replayed in each query.
                    if (purchases.length() == 0) {
                        Logger.debug(TAG, "鸿蒙查询补单结束>>没有查询到未消耗的购买项");
                        return;
                    }
                    // optJSONObject and optString return defaults instead of throwing, so a
                    // malformed first entry yields "" rather than an exception.
                    String productId = purchases.optJSONObject(0).optString("productid");
                    Logger.debug(TAG, "鸿蒙查询补单结束>>发起补单: " + productId);
                    Intent intent = new Intent("PnSDKRequestPaymentNotification");
                    intent.putExtra("productid", productId);
                    intent.putExtra("exchange", true);
                    intent.setPackage(PnApplication.application.getPackageName());
                    PnApplication.application.sendBroadcast(intent);
                }
            });
            // Returning here keeps HarmonyOS devices from also running the billing manager query.
            return;
        }

        // Constructing BillingManager throws NoClassDefFoundError when a class it needs is missing
        // at runtime. The error is caught and logged instead of crashing the caller.
        try {
        final BillingManager billingManager = new BillingManager(activity, null);
        billingManager.queryUnacknowledgedPurchases(new PurchaseQueryCallback() {
            @Override
            public void onPurchasesQueried(List<Purchase> list) {
                // 在回调中释放client
                Logger.debug(TAG, "查询未确认的购买项结束>>billingManager: " + billingManager.toString());
                // The client is released first, before any return below, so every path frees it.
                billingManager.releaseBillingClient();
                // 判断queryPurchases的返回值，进行后续补单操作
                if (list == null || list.size() == 0) {
                    Logger.debug(TAG, "查询未确认的购买项结束>>" + "没有查询到未确认的购买项");
                    // With nothing pending, the cache is cleared so stale order ids cannot
                    // suppress a later replay.
                    BillingManager.skuCache.clear();
                    return;
                }

                // Only the first purchase is examined. getString throws on a missing key. For
                // example, JSON with productId "p1" but no orderId leaves productId "p1" and
                // orderId "", and processing continues. A missing productId leaves "" and the
                // method returns at the next check.
                String purchaseJson = list.get(0).getOriginalJson();
                String productId = "";
                String orderId = "";

                try {
                    Logger.debug(TAG, "查询未确认的购买项结束>>解析购买项JSON数据:" + purchaseJson);
                    JSONObject jsonObject = new JSONObject(purchaseJson);

                    productId = jsonObject.getString("productId");
                    orderId = jsonObject.getString("orderId");

                } catch (JSONException e) {
                    Logger.error(TAG, "查询未确认的购买项结束>>" + "解析购买项JSON数据发生错误：");
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(productId)) {
                    Logger.error(TAG, "查询未确认的购买项结束>>" + "购买项id为null，return");
                    return;
                }

                // A match means the purchase flow for this order has not finished, so nothing is
                // replayed. tempOrderId is reset to "", so the next query with the same order "A"
                // does replay it.
                if (TextUtils.equals(orderId, BillingManager.tempOrderId)) {
                    Logger.warn(TAG, "购买任务未结束，不执行补单相关操作。");
                    BillingManager.tempOrderId = "";
                    return;
                }

                // An order already in skuCache is skipped once and removed, so a later query will
                // replay it again.
                if (BillingManager.skuCache.contains(orderId)) {
                    Logger.warn(TAG, "该订单正在执行补过单...return。");
                    BillingManager.skuCache.remove(orderId);
                    return;
                }

                Logger.debug(TAG, "查询未确认的购买项结束>>" + "发起补单: " + productId);
                Intent intent = new Intent("PnSDKRequestPaymentNotification");
                intent.putExtra("productid", productId);
                intent.putExtra("exchange", true);
                intent.setPackage(PnApplication.application.getPackageName());
                PnApplication.application.sendBroadcast(intent);

            }
        });
        } catch (NoClassDefFoundError e) {
            Logger.error(TAG, "BillingManager init error.");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless atauth_key is configured. In that case loginCallback is never called.
     */
    private void startAtauthLogin(Context context, final LoginCallback loginCallback) {
        String atauthKey = PnConfig.getConfig("atauth_key");
        Logger.debug(TAG, "atauth_key: " + (TextUtils.isEmpty(atauthKey) ? "empty" : "configured"));
        if (TextUtils.isEmpty(atauthKey)) {
            Logger.error(TAG, "atauth_key is empty , return!");
            return;
        }
        // getAtauthInfo reads the same key that was checked above, so it is non-empty at this
        // point.
        loginHelper = AliMobileLoginHelper.getInstance(context, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                Logger.debug(TAG, "一键登录 onTokenSuccess: " + ret);
                JSONObject json = parseAtauthResult(ret);
                // 600001 only says the auth page is shown; 600000 carries the token.
                if (TextUtils.equals(json.optString("code"), "600000")) {
                    // On code 600000 the token is passed as the second argument and the other
                    // strings are left empty.
                    loginCallback.onResult(true, json.optString("token"), "", "", "");
                }
            }

            @Override
            public void onTokenFailed(String ret) {
                Logger.error(TAG, "一键登录 onTokenFailed: " + ret);
                // The message falls back to the raw text. For example, ret "oops" is not JSON, so
                // parseAtauthResult gives an empty object and optString("msg", "oops") returns
                // "oops".
                loginCallback.onResult(false, "", "", "", parseAtauthResult(ret).optString("msg", ret));
            }
        }, getAtauthInfo());

        Logger.verbose(TAG, "切换一键登录页面 --start--");
        // The orientation comes from AppUtils. The last two arguments are always passed as empty
        // strings.
        loginHelper.getLoginToken(AppUtils.getAuthPageOrientation(context), "", "");
    }

    /**
     * Never returns null. Malformed input gives an empty object, so the optString calls above fall
     * back to their defaults.
     */
    private static JSONObject parseAtauthResult(String ret) {
        try {
            return new JSONObject(ret);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Returns "" rather than null when atauth_key is not set.
     */
    public static String getAtauthInfo() {
        String sdkInfo = PnConfig.getConfig("atauth_key");
        if (TextUtils.isEmpty(sdkInfo)) {
            Logger.error(TAG, "getAliAuthSdkinfo()>> not config ali sdkinfo , please check! return empty!");
            return "";
        }
        Logger.debug(TAG, "一键登录：atauth sdkInfo loaded");
        return sdkInfo;
    }


    /**
     * 注销。
     *
     * @param activity context
     */
    public void signOut(Activity activity) {
        Logger.debug(TAG, "signOut()");
        // Removing jwt and privateSigned first makes isLoggedIn return false for every step that
        // follows, including a payment attempt made right away.
        PnPreferences.remove("jwt");
        PnApplication.configs.remove("privateSigned");

        // The TapDB user is cleared only when tapdb is configured.
        if (!TextUtils.isEmpty(PnConfig.getConfig("tapdb"))) {
            tap.db.sdk.core.TapDbHelper.clearUser();
        }

        // A throwable from AppLog is caught so the rest of sign-out still runs.
        if (DataHelper.isToutiaoConfigured()) {
            Logger.debug(TAG, "has toudiao,AppLog账户登出");
            try {
                AppLog.setUserUniqueID(null);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }


        // The stored loginType picks which provider to log out of. For wechat nothing is called,
        // but the key is still removed. When loginType is empty, no provider logout runs.
        String loginType = (String) PnPreferences.get("loginType", "");
        if (!TextUtils.isEmpty(loginType)) {
            if (TextUtils.equals(loginType, "google")) {
                GoogleHelper.signOut(activity);
            } else if (TextUtils.equals(loginType, "huawei")) {
                // The HarmonyOS check mirrors signIn, so sign-out never touches HuaweiAuth on
                // devices where login was never possible.
                if (BillingChecker.isHarmonyOs()) {
                    HuaweiAuth huaweiAuth = HuaweiAuth.getInstance(activity);
                    huaweiAuth.signOut();
                }
            } else if (TextUtils.equals(loginType, "facebook")) {
                FacebookHelper.getInstance().logout();
            } else if (TextUtils.equals(loginType, "wechat")) {
                // do nothing.
            } else if (TextUtils.equals(loginType, "taptap")) {
                TapHelper.logout();
            } else if (TextUtils.equals(loginType, "qq")) {
                if (TencentHelper.isAppIdConfigured()) {
                    TencentHelper.logout(activity);
                }
            } else if (TextUtils.equals(loginType, "ntauth")) {
                NtAuthManager ntAuthManager = NtAuthManager.getInstance(activity);
                if (null != ntAuthManager) {
                    ntAuthManager.logout();
                }
            }
            PnPreferences.remove("loginType");
        }

        // The passport broadcast carries no extras. Its arrival alone tells the game the session
        // ended.
        Intent intent = new Intent("PnSDKPassportNotification");
        intent.setPackage(PnApplication.application.getPackageName());
        PnApplication.application.sendBroadcast(intent);


        // 登出，预加载界面
        preloadWebViews();

        // The goodbye message is shown after the broadcast and the page preload have been started.
        ErrorReporter.showTranslatedMessage("BYE");
    }

    /**
     * Builds two WebViews on the UI thread with display() overridden to do nothing, so logout.html
     * and then init.html load and run their scripts through the bridge without being shown. The
     * views use the application context, not an activity.
     */
    private void preloadWebViews() {
        PnUiRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "jsLogout()");
                PnWebView logoutView = new PnWebView(PnApplication.application) {
                    @Override
                    public void display() {

                    }
                };
                logoutView.addJavascriptInterface(new JsApiBridge(logoutView, null), "PnSDKNative");
                logoutView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/logout.html");

                PnWebView initView = new PnWebView(PnApplication.application) {
                    @Override
                    public void display() {

                    }
                };
                initView.addJavascriptInterface(new JsApiBridge(initView, null), "PnSDKNative");
                initView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/init.html");

            }
        });
    }

    /**
     * The "type" extra is the caller's navigateType, and BundleBuilder builds the bundle from the
     * type, navigation and map.
     */
    public void navigateSimple(Activity activity, String navigateType, String navigation, Map map) {
        Logger.debug(TAG, String.format(Locale.CHINA, "navigate(activity,%s, %s, %s)", navigateType, navigation, map));
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", navigateType);
        Bundle bundle = BundleBuilder.buildSimpleNavigateBundle(navigateType, navigation, map);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }


    /**
     * Like navigateSimple, but the bundle also carries the client id or payload, publicSigned and
     * signType.
     */
    public void navigateFull(Activity activity, String navigateType, String payloadOrClientId, String publicSigned, String signType, Map map) {
        Logger.debug(TAG, String.format(Locale.CHINA, "navigate(activity,%s, %s, %s, %s, %s)", navigateType, payloadOrClientId, publicSigned, signType, map));
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", navigateType);
        Bundle bundle = BundleBuilder.buildNavigateBundle(navigateType, payloadOrClientId, publicSigned, signType, map);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }


    /**
     * The activity type is the caller's mode rather than a fixed string. mode itself is not put
     * into the bundle.
     */
    public void openAppReview(Activity activity, String mode, String signType, String publicSigned, String clientId, Map map) {
        Logger.debug(TAG, String.format(Locale.CHINA, "appReview(activity,%s, %s, %s, %s, %s)", mode, signType, publicSigned, clientId, map));
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type",mode);
        Bundle bundle = BundleBuilder.buildAppReviewBundle(signType, publicSigned, clientId, map);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }


    /**
     * Only one listener is kept. A second request made before the result broadcast replaces the
     * first listener.
     */
    private PermissionListener grantListener ;

    /**
     * Below Android M it returns without calling permissionListener. The requested names are
     * filtered first to those declared, then to those still to apply. If that list is empty the
     * method returns, and again the listener is never called.
     */
    public void requestPermissions(Activity activity, PermissionListener permissionListener,
                                   String payloadOrClientId, boolean needUi, String... permissions) {
        Logger.debug(TAG, String.format(Locale.CHINA, "requestPermission(activity, %s , permissions)", payloadOrClientId));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.debug(TAG, "Aandroid Version < 6.0 , return");
            return;
        }

        List<String> existPermissions = AppUtils.getDeclaredPermissions(activity, permissions);
        List<String> needApplyPermissionsList = AppUtils.getPermissionsToApply(existPermissions);
        if (needApplyPermissionsList == null || needApplyPermissionsList.size() == 0) {
            Logger.error(TAG, "请求的权限没有在AndroidManifest.xml中声明,return!");
            return;
        }

        int length = needApplyPermissionsList.size();
        String[] needApplyPermissions = new String[length];
        needApplyPermissionsList.toArray(needApplyPermissions);


        // The space-separated string is built only for the log line.
        StringBuffer sb = new StringBuffer();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                sb.append(needApplyPermissions[i]);
                sb.append(" ");
            }
            Logger.debug(TAG, "existPermissionsArray: " + sb.toString());
        }

        // True means none of the filtered permissions still needs granting. The listener is then
        // called synchronously and no receiver is registered.
        boolean permissionGranted = setWaitingPermissions(needApplyPermissions);  // 等待授权的权限放入队列

        if (permissionGranted) {
            Logger.debug(TAG, "权限已授予");
            permissionListener.onSuccess();
            return;
        }


        // The listener is stored and the receiver registered before the activity starts. That way,
        // the broadcast sent from onPermissionResult cannot arrive while nobody is listening.
        // RECEIVER_NOT_EXPORTED limits senders to this app.
        grantListener = permissionListener;
        // 注册广播接收器
        IntentFilter intentFilter = new IntentFilter("requestPermissions");
        ContextCompat.registerReceiver(PnApplication.application, permissionReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // 否则跳转到PnMainActivity进行权限授予
        String[] waitingPermissions = new String[waitingGrantList.size()];
        // The copy is taken after setWaitingPermissions has pruned the list, so the page gets only
        // the permissions that are still ungranted.
        waitingGrantList.toArray(waitingPermissions);


        // 启动权限页面
        startPermissionActivity(activity, needUi, payloadOrClientId, waitingPermissions);

    }

    /**
     * 启动权限中间页面
     *
     * @param activity    context
     * @param needUi      是否UI界面显示
     * @param payload     附加参数
     * @param permissions 权限
     */
    public void startPermissionActivity(Activity activity, boolean needUi, String payload, String[] permissions) {
        // SINGLE_TOP lets an existing PnMainActivity on top take the intent. The permissions go
        // under "permissionsName", needUi under "isNecessary" and payload under "extra".
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", "permisssion");
        intent.putExtra("permissionsName", permissions);
        intent.putExtra("isNecessary", needUi);
        intent.putExtra("extra", payload);
        activity.startActivity(intent);
    }

    /**
     * Starts empty. setWaitingPermissions replaces it, and refreshWaitingList and
     * onPermissionResult shrink it.
     */
    private List<String> waitingGrantList = new ArrayList<String>();

    /**
     * Example: given [A, B] with A already granted, the list becomes [B] and the method returns
     * false.
     */
    private boolean setWaitingPermissions(String[] permissions) {
        Logger.verbose(TAG, "isPermissionsGranted()?");
        // 设置等待授权的权限
        waitingGrantList = new ArrayList<String>(Arrays.asList(permissions));

        return refreshWaitingList();
    }

    /**
     * Returns null when nothing is waiting, otherwise the remaining names. refreshWaitingList runs
     * first, so permissions granted meanwhile, for example in settings, are dropped.
     */
    public String[] getWaitingPermissions() {
        if (refreshWaitingList()) {
            return null;
        }

        String[] permissions = new String[waitingGrantList.size()];
        return waitingGrantList.toArray(permissions);
    }

    /**
     * Removes every permission the system now reports as granted and clears each one from the
     * denied record. It returns true when the list ends up empty.
     */
    public boolean refreshWaitingList() {
        if (null == waitingGrantList) {
            Logger.debug(TAG, "waitingGrantlist is null , return false");
            return false;
        }

        int listSize = waitingGrantList.size();
        Logger.debug(TAG, "before, waitingGrantlist size: " + listSize);

        if (listSize > 0) {
            for (int i = 0; i < waitingGrantList.size(); i++) {
                int grantResult = ContextCompat.checkSelfPermission(PnApplication.application, waitingGrantList.get(i));
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "waitingGrantlist.remove(" + waitingGrantList.get(i) + ")");
                    removeDeniedPermission(waitingGrantList.get(i));
                    waitingGrantList.remove(waitingGrantList.get(i));
                    // Removing shifts the next element into index i. The decrement makes the loop
                    // check that index again. For example, [A, B] with both granted: A is removed
                    // at i=0, i goes to -1 and then 0, and B is checked and removed.
                    i--;
                }
            }
        }
        Logger.debug(TAG, "after, waitingGrantlist size: " + waitingGrantList.size());

        return waitingGrantList.size() == 0;
    }


    /**
     * permissionCallback hears every result. The success broadcast goes out only when the last
     * waiting permission becomes granted; a denied waiting permission sends its result at once.
     */
    public void onPermissionResult(String permission, int result) {

        // permissionCallback is called even when the permission is not in the waiting list.
        Logger.debug(TAG, "onActivityResult(" + permission + "," + result + ")");

        if (permissionCallback != null) {
            // 权限结果回调
            permissionCallback.onResult(result);
        }

        // After removing this permission, refreshWaitingList also prunes others granted meanwhile.
        // Success is broadcast only once the list is empty. For example, if [A, B] is waiting and
        // A is granted, nothing is sent until B is granted too.
        if (waitingGrantList.contains(permission) && result == PackageManager.PERMISSION_GRANTED) {
            // 如果等待列表中包含该权限且被用户授予，这移除该项
            waitingGrantList.remove(permission);
            removeDeniedPermission(permission);
            boolean allGranted = refreshWaitingList();
            if (allGranted) {
                // 所有权限都已经授予，发送广播
                Intent intent = new Intent("requestPermissions");
                intent.putExtra("responseCode", PackageManager.PERMISSION_GRANTED);
                intent.setPackage(PnApplication.application.getPackageName());
                PnApplication.application.sendBroadcast(intent);
            }
        } else if (waitingGrantList.contains(permission)) {
            // 等待中的权限被拒绝，发送广播
            Intent intent = new Intent("requestPermissions");
            // The raw result code is forwarded. A result for a permission that is not waiting
            // sends no broadcast at all.
            intent.putExtra("responseCode", result);
            intent.setPackage(PnApplication.application.getPackageName());
            PnApplication.application.sendBroadcast(intent);
        }
    }


    /**
     * deniedPermissions is a comma-terminated string. replace removes every occurrence of the
     * name, including as a substring, and leaves the commas. For example, "A,B," minus "A" gives
     * ",B,". isPermissionDenied skips the empty pieces this leaves.
     */
    public void removeDeniedPermission(String permissionName) {
        Logger.debug(TAG, "removeDeniedPermission(" + permissionName + ")");
        String savedPermissions = (String) PnPreferences.get("deniedPermissions", "");
        Logger.debug(TAG, "移除前的值：" + savedPermissions);
        if (savedPermissions.contains(permissionName)) {
            Logger.debug(TAG, "removeDeniedPermission: " + permissionName);
            savedPermissions = savedPermissions.replace(permissionName, "");
        }
        Logger.debug(TAG, "移除后的值：" + savedPermissions);
        PnPreferences.put("deniedPermissions", savedPermissions);
    }

    /**
     * A name is appended with a trailing comma only if it is not already contained. For example,
     * "" plus "A" gives "A,", and saving "A" again changes nothing.
     */
    public void saveDeniedPermission(String permissionName) {

        String savedPermissions = (String) PnPreferences.get("deniedPermissions", "");
        Logger.debug(TAG, "saveDeniedPermission: " + savedPermissions);
        if (savedPermissions.contains(permissionName)) {
            Logger.debug(TAG, "已经包含 " + permissionName);
        } else {
            StringBuffer stringBuilder = new StringBuffer(savedPermissions);
            stringBuilder.append(permissionName);
            stringBuilder.append(",");
            Logger.debug(TAG, "savePermissions: " + stringBuilder.toString());
            PnPreferences.put("deniedPermissions", stringBuilder.toString());
        }
    }






    /**
     * First reconciles the stored list with the system. Every stored entry that is now granted is
     * removed, and if the queried permission is one of them, the method returns false at once.
     * Otherwise the answer is a substring check on the string read at the start.
     */
    public boolean isPermissionDenied(String permissionName) {
        String savedPermissions = (String) PnPreferences.get("deniedPermissions", "");
        // 根据系统权限状态修正deniedPermissions
        String[] savedPermissionsArray = savedPermissions.split(",");

        if (savedPermissionsArray != null) {
            for (int i = 0; i < savedPermissionsArray.length; i++) {
                String savedPermission = savedPermissionsArray[i];
                if (!TextUtils.isEmpty(savedPermission) &&
                        ContextCompat.checkSelfPermission(PnApplication.application, savedPermission) == PackageManager.PERMISSION_GRANTED) {

                    Logger.debug(TAG, "在未授权列表中，包含已授权的权限，移除。");
                    removeDeniedPermission(savedPermission);
                    if (TextUtils.equals(permissionName, savedPermission)) {
                        return false;
                    }
                }
            }
        }

        if (savedPermissions.contains(permissionName)) {
            Logger.debug(TAG, "savedDeniedPermissions.contains(" + permissionName + ")");
            return true;
        }

        Logger.debug(TAG, "!savedDeniedPermissions.contains(" + permissionName + ")");
        return false;
    }


    /**
     * The callback is stored globally before dispatching, so onPermissionResult can reach it
     * later. The action must not be null, because switching on a null String throws
     * NullPointerException. Unknown actions do nothing.
     */
    public void handlePermissionAction(Activity activity, String action, String permission, PermissionCallback
            permissionCallback) {
        Logger.debug(TAG, String.format(Locale.CHINA, "permission(activity , %s , %s)", action, permission));
        PnSdkApi.permissionCallback = permissionCallback;
        switch (action) {
            case "PERMIT":
                // 请求授予权限
                Logger.debug(PnSdkApi.TAG, "请求权限");
                // 50001 is the requestCode that ActivityCompat passes back to the activity's
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, 50001);
                return;

            case "SETTING":
                Logger.debug(PnSdkApi.TAG, "跳转设置页面");
                // 跳转设置页面
                AppSettingsNavigator navigator = new AppSettingsNavigator(new ActivityWrapper(activity));
                navigator.start(5);
                return;

            case "QUERY":
                Logger.debug(PnSdkApi.TAG, "查询权限状态");
                // 查询权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int result = ContextCompat.checkSelfPermission(activity, permission);
                    permissionCallback.onResult(result);
                }
                return;

            default:
                break;
        }
    }


    /**
     * One-shot receiver. It unregisters itself after any broadcast, even one with a null intent. A
     * missing responseCode defaults to PERMISSION_DENIED, so only an explicit grant calls
     * onSuccess.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.debug(TAG, "接收权限广播");

            int responseCode;

            if (intent != null) {
                responseCode = intent.getIntExtra("responseCode", PackageManager.PERMISSION_DENIED);
                if (responseCode == PackageManager.PERMISSION_GRANTED) {
                    if (grantListener != null) {
                        grantListener.onSuccess();
                    }
                } else {
                    //被拒绝
                    if (grantListener != null) {
                        grantListener.onDenied();
                    }
                }
            }
            context.unregisterReceiver(this);
        }

    };


    /**
     * WeChat is initialized only when an app id exists and the wechat login type is enabled.
     * Either one missing skips it.
     */
    private void initWechat() {

        if (!TextUtils.isEmpty(WeChatPay.getAppId()) && AppUtils.isLoginTypeEnabled("wechat")) {
            WeChatPay.init(PnApplication.application);
        } else {
            Logger.debug(TAG, "wechatAppId没有配置，不初始化微信。");
        }

    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread. The foreground and login checks run when the 3000 ms delay
     * ends, not when the task is scheduled.
     */
    public static void queryPurchaseDelayed(final Activity activity) {
        Logger.debug(TAG, "延迟补单>>3秒后执行查询补单");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PnApplication.inForeground) {
                    if (PnSdkApi.isLoggedIn()) {
                        Logger.debug(TAG, "延迟补单>>延迟了3秒并且应用活跃于前台，执行查询补单。");
                        queryUnacknowledgedPurchases(activity);
                    } else {
                        Logger.debug(TAG, "延迟补单>>未登录状态，不执行补单!");
                    }
                } else {
                    Logger.debug(TAG, "延迟补单>>延迟了3秒，但是应用已经退到后台，不执行查询补单。");
                }
            }
        }, 3000);
    }

    /**
     * Only the exact string "true" counts as logged in. For example, "false", "1" or a missing
     * entry all return false.
     */
    public static boolean isLoggedIn() {
        if (PnApplication.configs == null) {
            Logger.debug(TAG, "临时缓存为null,没有完成登录。");
            return false;
        }
        String privateSigned = PnApplication.configs.get("privateSigned");
        if (TextUtils.isEmpty(privateSigned)) {
            Logger.debug(TAG, "未登录状态。");
            return false;
        }
        if (TextUtils.equals(privateSigned, "true")) {
            Logger.debug(TAG, "已登录状态。");
            return true;
        }

        Logger.debug(TAG, "未登录。");
        return false;
    }


}
