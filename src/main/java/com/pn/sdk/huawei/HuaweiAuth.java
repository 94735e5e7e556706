/*
 * Runs HMS account sign-in as a two-step exchange: signIn stores the caller's callback and
 * launches the sign-in intent, and onActivityResult later parses the returned intent and answers
 * that stored callback once. The loginCallback field is the only state shared between the two
 * calls, so signIn must come first, and a second signIn before the result replaces the earlier
 * callback. signOut is independent of sign-in and only logs whether the sign-out task succeeded.
 */
package com.pn.sdk.huawei;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.pn.sdk.report.LoginCallback;
import com.pn.sdk.util.Logger;

/**
 * 华为帐号登录。The sign-in screen answers through the activity result, which PnMainActivity hands
 * to onActivityResult; only the most recent caller of signIn is answered.
 */
public class HuaweiAuth {
    private static final String TAG = "PnSDK HuaweiAuth";
    /**
     * Used both to launch the sign-in page and to recognise its result; results carrying any other
     * request code are ignored.
     */
    private static final int REQUEST_SIGN_IN = 8888;
    private static HuaweiAuth instance;

    private final AccountAuthService authService;
    private LoginCallback loginCallback;

    private HuaweiAuth(Activity activity) {
        // The service is built from the application context, so the singleton does not keep the
        // first activity passed to getInstance.
        authService = AccountAuthManager.getService(activity.getApplicationContext(), AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM);
    }

    /**
     * The activity matters only on the first call; later calls return the existing instance
     * whatever is passed.
     */
    public static synchronized HuaweiAuth getInstance(Activity activity) {
        if (instance == null) {
            instance = new HuaweiAuth(activity);
        }
        return instance;
    }

    public void signIn(Activity activity, LoginCallback callback) {
        Logger.debug(TAG, "华为登录>>打开华为帐号登录页面");
        // Overwrites any callback still waiting for a result, so only the latest caller is
        // answered.
        loginCallback = callback;
        activity.startActivityForResult(authService.getSignInIntent(), REQUEST_SIGN_IN);
    }

    public void signOut() {
        authService.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Logger.debug(TAG, "华为帐号登出: " + task.isSuccessful());
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SIGN_IN || loginCallback == null) {
            return;
        }
        // Taking the callback and clearing the field before parsing means a repeated result for
        // the same request is dropped by the null check above.
        LoginCallback callback = loginCallback;
        loginCallback = null;
        Task<AuthAccount> task = AccountAuthManager.parseAuthResultFromIntent(data);
        if (task.isSuccessful()) {
            String openId = task.getResult().getOpenId();
            Logger.debug(TAG, "华为登录成功, openId: " + openId);
            // Only the openId is reported on success; the other three strings are always empty
            // here.
            callback.onResult(true, openId, "", "", "");
        } else {
            Logger.error(TAG, "华为登录失败: " + task.getException());
            callback.onResult(false, "", "", "", "华为登录失败 " + task.getException().getMessage());
        }
    }
}
