// Stand-in for Google Sign-In (not the real SDK): builds clients and reads the sign-in screen's result.
// Without an approval the screen answers cancelled (status 12501).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Held only in memory, so null after a process restart, while the SDK restores the account
        // from storage.
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (TextUtils.isEmpty(id)) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        // An id token is issued only when the client asked for one with requestIdToken.
        String idToken = data.getStringExtra("serverClientId") == null ? null : "idtoken." + id;
        lastAccount = new GoogleSignInAccount(id, data.getStringExtra("email"), idToken);
        return Tasks.forResult(lastAccount);
    }

    /** Test hook: the user picks this account on the screen that signInIntent started. */
    public static Intent approve(Intent signInIntent, String id, String email) {
        return new Intent(signInIntent).putExtra("id", id).putExtra("email", email);
    }
}
