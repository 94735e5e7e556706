// Stand-in for the Facebook SDK (not the real SDK): starts the Facebook login screen for a result and
// reads that result back. The screen answers cancelled unless a test approves it.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        String userId = data == null ? null : data.getStringExtra("user_id");
                        if (resultCode != Activity.RESULT_OK || userId == null) {
                            callback.onCancel();
                            return true;
                        }
                        AccessToken token = new AccessToken(data.getStringExtra("access_token"), userId,
                                System.currentTimeMillis() + 3600_000L);
                        AccessToken.setCurrentAccessToken(token);
                        Profile.setCurrentProfile(new Profile(userId));
                        callback.onSuccess(new LoginResult(token));
                        return true;
                    }
                });
    }

    /**
     * The permissions are ignored here, unlike the SDK, which asks for them on the login screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.FacebookActivity").setPackage(activity.getPackageName());
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** Test hook: the user approves the login screen that logInWithReadPermissions started. */
    public static Intent approve(String userId) {
        return new Intent().putExtra("user_id", userId).putExtra("access_token", "fbtoken." + userId);
    }
}
