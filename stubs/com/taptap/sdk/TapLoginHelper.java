// Stand-in for the TapTap login SDK (not the real SDK): the TapTap app's authorization answers the
// registered callback on the main thread. It answers cancelled unless a test approves the next login.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapLoginHelper {
    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    private static String clientId;
    private static TapLoginResultCallback callback;
    private static Profile currentProfile;
    private static String approvedOpenId;

    public static void init(Context context, String tapClientId) {
        clientId = tapClientId;
    }

    public static void registerLoginCallback(TapLoginResultCallback loginResultCallback) {
        callback = loginResultCallback;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        // The activity and permissions are ignored, and the TapTap app is never opened; the
        // callback registered at this moment gets the answer.
        final TapLoginResultCallback target = callback;
        final String openId = approvedOpenId;
        approvedOpenId = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) return;
                if (clientId == null) {
                    target.onLoginError(new AccountGlobalError("TapLoginHelper not initialized"));
                } else if (openId == null) {
                    target.onLoginCancel();
                } else {
                    currentProfile = new Profile(openId);
                    // The access token here is only a fixed prefix plus the open id.
                    target.onLoginSuccess(new AccessToken("taptoken." + openId));
                }
            }
        });
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void logout() {
        currentProfile = null;
    }

    /** Test hook: the user approves the next TapTap login with this account. */
    public static void approveNextLogin(String openId) {
        approvedOpenId = openId;
    }
}
