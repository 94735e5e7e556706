/*
 * Runs one-tap login in two stages: prefetchMobileNumber checks that a number can be obtained, and
 * only on success onePass opens the vendor's auth page, whose listener yields a token and access
 * code. Each path through the two listeners ends in exactly one loginCallback.onResult call:
 * success, token error, cancel, or prefetch error. The QuickLogin singleton is initialised once,
 * when the first NtAuthManager is built, with the configured business id.
 */
package com.pn.sdk.ntauth;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.nis.quicklogin.QuickLogin;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;
import com.pn.sdk.report.LoginCallback;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnConfig;

/**
 * ntauth 一键登录: prefetch the number, then the vendor's auth page gives a token and an access code.
 */
public class NtAuthManager {
    private static final String TAG = "PnSDK NtAuthManager";

    private static NtAuthManager instance;

    private final QuickLogin quickLogin;

    private NtAuthManager(Activity activity, String businessId) {
        quickLogin = QuickLogin.getInstance();
        quickLogin.init(activity.getApplicationContext(), businessId);
    }

    /**
     * Returns null when ntauth_businessid is not configured.
     */
    public static NtAuthManager getInstance(Activity activity) {
        // The config is read on every call, so an empty ntauth_businessid makes this return null
        // even when an instance already exists.
        String businessId = PnConfig.getConfig("ntauth_businessid");
        if (TextUtils.isEmpty(businessId)) {
            Logger.error(TAG, "ntauth_businessid is empty, return null!");
            return null;
        }
        if (instance == null) {
            // The business id is applied only here, so a later change of ntauth_businessid does
            // not re-initialise QuickLogin.
            instance = new NtAuthManager(activity, businessId);
        }
        return instance;
    }

    public void login(final LoginCallback loginCallback) {
        Logger.debug(TAG, "一键登录：预取号...");
        quickLogin.prefetchMobileNumber(new QuickLoginPreMobileListener() {
            @Override
            public void onGetMobileNumberSuccess(String ydToken, String mobileNumber) {
                Logger.debug(TAG, "预取号成功，打开授权页");
                quickLogin.onePass(new QuickLoginTokenListener() {
                    @Override
                    public void onGetTokenSuccess(String ydToken, String accessCode) {
                        Logger.debug(TAG, "一键登录获取token成功");
                        // Closes the auth page before reporting, so the caller regains the screen
                        // when the callback runs.
                        quickLogin.quitActivity();
                        // Success passes the token and access code as the second and third
                        // arguments; the message slot stays empty.
                        loginCallback.onResult(true, ydToken, accessCode, "", "");
                    }

                    @Override
                    public void onGetTokenError(String ydToken, String msg) {
                        Logger.error(TAG, "一键登录获取token失败: " + msg);
                        quickLogin.quitActivity();
                        loginCallback.onResult(false, "", "", "", msg);
                    }

                    @Override
                    public void onCancelGetToken() {
                        Logger.debug(TAG, "一键登录取消");
                        // A cancel is reported as a failure with an empty message, whereas the
                        // error paths pass the vendor's msg.
                        loginCallback.onResult(false, "", "", "", "");
                    }
                });
            }

            @Override
            public void onGetMobileNumberError(String ydToken, String msg) {
                Logger.error(TAG, "预取号失败: " + msg);
                // When prefetch fails, onePass is never called and no auth page is shown.
                loginCallback.onResult(false, "", "", "", msg);
            }
        });
    }

    /**
     * One-tap auth keeps no session at the vendor; signing out only closes an open auth page.
     */
    public void logout() {
        Logger.debug(TAG, "一键登录登出");
        quickLogin.quitActivity();
    }
}
