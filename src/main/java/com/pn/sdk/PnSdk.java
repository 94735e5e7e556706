/*
 * A static entry point that passes host game calls on to the SDK's internals, mostly the PnSdkApi
 * singleton and a few helper classes. Each method that takes an Activity first rejects a null one,
 * then logs its arguments, then delegates. Payment and sign-in keep static timestamps in seconds
 * so that repeated calls within a short window are dropped silently. Payment, user center and app
 * review also push the caller's level and a server value into DataHelper before delegating.
 * Product queries go either to a per-call BillingManager or to the BillingService singleton,
 * depending on BillingChecker.isChannelBilling().
 */
package com.pn.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pn.sdk.model.AccountInfo;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.PnProductDetails;
import com.pn.sdk.billing.ProductQueryListener;
import com.pn.sdk.huawei.BillingChecker;
import com.pn.sdk.huawei.BillingService;
import com.pn.sdk.permission.PermissionListener;
import com.pn.sdk.report.AdManager;
import com.pn.sdk.report.DataHelper;
import com.pn.sdk.report.FacebookHelper;
import com.pn.sdk.report.ScanQRCodeHelper;
import com.pn.sdk.util.AppUtils;
import com.pn.sdk.util.JwtUtil;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnPreferences;
import com.pn.sdk.util.ResourceUtil;
import com.pn.sdk.workManagerPush.PushManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PnSdk {

    //用于处理防快速触发
    private static long lastSignInTimestamp;

    /**
     * 查询项
     *
     * @param skuList  查询项列表
     * @param callback 查询结果回调
     */
    public static void queryWithProducts(Activity activity, @NotNull List<String> skuList, ProductQueryListener callback) {
        Objects.requireNonNull(activity, "queryWithProducts(...) , activity does not allow null");
        // A null sku list is answered with an empty list rather than null, so the callback
        // receives the same kind of value as on the other failure paths.
        if (skuList == null) {
            Logger.error("PnSDK PnSDK", "查询充值项价格时，传入的skuList为null，回调方法返回null。");
            callback.onProductsQueried(new ArrayList<>());
            return;
        }
        Logger.debug("PnSDK PnSDK", String.format(Locale.CHINA, "queryWithProducts(%s, %s)", activity.toString(), skuList));
        if (skuList.size() > 0) {
            for (String sku : skuList) {
                Logger.debug("PnSDK PnSDK", "sku: " + sku);
            }
        }
        // Channel billing hands the whole query, callback included, to BillingService; otherwise a
        // local BillingManager is used.
        if (!BillingChecker.isChannelBilling()) {
            try {
                // A new BillingManager is built for each query and is released inside its own
                // callback once the result has been passed on.
                BillingManager billingManager = new BillingManager(activity, null);
                billingManager.queryProducts(skuList, new ProductQueryListener() {
                    @Override
                    public void onProductsQueried(List<PnProductDetails> skuDetailsList) {
                        if (skuDetailsList != null) {
                            Logger.debug("PnSDK PnSDK", "查询充值项结束，size：" + skuDetailsList.size());
                        } else {
                            Logger.debug("PnSDK PnSDK", "查询充值项结束,没有查询到结果。");
                            // A null result becomes an empty list, so callers never have to check
                            // for null on this path.
                            skuDetailsList = new ArrayList<>();
                        }
                        callback.onProductsQueried(skuDetailsList);
                        // The release happens only after the caller's callback returns, so the
                        // client stays alive while results are delivered.
                        billingManager.releaseBillingClient();
                    }
                });
            } catch (NoClassDefFoundError noClassDefFoundError) {
                callback.onProductsQueried(new ArrayList<>());
                Logger.error("PnSDK PnSDK", "查询产品项，BillingManager init error.");
                noClassDefFoundError.printStackTrace();
            }
        } else {
            BillingService.getInstance().queryProducts(activity, skuList, callback);
        }
    }

    /**
     * 请求充值接口
     */
    public static void payWithProductID(Activity activity, String productID, String payload, String roleID, Map extraMap) {
        Objects.requireNonNull(activity, "payWithProductID(...) , activity does not allow null");

        Logger.debug("PnSDK PnSDK", String.format(Locale.CHINA, "payWithProductID(%s,%s, %s, %s, %s)", activity.toString(), productID, payload, roleID, extraMap));
        // Integer division gives whole seconds. If the last accepted call was at t=100, a call at
        // t=102 differs by 2 and is dropped without any callback; a call at t=103 differs by 3 and
        // proceeds.
        long timestamp = System.currentTimeMillis() / 1000;
        Logger.debug("PnSDK PnSDK", "点击时间timestamp: " + timestamp + " 上次点击时间lastClick: " + AppUtils.lastClickTimestamp + " 时间差: " + (timestamp - AppUtils.lastClickTimestamp) + "秒");
        if (timestamp - AppUtils.lastClickTimestamp < 3) {
            Logger.debug("PnSDK PnSDK", "点击时间小于3秒，return");
            return;
        }
        // Only accepted calls update the timestamp, so dropped taps do not extend the blocking
        // window.
        AppUtils.lastClickTimestamp = timestamp;
        // String.valueOf lets the level be given as either an Integer 5 or a String "5". A value
        // such as "abc" throws NumberFormatException, which is caught, and the payment continues
        // with the level unchanged.
        if (extraMap != null && extraMap.containsKey("level")) {
            try {
                DataHelper.setLevel(Integer.parseInt(String.valueOf(extraMap.get("level"))));
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        // The payload is recorded as the DataHelper server value before the payment starts.
        DataHelper.setTapDbServer(payload);
        PnSdkApi.getInstance().startPayment(activity, productID, payload, roleID, extraMap);

    }

    /**
     * 打开用户中心接口
     */
    public static void userCenter(Activity activity, String navigation, String roleID, String url, Map extMap) {
        Objects.requireNonNull(activity, "userCenter(...) , activity does not allow null");
        Logger.debug("PnSDK PnSDK", String.format(Locale.CHINA, "userCenter(%s,%s, %s, %s, %s)", activity.toString(), navigation, roleID, url, extMap));
        if (extMap != null && extMap.containsKey("level")) {
            try {
                DataHelper.setLevel(Integer.parseInt(String.valueOf(extMap.get("level"))));
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        // Here the navigation string, not a payload, is used as the server value; "userCenter" is
        // the tag passed to navigateFull.
        DataHelper.setTapDbServer(navigation);
        PnSdkApi.getInstance().navigateFull(activity, "userCenter", navigation, roleID, url, extMap);
    }

    /**
     * 打开应用评价页面接口
     */
    public static void appReview(Activity activity, String navigation, String roleID, String url, Map extMap) {
        Objects.requireNonNull(activity, "appReview(...) , activity does not allow null");
        Logger.debug("PnSDK PnSDK", String.format(Locale.CHINA, "appReview(%s,%s, %s, %s, %s)", activity.toString(), navigation, roleID, url, extMap));
        if (extMap != null && extMap.containsKey("level")) {
            try {
                DataHelper.setLevel(Integer.parseInt(String.valueOf(extMap.get("level"))));
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        DataHelper.setTapDbServer(navigation);
        // Same level and server handling as userCenter, but delegates to openAppReview with the
        // lowercase tag "appreview".
        PnSdkApi.getInstance().openAppReview(activity, "appreview", navigation, roleID, url, extMap);
    }

    // 初始化SDK
    public static void startWithAppID(Activity activity, String appId, String appKey, String channel, String langId) {
        try {
            // A fixed build-time string is copied into PnSdkApi.buildTime so that the info log
            // below reports it; any failure here is printed and does not stop initialization.
            String buildTime = "2023-07-25 16:05:39";
            if (!TextUtils.isEmpty(buildTime)) {
                PnSdkApi.buildTime = buildTime;
            }
            Logger.debug("PnSDK PnSDK", "SDK_VER_CODE: 1.1.20");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Logger.info("PnSDK PnSDK", "SDK_VER: " + PnSdkApi.buildTime);
        // The null check comes after the version logs, so those logs appear even when activity is
        // null.
        Objects.requireNonNull(activity, "startWithAppID(...) , activity does not allow null");
        // AppUtils is initialized before PnSdkApi.initSdk runs.
        AppUtils.initialize();
        Logger.debug("PnSDK PnSDK", String.format(Locale.CHINA, "startWithAppID(%s,%s, %s, %s, %s)", activity.toString(), appId, appKey, channel, langId));
        PnSdkApi.getInstance().initSdk(activity, appId, appKey, channel, langId);
    }

    /**
     * 登出登录
     */
    public static void signOut(Activity activity) {
        Objects.requireNonNull(activity, "signOut(activity) , activity does not allow null");
        Logger.debug("PnSDK PnSDK", String.format(Locale.CHINA, "signOut(%s)", activity.toString()));
        PnSdkApi.getInstance().signOut(activity);
    }

    /**
     * 设置语言
     */
    public static void setLanguage(String langId) {
        Logger.debug("PnSDK PnSDK", String.format(Locale.CHINA, "setLanguage(%s)", langId));
        // The language id is stored under "langid" before refreshLocale is called.
        PnPreferences.put("langid", langId);
        AppUtils.refreshLocale();
    }

    /**
     * 二维码对接
     */
    public static void scanQRCode(Activity activity, ScanQRListener2 scanQRListener, Map extraMap) {
        Objects.requireNonNull(activity, "scanQRCode(activity ,scanQRListener , extraMap) , activity does not allow null");
        Logger.debug("PnSDK PnSDK", String.format(Locale.CHINA, "scanQRCode(%s , scanQRListener , extraMap)", activity.toString()));
        ScanQRCodeHelper.openScanner(activity, scanQRListener);
    }

    /**
     * 打开applovin广告
     *
     */
    public static void showAdWithExtra(Activity activity, Map extraMap) {

        Objects.requireNonNull(activity, "showAdWithExtra(activity , extraMap) , activity does not allow null");
        Logger.debug("PnSDK PnSDK", String.format(Locale.CHINA, "showAdWithExtra(%s , %s)", activity.toString(), extraMap));
        // The key is a string resource found by name; when it is empty, nothing is shown.
        String appLovinKey = PnApplication.application.getString(ResourceUtil.getIdentifier("pn_applovin_sdk_key", "string"));
        if (TextUtils.isEmpty(appLovinKey)) {
            Logger.error("PnSDK PnSDK", "appLovinKey缺少配置，不显示广播！");
        } else {
            // Any "debug" value other than the exact string "false" opens the debugger instead of
            // an ad. For example, true, "1" or a null value (which String.valueOf turns into
            // "null") all open it, and the return skips showAd.
            if (extraMap != null && extraMap.containsKey("debug")) {
                try {
                    String debugValue = String.valueOf(extraMap.get("debug"));
                    if (!TextUtils.equals(debugValue, "false")) {
                        Logger.debug("PnSDK PnSDK", "AppLovin打开debug页面");
                        AdManager.getInstance(activity).showDebugger(activity);
                        return;
                    }
                } catch (Throwable debugError) {
                    debugError.printStackTrace();
                }
            }

            try {
                AdManager.getInstance(activity).showAd();
            } catch (Throwable showError) {
                showError.printStackTrace();
            }

        }
    }

    public static void requestPermissions(Activity activity, PermissionListener permissionListener, boolean isShowDefaultDialog, String... permissions) {
        Objects.requireNonNull(activity, "requestPermissions(...) , activity does not allow null");
        Logger.debug("PnSDK PnSDK", "requestPermissions(" + activity.toString() + ", listener , " + isShowDefaultDialog + " , " + Arrays.toString(permissions) + ")");
        // The clone is used only to build the log text; the original varargs array is what gets
        // forwarded. Calling with no permissions skips this log.
        String[] permissionsList = permissions.clone();
        StringBuilder permissionsStr = new StringBuilder();
        if (permissionsList.length > 0) {
            for (String s : permissionsList) {
                permissionsStr.append(s).append(" ");
            }
            Logger.debug("PnSDK PnSDK", "requestPermissionsArrayStr: " + permissionsStr.toString());
        }
        // "sdk" is passed as the source tag for this permission request.
        PnSdkApi.getInstance().requestPermissions(activity, permissionListener, "sdk", isShowDefaultDialog, permissions);
    }

    /**
     * 删推送消息
     *
     * @param notificationIds notificationIds
     */
    public static void deleteNotifications2(List<String> notificationIds) {
        Logger.debug("PnSDK PnSDK", "deleteNotifications(notificationIds)");
        PushManager.deleteNotifications(notificationIds);
    }

    /**
     * 获取AccountInfo
     *
     * @return Map
     */
    public static Map<String, Object> getAccountInfo2() {
        // Returns null when no one is logged in, and also below when the parsed JWT or uid is
        // empty.
        if (!PnSdkApi.isLoggedIn()) {
            Logger.warn("PnSDK PnSDK", "getAccountInfo()：用户没登录，返回null");
            return null;
        }
        Logger.debug("PnSDK PnSDK", "getAccountInfo()");

        AccountInfo accountInfo = JwtUtil.parseJwt();
        String accessToken = accountInfo.getJwt();
        String uid = accountInfo.getUid();
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(uid)) {
            return null;
        }
        Map<String, Object> accountMap = new HashMap<>();
        accountMap.put("jwt", accountInfo.getJwt());
        accountMap.put("uid", accountInfo.getUid());
        accountMap.put("age", accountInfo.getAge());
        accountMap.put("idmd5", accountInfo.getIdMd5());
        accountMap.put("guest", accountInfo.getGuest());
        String privateAntiAStatus = "";
        // Map.getOrDefault exists only from API 24 (N), so older devices use get and replace null
        // with "". On both paths the result is "" when the key is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            privateAntiAStatus = PnApplication.configs.getOrDefault("privateAntiAStatus", "");
        } else {
            String antiAStatus = PnApplication.configs.get("privateAntiAStatus");
            if (antiAStatus != null) {
                privateAntiAStatus = antiAStatus;
            }
        }
        // "aa-status" is always present in the returned map, as an empty string when it is not
        // configured.
        accountMap.put("aa-status", privateAntiAStatus);
        return accountMap;
    }

    /**
     * onActivityResult回调
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    public static void onActivityResult2(int requestCode, int resultCode, Intent data) {
        Logger.debug("PnSDK PnSDK", "onActivityResult(" + requestCode + "," + resultCode + ")");
        // Activity results are forwarded only to FacebookHelper.
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void signIn2(Activity activity) {
        Objects.requireNonNull(activity, "signIn(activity) , activity does not allow null");
        Logger.debug("PnSDK PnSDK", String.format(Locale.CHINA, "signIn(%s)", activity.toString()));
        long timestamp = System.currentTimeMillis() / 1000;
        // The check works in whole seconds: with the last call at t=100, another at t=100 gives 0
        // and is dropped, while one at t=101 gives 1 and proceeds.
        if (timestamp - lastSignInTimestamp < 1) {
            Logger.debug("PnSDK PnSDK", "调用signIn接口时间间距小于1秒，return");
            return;
        }
        lastSignInTimestamp = timestamp;
        // Sign-in is started by launching PnMainActivity from the caller's activity.
        activity.startActivity(new Intent(activity, PnMainActivity.class));
    }

    public static void openService2(Activity activity, @NonNull String navigation, Map map) {
        Objects.requireNonNull(activity, "openService(...) , activity does not allow null");
        Logger.debug("PnSDK PnSDK", String.format(Locale.CHINA,"openService(%s,%s,%s)", activity.toString(), navigation, map));
        // Unlike navigateFull, navigateSimple takes no roleID or url; "openService" is the tag.
        PnSdkApi.getInstance().navigateSimple(activity, "openService", navigation, map);
    }

    /**
     * The listener type that scanQRCode passes to ScanQRCodeHelper.openScanner; its one method
     * takes three strings.
     */
    public interface ScanQRListener2 {
        void onResult(String qrCode, String orderId, String errorMsg);
    }
}
