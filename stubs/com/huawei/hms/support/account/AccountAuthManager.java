// Stand-in for Huawei account kit (not the real SDK): keeps the signed-in account; the sign-in screen answers
// cancelled unless a test names the account that signs in next.
package com.huawei.hms.support.account;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public class AccountAuthManager {
    private static AuthAccount signedIn;
    private static String nextOpenId;

    /** Test hook: the account (open id) that the next sign-in screen signs in. */
    public static void setNextSignIn(String openId) {
        nextOpenId = openId;
    }

    public static AccountAuthService getService(Context context, AccountAuthParams params) {
        // The context and params are ignored here.
        return new AccountAuthService() {
            @Override
            public Intent getSignInIntent() {
                return new Intent("com.huawei.hms.account.signIn");
            }

            @Override
            public Task<Void> signOut() {
                signedIn = null;
                return Tasks.forResult(null);
            }
        };
    }

    public static AuthAccount getAuthResult() {
        return signedIn;
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        // The intent is ignored, and only the test hook decides the outcome; a failure is a plain
        // Exception with the code in its message.
        String openId = nextOpenId;
        nextOpenId = null;
        if (openId == null) {
            return Tasks.forException(new Exception("2012: sign in cancelled"));
        }
        signedIn = new AuthAccount(openId);
        return Tasks.forResult(signedIn);
    }
}
