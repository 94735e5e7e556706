/*
 * Drives Google Sign-In through a static client and a static listener shared by all calls. login
 * builds the client on first use, stores the listener and opens the sign-in screen with request
 * code 9001. The host activity must pass its results to onActivityResult, which reads the account
 * from the returned intent and reports it to the stored listener. signOut reuses the same client,
 * or builds it if none exists yet.
 */
package com.pn.sdk.report;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnConfig;

public class GoogleHelper {
	/**
	 * Built once and then reused, so the sign-in mode of whichever call builds it first, login or
	 * signOut, decides whether an id token is requested for every later login.
	 */
	private static GoogleSignInClient client;
	/**
	 * Replaced on every login, so only the most recent caller receives a result.
	 */
	private static LoginCallback loginListener;

	private static void buildClient(Activity activity, String signInMode) {
		GoogleSignInOptions gso = null;
		// In "idtoken" mode, the client id from PnConfig is added so that an id token is
		// requested; any other value, including the empty string that signOut passes, leaves it
		// out.
		if (TextUtils.equals(signInMode, "idtoken")) {
			String clientId = PnConfig.getConfig("google_service_client_id");
			gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(clientId)
					.requestId()
					.requestEmail()
					.build();
		} else {
			gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestId()
					.requestEmail()
					.build();
		}
		client = GoogleSignIn.getClient(activity.getApplicationContext(), gso);
	}

	/** 当app在Google登录时需要此方法 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Logger.debug("PnSDK GoogleHelper", "requestCode:" + requestCode);
		// 只处理Google登录时
		if (requestCode != 9001) {
			Logger.debug("PnSDK GoogleHelper", "not google login return");
			return;
		}
		if (loginListener == null) {
			Logger.error("PnSDK GoogleHelper", "loginListener is null, return!");
			return;
		}

		if (requestCode == 9001) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				// Google Sign In was successful
				if (task.isSuccessful()) {
					Log.d("PnSDK GoogleHelper", "Google Sign In was successful ");
					GoogleSignInAccount account = task.getResult(ApiException.class);
					String openId = account.getId();
					String email = account.getEmail();
					String idToken = account.getIdToken();
					// An account without an id is reported as a failure even though the task
					// succeeded.
					if (!TextUtils.isEmpty(openId)) {
						loginListener.onResult(true, openId, idToken, email, "");
					} else {
						loginListener.onResult(false, "", "", "", "Google登录获取openid失败！");
					}
					Logger.debug("PnSDK GoogleHelper", "GoogleHelper，personId:" + openId + ", email:" + email);
					return;
				}

				// Google Sign In failed
				Exception e = task.getException();
				if (e != null) {
					Logger.error("PnSDK GoogleHelper", "task is failed! Google sign in failed toString: " + e.toString());
					String msg = e.getMessage();
					// A message of exactly "4:" or "4: " gets a suffix appended to the reported
					// text; any other message is passed through unchanged.
					if (!TextUtils.isEmpty(msg) && (msg.equals("4: ") || msg.equals("4:"))) {
						Logger.debug("PnSDK GoogleHelper", "exception.getMessage() is  4: ");
						loginListener.onResult(false, "", "", "", e.getMessage() + "Play Game Service unavailable");
					} else {
						Logger.debug("PnSDK GoogleHelper", "exception.getMessage() is " + e.getMessage());
						loginListener.onResult(false, "", "", "", e.getMessage());
					}
				} else {
					Logger.error("PnSDK GoogleHelper", "task is failed! Google sign in failed exception is null! ");
					loginListener.onResult(false, "", "", "", "Google登录发生未知异常.");
				}
			} catch (Exception e) {
				Log.e("PnSDK GoogleHelper", "Google sign in failed");
				loginListener.onResult(false, "", "", "", e.getMessage());
			}
		}
	}

	public static void login(Activity activity, String signInMode, @NonNull LoginCallback listener) {
		Logger.debug("PnSDK GoogleHelper", "GooglHelper-->login");
		if (client == null) {
			buildClient(activity,signInMode);
		}
		loginListener = listener;

		Intent signInIntent = client.getSignInIntent();
		activity.startActivityForResult(signInIntent, 9001);
	}

	public static void signOut(Activity activity) {
		if (client == null) {
			buildClient(activity,"");
		}
		client.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				Logger.debug("PnSDK GoogleHelper","Google signOut+++++" + task.isSuccessful());
			}
		});
	}
}
