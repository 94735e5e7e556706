/*
 * Sends game analytics events to several tracking SDKs through static methods. initThirdParty
 * reads PnConfig keys to set the TapDB, AppsFlyer and Toutiao flags and to cache a Firebase
 * instance. The payment, sign-in, level and custom-event methods then check those flags for each
 * SDK; where Firebase and FacebookHelper are used, they are called without any flag check.
 * trackEvent first filters repeats through EventHelper, then tries trackMappedEvent's table of
 * known names, and sends the raw name to each SDK only when no entry matches. Exceptions from
 * Toutiao calls are caught as Throwable, printed and swallowed, so the remaining SDK calls still
 * run.
 */
package com.pn.sdk.report;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.util.AppUtils;
import com.pn.sdk.util.JwtUtil;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import tap.db.sdk.core.TapDbHelper;

/**
 * Static fan-out of analytics calls to AppsFlyer, Toutiao AppLog, Firebase, FacebookHelper and
 * TapDbHelper. The enable flags are set only by initThirdParty, so before it runs every flag-gated
 * tracker is skipped.
 */
public class DataHelper {
    private static final String TAG = "PnSDK DataHelper";

    /**
     * Cached by initThirdParty from the application context and null until then, which is why
     * didSignIn and setLevel fall back to FirebaseAnalytics.getInstance when it is null.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Each flag stays false, the Java default, until initThirdParty runs, so every block gated by
     * a flag is skipped before then.
     */
    private static boolean tapDbEnabled;
    private static boolean appsFlyerEnabled;
    private static boolean toutiaoEnabled;

    /**
     * Reports a completed purchase to AppsFlyer and Toutiao only; Firebase and FacebookHelper are
     * not called here.
     */
    public static void trackPayment(Activity activity, String orderId, float price, String productId, String currency, String paymentChannel) {

        Logger.debug(TAG, "充值结束,上报数据");
        // A zero or negative price returns before any SDK is touched, so free or refunded amounts
        // are never reported.
        if (price <= 0) {
            Logger.debug(TAG, "paymentSuccess(), tapdbDomainprice <= 0 , return!");
            return;
        }

        if (appsFlyerEnabled) {
            Logger.debug(TAG, String.format(Locale.CHINA, "AppsFlyerLib.trackEvent(%s, %s, %s, %s)", orderId, String.valueOf(price), productId, currency));
            Map<String, Object> params = new HashMap<>();

            // The price goes in as a boxed Float revenue value. The content type is a fixed
            // literal and the order id doubles as the content id.
            params.put(AFInAppEventParameterName.REVENUE, price);
            params.put(AFInAppEventParameterName.CONTENT_TYPE, "google");
            params.put(AFInAppEventParameterName.CONTENT_ID, orderId);
            params.put(AFInAppEventParameterName.CURRENCY, currency);
            AppsFlyerLib.getInstance().logEvent(activity, AFInAppEventType.PURCHASE, params);
        }
        if (toutiaoEnabled) {
            try {
                Logger.debug(TAG, "paymentSuccess(),onEventPurchase巨量统计支付成功");
                // The order id is passed in two argument slots, with a quantity of 1 and a fixed
                // currency symbol. The (int) cast truncates the amount, so a price of 6.99 is
                // reported to Toutiao as 6.
                GameReportHelper.onEventPurchase("", orderId, orderId, 1, paymentChannel, "¥", true, (int) price);
            } catch (Throwable throwable) {
                Logger.error(TAG, "paymentSuccess(),onEventPurchase巨量统计发生异常：");
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Reports a login to every SDK in a fixed order: TapDB user, a conditional Toutiao init, the
     * AppsFlyer registration and identity, Toutiao register and login, FacebookHelper, then
     * Firebase. Each JwtUtil.parseJwt() call re-reads the current token for a single field.
     */
    public static void didSignIn(Activity activity) {
        Logger.info(TAG, "didSignIn");
        String identifier = JwtUtil.parseJwt().getIdentifier();

        if (tapDbEnabled) {
            Logger.debug(TAG, "TabDB didSignIn");
            String uid = JwtUtil.parseJwt().getUid();
            if (!TextUtils.isEmpty(identifier)) {
                Logger.debug(TAG, "TabDB didSignIn,identifier: " + identifier);
                // setName is reached only after setUser has run, and only when both identifier and
                // uid are non-empty.
                TapDbHelper.setUser(identifier);

                if (!TextUtils.isEmpty(uid)) {
                    Logger.debug(TAG, "TabDB didSignIn,uid: " + uid);
                    TapDbHelper.setName(uid);
                }

            }else{
                Logger.debug(TAG, "TabDB didSignIn not setUser!");
            }
        }
        // Toutiao is initialised here, on every sign-in, only when FacebookHelper reports no app
        // id and a Toutiao app id is configured. AppLog.onResume then receives the current
        // activity straight after init.
        if (!FacebookHelper.isAppIdConfigured() && isToutiaoConfigured()) {
            // 初始化头条对象
            initToutiao();
            try {
                AppLog.onResume(activity);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

        }

        if (appsFlyerEnabled) {
            Logger.debug(TAG, "Appsflyer didSignIn");
            Map<String, Object> eventValue = new HashMap<>();
            // The registration method is sent as an empty string because no login method is passed
            // to this call.
            eventValue.put(AFInAppEventParameterName.REGSITRATION_METHOD, "");
            Logger.debug(TAG, "didSignIn: AFInAppEventType.COMPLETE_REGISTRATION");
            AppsFlyerLib.getInstance().logEvent(activity, AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
            HashMap<String, Object> afdata = new HashMap<String, Object>();
            String guid = AppUtils.getGuid();
            if (!TextUtils.isEmpty(guid)) {
                Logger.debug(TAG, "origin guid: " + guid);
                // Strips every dash, so a guid of "ab-12-cd" becomes "ab12cd". When getGuid
                // returns null or empty, that value is stored unchanged under ta_distinct_id.
                guid=guid.replaceAll("-", "");
                Logger.debug(TAG, "after parsing guid: " + guid);
            }
            afdata.put("ta_distinct_id", guid);
            afdata.put("ta_account_id", identifier);
            AppsFlyerLib.getInstance().setAdditionalData(afdata);
            // The JWT identifier serves both as ta_account_id in the additional data and as the
            // AppsFlyer customer user id, so both stay in step with the TapDB user set above.
            AppsFlyerLib.getInstance().setCustomerUserId(identifier);
        }

        if (toutiaoEnabled) {
            Logger.debug(TAG, "Toutiao didSignIn");
            String loginType = JwtUtil.parseJwt().getProvider();
            try {
                if (!TextUtils.isEmpty(loginType)) {
                    // A register event is sent only when the token carries a provider. The login
                    // event below is sent either way, with an empty method string.
                    GameReportHelper.onEventRegister(loginType, true);
                    Logger.debug(TAG, "toutiao didSignIn onEventRegister");
                } else {
                    Logger.debug(TAG, "longinType is empty! toutiao not didSignIn onEventRegister");
                }
                // Reads the same identifier field as the local identifier above by parsing the JWT
                // again.
                String userUniqueId = JwtUtil.parseJwt().getIdentifier();

                if (!TextUtils.isEmpty(userUniqueId)) {
                    AppLog.setUserUniqueID(userUniqueId);
                }else {
                    Logger.debug(TAG, "Toutiao didSignIn not setUserUniqueID!");
                }

                GameReportHelper.onEventLogin("", true);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        FacebookHelper.getInstance().logRegistrationEvent();

        // The cached instance is used only after initThirdParty has run; otherwise an instance is
        // taken from the activity.
        if (firebaseAnalytics != null) {
            Logger.debug(TAG, "mFirebaseAnalytics.logEvent(login,null)");
            firebaseAnalytics.logEvent("login", null);
        } else {
            Logger.debug(TAG, "mFirebaseAnalytics.logEvent(login,null) ,getInstance");
            FirebaseAnalytics.getInstance(activity).logEvent("login", null);
        }
    }

    /**
     * Maps known event names onto SDK events and returns true when it has dispatched one, which
     * tells trackEvent to stop. The two substring checks run before the switch, so any name
     * containing "stdspend", such as "xstdspend5", takes the first branch even if it also matches
     * later text. The spend branches forward the caller's own name. The switch cases forward SDK
     * constants to AppsFlyer and Firebase, a fixed Facebook name, and the raw name to Toutiao.
     */
    private static Boolean trackMappedEvent(Activity activity, @NotNull String evtName) {
        if (evtName.contains("stdspend")) {
            // Spend names produce two FacebookHelper calls: a fixed event name first, then the
            // original name.
            FacebookHelper.getInstance().trackTransferred("Donate");
            FacebookHelper.getInstance().trackTransferred(evtName);
            trackAppsFlyer(activity, evtName);
            trackFirebase(activity, evtName);
            trackToutiao(evtName);
            return true;
        }
        if (evtName.contains("dupspend")) {
            FacebookHelper.getInstance().trackTransferred("FindLocation");
            FacebookHelper.getInstance().trackTransferred(evtName);
            trackAppsFlyer(activity, evtName);
            trackFirebase(activity, evtName);
            trackToutiao(evtName);
            return true;
        }
        switch (evtName) {
            case "stdrate":
                FacebookHelper.getInstance().trackTransferred("fb_mobile_rate");
                trackAppsFlyer(activity, AFInAppEventType.RATE);
                trackFirebase(activity, FirebaseAnalytics.Event.POST_SCORE);
                trackToutiao("stdrate");
                return true;
            case "stdexhausted":
                FacebookHelper.getInstance().trackTransferred("fb_mobile_content_view");
                trackAppsFlyer(activity, AFInAppEventType.CONTENT_VIEW);
                trackFirebase(activity, FirebaseAnalytics.Event.SELECT_CONTENT);
                trackToutiao("stdexhausted");
                return true;
            case "stdrechargeprompt":
                FacebookHelper.getInstance().trackTransferred("fb_mobile_search");
                trackAppsFlyer(activity, AFInAppEventType.SEARCH);
                trackFirebase(activity, FirebaseAnalytics.Event.SEARCH);
                trackToutiao( "stdrechargeprompt");
                return true;
            case "stdmonthly":
                FacebookHelper.getInstance().trackTransferred("Subscribe");
                trackAppsFlyer(activity, AFInAppEventType.SHARE);
                trackFirebase(activity, FirebaseAnalytics.Event.SHARE);
                trackToutiao("stdmonthly");
                return true;
            case "stdstaminapurchase":
                FacebookHelper.getInstance().trackTransferred("fb_mobile_initiated_checkout");
                trackAppsFlyer(activity, AFInAppEventType.INITIATED_CHECKOUT);
                trackFirebase(activity, FirebaseAnalytics.Event.SELECT_PROMOTION);
                trackToutiao("stdstaminapurchase");
                return true;
            case "stdtransaction":
                FacebookHelper.getInstance().trackTransferred("AdClick");
                trackAppsFlyer(activity, AFInAppEventType.AD_CLICK);
                trackFirebase(activity, FirebaseAnalytics.Event.VIEW_ITEM);
                trackToutiao("stdtransaction");
                return true;
            case "stdrecharge":
                FacebookHelper.getInstance().trackTransferred("fb_mobile_spent_credits");
                trackAppsFlyer(activity, AFInAppEventType.SPENT_CREDITS);
                trackFirebase(activity, FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY);
                trackToutiao("stdrecharge");
                return true;
            case "stdhour1":
                FacebookHelper.getInstance().trackTransferred("fb_mobile_add_payment_info");
                trackAppsFlyer(activity, AFInAppEventType.ADD_PAYMENT_INFO);
                trackFirebase(activity, FirebaseAnalytics.Event.ADD_PAYMENT_INFO);
                trackToutiao("stdhour1");
                return true;
            case "stdhour3":
                FacebookHelper.getInstance().trackTransferred("fb_mobile_add_to_wishlist");
                trackAppsFlyer(activity, AFInAppEventType.ADD_TO_WISH_LIST);
                trackFirebase(activity, FirebaseAnalytics.Event.ADD_TO_WISHLIST);
                trackToutiao("stdhour3");
                return true;
            case "stdlevel":
                FacebookHelper.getInstance().trackTransferred("fb_mobile_add_to_cart");
                trackAppsFlyer(activity, AFInAppEventType.ADD_TO_CART);
                trackFirebase(activity, FirebaseAnalytics.Event.ADD_TO_CART);
                trackToutiao("stdlevel");
                return true;
            case "stdlackofdiamonds":
                FacebookHelper.getInstance().trackTransferred("Schedule");
                // This case uses a string literal for AppsFlyer rather than an AFInAppEventType
                // constant.
                trackAppsFlyer(activity, "af_customer_segment");
                trackFirebase(activity, FirebaseAnalytics.Event.VIEW_ITEM_LIST);
                trackToutiao("stdlackofdiamonds");
                return true;
            default:
                // Unknown names return false and are sent unchanged by the fallback path in
                // trackEvent.
                return false;
        }
    }

    /***
     * @param evtName，事件名称
     * @param removeRepeat, 是否移除重复事件，true是，false，否
     */
    public static void trackEvent(Activity activity, @NotNull String evtName, boolean removeRepeat) {
        Logger.debug(TAG, "evtTrack(),evtName: " + evtName);
        // Names starting with "dup" ignore the caller's flag, so they bypass the repeat filter and
        // are reported on every call.
        if (evtName.startsWith("dup")) {
            removeRepeat = false;
        }
        // 避免重复统计
        if (removeRepeat && EventHelper.getInstance().trackEvent(evtName)) {
            Logger.debug(TAG, "避免重复统计，取消统计：" + evtName);
            return;
        }
        // do standard event
        if (trackMappedEvent(activity, evtName)) {
            return;
        }
        // Fallback for unmapped names: the raw name goes to FacebookHelper, AppsFlyer with an
        // empty value map, Toutiao with an empty JSON object, and Firebase with an empty Bundle.
        FacebookHelper.getInstance().trackTransferred(evtName);
        // 追加AppsFlyer
        if (appsFlyerEnabled) {
            HashMap<String, Object> eventVal = new HashMap<>();
            Logger.debug(TAG, "Appflyer evtTrack: " + evtName);
            AppsFlyerLib.getInstance().logEvent(activity, evtName, eventVal);
        }
        if (toutiaoEnabled) {
            try {
                Logger.debug(TAG, "Toutiao evtTrack" + evtName);
                com.bytedance.applog.AppLog.onEventV3(evtName, new JSONObject());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        Logger.debug(TAG, "Firebase evtTrack -start- " + evtName);
        Bundle bundle = new Bundle();
        // The cached firebaseAnalytics field is not used here; an instance is always taken from
        // the activity.
        FirebaseAnalytics.getInstance(activity).logEvent(evtName, bundle);
    }

    /**
     * Uses PnApplication.application as the context instead of an Activity, so it can be called
     * without a foreground screen.
     */
    public static void setLevel(final int level) {
        Logger.debug(TAG, "setLevel() level:" + level);
        if (tapDbEnabled) {
            TapDbHelper.setLevel(level);
        }

        if (appsFlyerEnabled) {
            Map<String, Object> eventVal = new HashMap<>();
            eventVal.put(AFInAppEventParameterName.LEVEL, level);
            AppsFlyerLib.getInstance().logEvent(PnApplication.application, AFInAppEventType.LEVEL_ACHIEVED, eventVal);
        }
        if (toutiaoEnabled) {
            try {
                GameReportHelper.onEventUpdateLevel(level);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        FacebookHelper.getInstance().trackLevel(level);
        Bundle bundle = new Bundle();
        // The int level is widened to a long for the Firebase LEVEL parameter.
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        } else {
            FirebaseAnalytics.getInstance(PnApplication.application).logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        }
    }

    // ****************************************************************************************************************************
    // private methods

    private static void trackAppsFlyer(Activity activity, String evtName) {

        // Sends an event with an empty value map when AppsFlyer is enabled; otherwise it only logs
        // the skip.
        if (appsFlyerEnabled) {
            Logger.debug(TAG, "evtTrack AppsFlyer: " + evtName);
            HashMap<String, Object> evtVal = new HashMap<>();
            AppsFlyerLib.getInstance().logEvent(activity, evtName, evtVal);
        } else {
            Logger.debug(TAG, "evtTrack AppsFlyer: cancel");
        }
    }

    /**
     * Toutiao events are sent with an empty JSON payload, and failures are printed without
     * rethrowing.
     */
    private static void trackToutiao(String evtName) {
        if (toutiaoEnabled) {
            try {
                Logger.debug(TAG, "evtTrack Toutiao: " + evtName);
                com.bytedance.applog.AppLog.onEventV3(evtName, new JSONObject());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            Logger.debug(TAG, "evtTrack Toutiao: cancel");
        }
    }

    /**
     * No enable flag is checked, so Firebase receives the event whenever this is reached, with
     * null parameters.
     */
    private static void trackFirebase(Activity activity, String eventName) {
        Logger.debug(TAG, "evtTrack firebase: " + eventName);
        FirebaseAnalytics.getInstance(activity).logEvent(eventName, null);
    }

    /**
     * Returns an empty string when AppsFlyer is disabled, so callers cannot tell a missing SDK
     * version from an empty one.
     */
    public static String getAppsflyerVersion() {
        if (appsFlyerEnabled) {
            String ver = AppsFlyerLib.getInstance().getSdkVersion();
            Logger.info(TAG, "AppsflyerVer: " + ver);
            return ver;
        }
        return "";
    }

    /**
     * Returns a fixed string literal rather than asking the library for its version.
     */
    public static String getFirebaseCommonVersion() {
        String ver = "20.3.1";
        Logger.info(TAG, "FirebaseCommonVer: " + ver);
        return ver;
    }

    public static String getFirebaseMessageVersion() {

        String ver = "23.1.2";
        Logger.info(TAG, "FirebaseMessageVer: " + ver);
        return ver;
    }

    /**
     * Only the toutiao_appid key is checked; initToutiao also needs the channel key before it will
     * initialise.
     */
    public static boolean isToutiaoConfigured() {
        return !TextUtils.isEmpty(PnConfig.getConfig("toutiao_appid"));
    }

    /**
     * Initialises AppLog only when both toutiao_appid and channel are set. A missing key is logged
     * and leaves AppLog uninitialised, and any Throwable during setup is printed and swallowed.
     */
    public static void initToutiao() {
        String appid =  PnConfig.getConfig("toutiao_appid");
            if (!TextUtils.isEmpty(appid)) {
                String channel= PnConfig.getConfig("channel");
                if (TextUtils.isEmpty(channel)) {
                    Logger.warn(TAG, "toutiao_channel not config...");
                } else {
                    try {
                        Logger.debug(TAG, "初始化头条");
                        InitConfig config = new InitConfig(appid, channel);
                        config.setUriConfig(0);
                        config.setEnablePlay(true);
                        // The debug logger routes AppLog messages into the SDK's Logger only in
                        // debug builds; other builds get no logger set here.
                        if (AppUtils.isDebug()) {
                            config.setLogger(new ILogger() {
                                @Override
                                public void log(String msg, Throwable throwable) {
                                    Logger.debug(TAG, msg);
                                }
                            });
                        }
                        config.setAutoStart(true);
                        com.bytedance.applog.AppLog.init(PnApplication.application, config);
                        Logger.debug(TAG, "初始化头条结束");
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            } else {
                Logger.error(TAG, "toutiao_appid not config...");
            }

    }

    /**
     * Must run before the tracking methods, because the three flags are set only here. Calling it
     * again re-reads the config and may switch a flag back off.
     */
    public static void initThirdParty(String channel) {
        Logger.debug(TAG, "初始化第三方支持");
        String tapdbKey = PnConfig.getConfig("tapdb");
        // tapdb_host is applied only when the tapdb key is present, and always before init.
        if (!TextUtils.isEmpty(tapdbKey)) {
            //set tapdb host
            String tapdbHost = PnConfig.getConfig("tapdb_host");
            if(!TextUtils.isEmpty(tapdbHost)){
                Logger.debug(TAG, "TapDB.setHost(" + tapdbHost + ")");
                TapDbHelper.setHost(tapdbHost);
            }
            Logger.debug(TAG, "TapDB.init()");
            // The flag is set before TapDbHelper.init runs, so it is already true even if init
            // fails.
            tapDbEnabled = true;
            TapDbHelper.init(PnApplication.application, tapdbKey, channel, null);
        } else {
            Logger.error(TAG, "TapDB not config...");
            tapDbEnabled = false;
        }
        if (!TextUtils.isEmpty(PnConfig.getConfig("appflyer"))) {
            Logger.debug(TAG, "appflyer has config.");
            // Only the flag is set here; this method makes no AppsFlyerLib init call.
            appsFlyerEnabled = true;
        } else {
            Logger.error(TAG, "appflyer not config...");
            appsFlyerEnabled = false;
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.application);

        // Only the flag is set here; AppLog itself is initialised in initToutiao.
        if (isToutiaoConfigured()) {
            Logger.debug(TAG, "toutiao has config.");
            toutiaoEnabled = true;
        } else {
            Logger.warn(TAG, "toutiao not config.");
            toutiaoEnabled = false;
        }


        //全局初始化
        FacebookHelper.getInstance();

    }

    /**
     * Does nothing until initThirdParty has found a tapdb key, so a call made earlier is dropped
     * rather than queued.
     */
    public static void setTapDbServer(String server) {
        if (tapDbEnabled) {
            Logger.debug(TAG, String.format(Locale.CHINA, "TapDB.setServer(%s)", server));
            TapDbHelper.setServer(server);
        }
    }
}
