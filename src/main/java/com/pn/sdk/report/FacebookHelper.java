/*
 * Wraps the Facebook SDK for app-event reporting and login. The singleton reads the Facebook app
 * id from a string resource once, at construction, and creates a callback manager only when that
 * id is non-empty; every event method returns early when the id is empty. The rate and
 * registration events go through EventHelper, so only the first call of each is sent, while the
 * other events are sent on every call. Login registers a result handler on the shared
 * LoginManager, and results reach it only when the host activity forwards its onActivityResult
 * here.
 */
package com.pn.sdk.report;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnConfig;
import com.pn.sdk.util.ResourceUtil;

import java.util.Arrays;

public class FacebookHelper {
	private static FacebookHelper instance;

	/**
	 * Receives login and share results passed in by onActivityResult; it stays null when appId is
	 * empty or when creation throws.
	 */
	private CallbackManager callbackManager;

	private String appId;

	private FacebookHelper() {
		// The resource id is looked up by name at runtime; this value, not the PnConfig lookup in
		// getAppId, is what gates the event methods below.
		appId = PnApplication.application.getString(ResourceUtil.getIdentifier("facebook_appid", "string"));

		if (!TextUtils.isEmpty(appId)) {
			try {
				Logger.verbose("PnSDK FacebookHelper", "facebook create callbackManager.");
				callbackManager = CallbackManager.Factory.create();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A separate lookup through PnConfig, independent of the resource value that the instance
	 * stores in appId.
	 */
	public static String getAppId() {
		String appId = PnConfig.getConfig("facebook_appid");
		Logger.info("PnSDK FacebookHelper", "Facebook配置AppId: " + appId);
		return appId;
	}

	public static FacebookHelper getInstance() {
		if (instance == null) {
			instance = new FacebookHelper();
		}
		return instance;
	}

	public static boolean isAppIdConfigured() {
		return !TextUtils.isEmpty(FacebookHelper.getAppId());
	}

	public void logRateEvent() {
		if (TextUtils.isEmpty(appId)) {
			Logger.debug("PnSDK FacebookHelper", "FacebookAppId is empty, appEventNameRated return! ");
			return;
		}
		Logger.debug("PnSDK FacebookHelper", "appEventNameRated");

		// 重复检测
		if (EventHelper.getInstance().trackEvent("fb_mobile_rate")) {
			Logger.debug("PnSDK FacebookHelper", "appEventNameRated>> 取消统计：fb_mobile_rate");
			return;
		}
		try {
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.application, appId, null);
			logger.logEvent("fb_mobile_rate", 0.0, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void logRegistrationEvent() {
		if (TextUtils.isEmpty(appId)) {
			Logger.debug("PnSDK FacebookHelper", "FacebookAppId is empty, 取消统计完成注册事件! ");
			return;
		}

		// 重复检测
		if (EventHelper.getInstance().trackEvent("fb_mobile_complete_registration")) {
			Logger.debug("PnSDK FacebookHelper", "取消统计完成注册事件：" + "fb_mobile_complete_registration");
			return;
		}
		try {
			Logger.debug("PnSDK FacebookHelper", "执行统计完成注册事件：" + "fb_mobile_complete_registration");
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.application, appId, null);
			logger.logEvent("fb_mobile_complete_registration");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 统计传入的事件
	 */
	public void trackTransferred(String eventName) {
		if (TextUtils.isEmpty(appId)) {
			Logger.debug("PnSDK FacebookHelper", "FacebookAppId is empty, evtTrackTransferred return! ");
			return;
		}
		Logger.debug("PnSDK FacebookHelper", "evtTrackTransferred:" + eventName);
		try {
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.application, appId, null);
			logger.logEvent(eventName);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 完成达成成功时回调.
	 */
	public void logUnlockedAchievement(String description) {
		if (TextUtils.isEmpty(appId)) {
			Logger.debug("PnSDK FacebookHelper", "FacebookAppId is empty, evtUnlockedAchievement return! ");
			return;
		}
		Logger.debug("PnSDK FacebookHelper", "Facebook UnlockedAchievement, description: " + description);
		try {
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.application, appId, null);
			// Sends two events: the fixed achievement event, then one whose name is the caller's
			// description text.
			logger.logEvent("fb_mobile_achievement_unlocked");
			logger.logEvent(description);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * @return Facebook SDK的版本号
	 */
	public String getSdkVersion() {
		if (TextUtils.isEmpty(appId)) {
			Logger.warn("PnSDK FacebookHelper", "facebookAppId is empty, getVersion false! ");
			return "";
		}
		String result = "";
		try {
			// Returns an empty string when appId is empty or when the SDK call throws.
			result = FacebookSdk.getSdkVersion();

			Logger.info("PnSDK FacebookHelper", "Facebook SDK Version：" + result);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Facebook登录.
	 */
	public void login(Activity activity, final LoginCallback loginCallback) {
		Logger.debug("PnSDK FacebookHelper", "Facebook 开始登录...");
		try {
			AccessToken fbaccessToken = AccessToken.getCurrentAccessToken();
			boolean isLoggedIn = fbaccessToken != null && !fbaccessToken.isExpired();
			// An unexpired token with a cached profile short-circuits login: success is reported
			// with the profile id and an empty access token, and no login screen is shown. Without
			// a profile, the full login below runs even though a token exists.
			if (isLoggedIn) {
				Profile fbProfile = Profile.getCurrentProfile();
				if (fbProfile != null) {
					loginCallback.onResult(true, fbProfile.getId(), "", "", "");
					return;
				}
			}

			// This handler is set up before the login starts below. Results reach it only through
			// onActivityResult, which skips forwarding when callbackManager is null, that is,
			// when appId was empty or creation failed.
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onCancel() {
					Logger.debug("PnSDK FacebookHelper", "Facebook取消登录。");
					loginCallback.onResult(false, "", "", "", "");
				}

				@Override
				public void onError(FacebookException error) {
					Logger.error("PnSDK FacebookHelper", "Fabcebook登录发送错误: " + error.toString());
					String userId = "";
					String accessToken = "";
					// The callback runs before any sign-out, so it cannot be delayed by logOut().
					loginCallback.onResult(false, userId, accessToken, "", error.getMessage());
					// [如果当前已授权，登出]
					if (AccessToken.getCurrentAccessToken() != null) {
						LoginManager.getInstance().logOut();
					}
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					// A missing token is reported as a failure first, and then the session is
					// cleared through logout().
					if (loginResult == null || loginResult.getAccessToken() == null) {
						Logger.error("PnSDK FacebookHelper", "Facebook登录结束，获取AccessToken异常!");
						// 注销登录
						loginCallback.onResult(false, "", "", "", "Facebook获取AccessToken异常！");
						logout();
						return;
					}
					Logger.debug("PnSDK FacebookHelper", "Facebook登录成功。");

					String userId = loginResult.getAccessToken().getUserId();
					String accessToken = loginResult.getAccessToken().getToken();
					Logger.debug("PnSDK FacebookHelper", "userId: " + userId);

					loginCallback.onResult(true, userId, accessToken,"", "");
				}
			});
			// Requests only the public_profile read permission; the outcome arrives later through
			// the handler registered above.
			LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Facebook登出. */
	public void logout() {
		Logger.debug("PnSDK FacebookHelper", "Facebook登出。");
		try {
			LoginManager.getInstance().logOut();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 当app在Facebook登录或分享时需要此方法.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("PnSDK FacebookHelper", "Facebook结果回调,requestCode:" + requestCode);
		// Results are dropped, with only an error log, when appId is empty or the Facebook SDK is
		// not initialized.
		if (!TextUtils.isEmpty(appId) && FacebookSdk.isInitialized()) {
			try {
				// Only the Facebook login and share request codes are forwarded; any other request
				// code from the host app is ignored here.
				if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() || requestCode == CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode()) {
					if (callbackManager != null) {
						callbackManager.onActivityResult(requestCode, resultCode, data);
					}
				} else {
					Logger.debug("PnSDK FacebookHelper", "onActivityResult(),not facebook login or share ,return");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			Logger.error("PnSDK FacebookHelper", "onActivityResult(), facebookAppId is empty, or facebook not initialized! facebookAppId: " + appId);
		}
	}

	/**
	 * 等级事件统计
	 */
	public void trackLevel(Integer currlevel) {
		if (TextUtils.isEmpty(appId)) {
			Logger.debug("PnSDK FacebookHelper", "FacebookAppId is empty, trackLevel return! ");
			return;
		}
		Logger.debug("PnSDK FacebookHelper", "trackAccount level:" + currlevel);
		try {
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.application, appId, null);
			// Sends the level as the event's numeric value; a null level throws inside the try and
			// is swallowed.
			logger.logEvent("fb_mobile_level_achieved", currlevel.intValue());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
