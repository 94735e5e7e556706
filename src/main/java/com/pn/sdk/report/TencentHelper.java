/*
 * Wraps the Tencent QQ SDK around shared static state: one Tencent instance, one IUiListener and
 * the LoginCallback of the latest login. The instance is created from config qq_appid, either by
 * init or lazily by getTencent, and stays null when the id is missing. Only init creates
 * uiListener, so init must run before login and before onActivityResult. QQ sends its result back
 * through the host activity. That activity forwards onActivityResult here, and REQUEST_LOGIN
 * results go to the listener, which reads openid and access_token from the JSON and calls
 * loginListener.
 */
package com.pn.sdk.report;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;

import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnConfig;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tencent QQ
 */
public class TencentHelper {
    /**
     * Assigned only in init. login passes it to the SDK and onActivityResult forwards results to
     * it, so both ends use the same listener.
     */
    static IUiListener uiListener;
    /**
     * Cached SDK instance, set by init or by getTencent. It stays null if qq_appid is missing or
     * creation fails, and then each getTencent call tries to create it again.
     */
    public static Tencent tencent;
    /**
     * Holds the callback of the most recent login. A later login overwrites it, so a result is
     * delivered to the last caller only.
     */
    private static LoginCallback loginListener;// 登录监听

    /**
     * 获取tencent qq appId
     *
     * @return QQ appId
     */
    private static String getAppId() {
        Logger.debug("PnSDK TencentHelper", "**--getAppId()--**");

        // A missing id is logged at error level and returned as "". Callers treat "" as "QQ not
        // available" and stop.
        String qq_appId = PnConfig.getConfig("qq_appid");
        if (TextUtils.isEmpty(qq_appId)) {
            Logger.error("PnSDK TencentHelper", "getAppId()>> not config qq appId , please check! return empty!");
            return "";
        }

        Logger.infoIfDebug("PnSDK TencentHelper", "appId :" + qq_appId);
        return qq_appId;
    }

    private static Tencent getTencent(Activity activity) {
        // Returns the cached instance; otherwise it repeats init's two creation steps. A null
        // result makes login and logout return early.
        if (tencent != null) return tencent;

        String appId = getAppId();
        if (TextUtils.isEmpty(appId)) {
            Logger.debug("PnSDK TencentHelper", "mAppId is empty,return null.");
            return null;
        }

        try {
            // Called just before createInstance, in the same order init uses.
            Tencent.setIsPermissionGranted(true, android.os.Build.MODEL);
            tencent = Tencent.createInstance(appId, activity, "");
            if (tencent == null) {
                Logger.error("PnSDK TencentHelper", "Tencent instance create fail !");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return tencent;
    }

    /**
     * QQ 是否配置了 appId
     */
    public static boolean isAppIdConfigured() {
        // Checks the configuration only; it neither creates nor touches the Tencent instance.
        String qq_appId = PnConfig.getConfig("qq_appid");
        if (TextUtils.isEmpty(qq_appId)) {
            Logger.debug("PnSDK TencentHelper", "未配置qq_appId");
            return false;
        }

        Logger.infoIfDebug("PnSDK TencentHelper", "qq_appId :" + qq_appId);
        return true;
    }

    /**
     * Tencent初始化
     *
     * @param activity activity
     */
    public static void init(Activity activity) {
        Logger.debug("PnSDK TencentHelper", "初始化QQ");

        try {
            // The listener is created before the appId check, so it exists even when QQ is not
            // configured.
            uiListener = new TencentUiListener();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        String appId = getAppId();
        if (TextUtils.isEmpty(appId)) {
            Logger.debug("PnSDK TencentHelper", "mAppId is empty,return.");
            return;
        }

        try {
            Tencent.setIsPermissionGranted(true, android.os.Build.MODEL);
            // init assigns tencent on every call, replacing any instance getTencent had already
            // cached.
            tencent = Tencent.createInstance(appId, activity, "");
            if (tencent == null) {
                Logger.error("PnSDK TencentHelper", "Tencent instance create fail!");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 登录
     *
     * @param activity      activity
     * @param loginCallback 回调
     */
    public static void login(final Activity activity, LoginCallback loginCallback) {
        if (getTencent(activity) == null) {
            Logger.warn("PnSDK TencentHelper", "mTencent is null, return");
            return;
        }

        Logger.debug("PnSDK TencentHelper", "QQ登录...");
        try {
            // Stored before tencent.login so the listener can reach this call's callback when the
            // result arrives.
            loginListener = loginCallback;
            Map<String, Object> tokenParams = new HashMap<>();
            // Only sensor-landscape activities add KEY_RESTORE_LANDSCAPE=false; for any other
            // orientation the key is left out.
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                tokenParams.put(Constants.KEY_RESTORE_LANDSCAPE, false);
            }

            // Scope "all", QR-code login off and download-URL display on are passed to the SDK
            // with every login.
            tokenParams.put(Constants.KEY_SCOPE, "all");
            tokenParams.put(Constants.KEY_QRCODE, false);
            tokenParams.put(Constants.KEY_ENABLE_SHOW_DOWNLOAD_URL, true);
            tencent.login(activity, uiListener, tokenParams);
        } catch (Throwable e) {
            Logger.error("PnSDK TencentHelper", "QQ登录异常:");
            e.printStackTrace();
        }
    }

    /**
     * logout
     *
     * @param activity activity
     */
    public static void logout(Activity activity) {
        Logger.debug("PnSDK TencentHelper", "logout()");
        if (getTencent(activity) == null) {
            Logger.debug("PnSDK TencentHelper", "mTencent is null, return");
            return;
        }
        // Reached only when an instance exists or could be created; otherwise logout does nothing
        // beyond logging.
        tencent.logout(activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("PnSDK TencentHelper", "onActivityResult()");
        // Only login request codes are forwarded and others are ignored, so a host can pass every
        // activity result here.
        if (requestCode == Constants.REQUEST_LOGIN) {
            Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
        }
    }

    // 登录监听
    private static class TencentUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            Logger.debug("PnSDK TencentHelper", "QQ登录完成。");
            // With no stored callback the result is dropped after the log line.
            if (loginListener == null) return;
            // A response that is not a JSONObject becomes an empty one. optString("openid") then
            // returns "" and the failure branch below runs.
            JSONObject json = response instanceof JSONObject ? (JSONObject) response : new JSONObject();
            String openId = json.optString("openid");
            if (TextUtils.isEmpty(openId)) {
                loginListener.onResult(false, "", "", "", "QQ登录获取openid失败！");
                return;
            }
            // optString returns "" for a missing access_token, so a success can carry an empty
            // token. The fourth argument is "" in every result.
            loginListener.onResult(true, openId, json.optString("access_token"), "", "");
        }

        @Override
        public void onError(UiError uiError) {
            Logger.error("PnSDK TencentHelper", "QQ登录错误: " + uiError.errorCode + " " + uiError.errorMessage);
            // Errors pass the SDK's errorMessage; the cancel callback below passes an empty
            // message.
            if (loginListener != null) loginListener.onResult(false, "", "", "", uiError.errorMessage);
        }

        @Override
        public void onCancel() {
            Logger.debug("PnSDK TencentHelper", "QQ取消登录。");
            if (loginListener != null) loginListener.onResult(false, "", "", "", "");
        }
    }
}
