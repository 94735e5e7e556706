// Stand-in for the Aliyun phone-number auth SDK (not the real SDK): pre-fetch and the one-click auth
// page answer their listeners on the main thread with JSON ({"code":..,"msg":..,"token":..}). Without a
// mobile network (the default here) pre-fetch fails and the page answers cancelled (700000); a test's
// approveNextLogin plays a SIM on a mobile network and the user's tap on the one-click button.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class PhoneNumberAuthHelper {
    private static PhoneNumberAuthHelper instance;
    private static String approvedToken;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PnsReporter reporter = new PnsReporter();
    private final Map<String, AuthRegisterViewConfig> registeredViews = new HashMap<>();
    private TokenResultListener authListener;
    private AuthUIControlClickListener clickListener;
    private AuthUIConfig uiConfig;
    private String sdkInfo;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        authListener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        // The context is ignored, and later calls keep the first instance and only swap its
        // listener.
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(listener);
        } else {
            instance.authListener = listener;
        }
        return instance;
    }

    public PnsReporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String info) {
        sdkInfo = info;
    }

    public void setAuthListener(TokenResultListener listener) {
        authListener = listener;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        clickListener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    public void addAuthRegistViewConfig(String id, AuthRegisterViewConfig config) {
        registeredViews.put(id, config);
    }

    public void removeAuthRegisterViewConfig() {
        registeredViews.clear();
    }

    public void removeAuthRegisterXmlConfig() {
    }

    /** Answers the auth listener with 600024 when one-click login can work here, else 600008. */
    public void checkEnvAvailable(int type) {
        // The type is ignored: the answer rests on setAuthSDKInfo having been called and a pending
        // approveNextLogin token.
        final boolean available = sdkInfo != null && approvedToken != null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (authListener == null) return;
                if (available) authListener.onTokenSuccess(result("600024", "env available", null));
                else authListener.onTokenFailed(result("600008", "no mobile network", null));
            }
        });
    }

    public void accelerateLoginPage(int timeout, final PreLoginResultListener listener) {
        final boolean available = sdkInfo != null && approvedToken != null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The timeout is ignored, and the vendor is a fixed string, not a carrier.
                if (available) listener.onTokenSuccess("stand-in");
                else listener.onTokenFailed("stand-in", result("600011", "pre-fetch failed: no mobile network", null));
            }
        });
    }

    public void getLoginToken(Context context, int timeout) {
        // The context and timeout are ignored. The approved token is used once, so a second call
        // answers cancelled unless the test approves again.
        final String token = sdkInfo == null ? null : approvedToken;
        approvedToken = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (authListener == null) return;
                if (token == null) {
                    authListener.onTokenFailed(result("700000", "user cancelled", null));
                    return;
                }
                authListener.onTokenSuccess(result("600001", "auth page shown", null));
                authListener.onTokenSuccess(result("600000", "token ok", token));
            }
        });
    }

    private static String result(String code, String msg, String token) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"" + (token == null ? "" : ",\"token\":\"" + token + "\"") + "}";
    }

    /** Test hook: a SIM on a mobile network, and the user taps one-click login; the page answers this token. */
    public static void approveNextLogin(String token) {
        approvedToken = token;
    }
}
