/*
 * Wraps the Tap login SDK in static methods that do nothing, or return "", while the config key
 * tap_clientid is empty. A login call hops onto the UI thread, initializes the SDK with that
 * client id, registers a result callback and then starts login with the public_profile scope. The
 * callback turns success, cancel and error into one LoginCallback.onResult(success, openid, token,
 * "", message) call. Throwables from SDK calls are caught and printed, so callers never see them.
 * Each method re-checks the configuration, so one login runs the config lookup several times.
 */
package com.pn.sdk.report;

import android.app.Activity;
import android.text.TextUtils;

import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnConfig;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;

public class TapHelper {

    /**
     * Returns a fixed version string once the client id is configured; otherwise it returns "".
     */
    public static String getTapVersion() {
        if (!isTapConfigured()) return "";

        String version = "";
        try {
            version = "2.6.0";
            Logger.debug("PnSDK TapHelper", "Tap版本: " + version);
        } catch (Throwable e) {
            Logger.error("PnSDK TapHelper", "获取Tap版本发生异常，请将异常发给sdk开发人员");
            e.printStackTrace();
        }
        return version;
    }

    public static void initTap(Activity activity) {
        if (!isTapConfigured()) return;

        Logger.debug("PnSDK TapHelper", "初始化Tap");
        try {
            // login calls this on every attempt, so init runs again with the same configured
            // client id each time a login starts.
            TapLoginHelper.init(activity, PnConfig.getConfig("tap_clientid"));
        } catch (Throwable e) {
            Logger.error("PnSDK TapHelper", "初始化Tap发生异常，请将异常发给sdk开发人员");
            e.printStackTrace();
        }
    }

    /**
     * Reads tap_clientid through PnConfig. A missing key and an empty value both count as not
     * configured, and each such check writes an info log.
     */
    private static boolean isTapConfigured() {
        String clientId = PnConfig.getConfig("tap_clientid");
        if (TextUtils.isEmpty(clientId)) {
            Logger.info("PnSDK TapHelper", "TapClientId未配置。");
            return false;
        }
        return true;
    }

    public static void login(final Activity activity, final LoginCallback loginCallback) {
        if (!isTapConfigured()) return;

        Logger.debug("PnSDK TapHelper", "Tap登录...");
        // The SDK steps run inside runOnUiThread in a fixed order: init, then register the
        // callback, then start login. This puts the result callback in place before the login flow
        // begins.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initTap(activity);
                // A new callback that captures this call's loginCallback is registered on every
                // login, so the result goes to the caller of this attempt.
                registerLoginCallback(loginCallback);
                try {
                    TapLoginHelper.startTapLogin(activity, new String[]{"public_profile"});
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });

    }

    public static void logout() {
        if (!isTapConfigured()) return;

        Logger.debug("PnSDK TapHelper", "Tap登出...");
        try {
            TapLoginHelper.logout();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private static void registerLoginCallback(final LoginCallback loginCallback) {
        if (!isTapConfigured()) return;

        Logger.debug("PnSDK TapHelper", "Tap注册登录监听(登录成功后会回调)");
        try {
            TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
                @Override
                public void onLoginSuccess(AccessToken accessToken) {
                    // The openid comes from the SDK's current profile, not from the access token.
                    // A null profile or empty openid is reported as a failure with a message, even
                    // though the SDK reported success.
                    Profile profile = TapLoginHelper.getCurrentProfile();
                    if (profile == null || TextUtils.isEmpty(profile.getOpenid())) {
                        Logger.error("PnSDK TapHelper", "Tap登录成功，获取openid失败");
                        loginCallback.onResult(false, "", "", "", "Tap登录获取openid失败！");
                        return;
                    }
                    Logger.debug("PnSDK TapHelper", "Tap登录成功，openid: " + profile.getOpenid());
                    // On success the caller gets the openid and accessToken.access_token. The
                    // fourth argument is "" in every result this class sends.
                    loginCallback.onResult(true, profile.getOpenid(), accessToken.access_token, "", "");
                }

                @Override
                public void onLoginCancel() {
                    Logger.debug("PnSDK TapHelper", "Tap取消登录");
                    // A cancel is reported as a failure with an empty message, which lets callers
                    // tell it apart from an error, since errors carry the SDK's message.
                    loginCallback.onResult(false, "", "", "", "");
                }

                @Override
                public void onLoginError(AccountGlobalError error) {
                    Logger.error("PnSDK TapHelper", "Tap登录错误: " + error.getMessage());
                    // The error text is passed through unchanged from the SDK's
                    // AccountGlobalError.
                    loginCallback.onResult(false, "", "", "", error.getMessage());
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}
