/*
 * Drives one-tap login by the phone's own number through PhoneNumberAuthHelper. Construction runs
 * once: it hands the SDK info to the auth helper, checks the environment and pre-fetches the
 * number with a 5000 ms timeout. Each getLoginToken then rebuilds the auth page, choosing a
 * landscape layout or the other one, and registers a fresh app-icon view as the switch control. It
 * then attaches the current listener and asks for a token. The static context and listener are
 * overwritten by every getInstance call, so getInstance must come before getLoginToken, and the
 * page and token request use the most recent ones.
 */
package com.pn.sdk.payauth;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.util.AppUtils;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.ScreenSize;

/**
 * Process-wide singleton around the Aliyun phone-number auth helper. The first getInstance call
 * builds it. Later calls only replace the shared context and the token listener, which each token
 * request attaches, so every login answers the caller that started it.
 */
public class AliMobileLoginHelper {
    /**
     * Replaced on every getInstance call; getLoginToken builds the page and requests the token
     * with this latest context, not the one the instance was built with.
     */
    private static Context appContext;

    private static AliMobileLoginHelper instance = null;
    private static TokenResultListener tokenListener = null;
    /**
     * Rebuilt by initSwitchAccView on each getLoginToken and then registered with the auth page,
     * so it always belongs to the latest context.
     */
    private ImageView switchAccImageView;
    /**
     * Passed to setAuthSDKInfo; set only at construction, so SDK info given to later getInstance
     * calls has no effect.
     */
    private String sdkInfo = "";


    private PhoneNumberAuthHelper authHelper;
    private String loginScene = "";
    private String loginExtra = "";

    /**
     * A null context returns null before anything is stored. Otherwise context and listener are
     * stored first, so the pre-fetch callback started by the constructor can already find the
     * listener; aliAuthSdkInfo is used only by the call that creates the instance and is ignored
     * afterwards.
     */
    public static AliMobileLoginHelper getInstance(Context context, TokenResultListener listener, String aliAuthSdkInfo) {
        Logger.debug("PnSDK AliMobileLoginHelper 一键登录：", "AliMobileLoginHelper getInstance");
        if (context == null) {
            Logger.error("PnSDK AliMobileLoginHelper 一键登录：", "context is null , getInstance fail!");
            return null;
        }

        appContext = context;

        // Static and attached by getLoginToken, so the listener from the latest getInstance call
        // answers the next token request.
        tokenListener = listener;
        if (instance == null) {
            synchronized (AliMobileLoginHelper.class) {
                if (instance == null) {
                    instance = new AliMobileLoginHelper(context,aliAuthSdkInfo);
                }
            }
        }
        return instance;
    }

    /**
     * Exceptions and Errors thrown during init are logged and swallowed; if
     * PhoneNumberAuthHelper.getInstance itself threw, authHelper stays null and getLoginToken
     * returns early.
     */
    private AliMobileLoginHelper(Context context,String aliAuthSdkInfo) {
        Logger.verbose("PnSDK AliMobileLoginHelper 一键登录：", "**----AliMobileLoginHelper()----**");

        this.sdkInfo = aliAuthSdkInfo;
        Logger.infoIfDebug("PnSDK AliMobileLoginHelper 一键登录：", "aliAuthSdkInfo set: " + !TextUtils.isEmpty(this.sdkInfo));
        ScreenSize.updateScreenSize(context);
        try {
            initAuthHelper(context);
        } catch (Exception e) {
            Logger.error("PnSDK AliMobileLoginHelper 一键登录：", "初始化阿里一键登录失败");
            e.printStackTrace();
        } catch (Error error) {
            Logger.error("PnSDK AliMobileLoginHelper 一键登录：", "初始化阿里一键登录错误");
            error.printStackTrace();
        }
        Logger.debug("PnSDK AliMobileLoginHelper 一键登录：", "ali auth version: 2.12.3");
    }

    private void initAuthHelper(Context context) {
        Logger.verbose("PnSDK AliMobileLoginHelper 一键登录：", "**--init()--**");
        // The init listener only logs; it stays attached until the pre-fetch succeeds or
        // getLoginToken attaches the caller's listener.
        authHelper = PhoneNumberAuthHelper.getInstance(context, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String result) {
                Logger.debug("PnSDK AliMobileLoginHelper 一键登录：", "init()>>TokenResultListener.onTokenSuccess(): " + result);
            }

            @Override
            public void onTokenFailed(String result) {
                Logger.error("PnSDK AliMobileLoginHelper 一键登录：", "init()>>TokenResultListener.onTokenFailed()，预取号失败： " + result);
            }
        });

        // Auth SDK logging follows the app's debug flag.
        if (AppUtils.isDebug()) {
            authHelper.getReporter().setLoggerEnable(true);
        } else {
            authHelper.getReporter().setLoggerEnable(false);
        }

        // With no SDK info, authHelper stays non-null but unconfigured. getLoginToken still goes
        // ahead in that case.
        if (TextUtils.isEmpty(sdkInfo)) {
            Logger.error("PnSDK AliMobileLoginHelper 一键登录：", "mSdkInfo is empty , setAuthSDKInfo faild!");
            return;
        }
        authHelper.setAuthSDKInfo(sdkInfo);
        authHelper.checkEnvAvailable(2);
        // Control clicks on the auth page are only logged.
        authHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonString) {
                Logger.debug("PnSDK AliMobileLoginHelper 一键登录：", "点击事件 " + code + " " + jsonString);
            }
        });

        // Pre-fetch with a 5000 ms timeout. On success the caller's listener replaces the init
        // listener; getLoginToken attaches it again for every token request.
        authHelper.accelerateLoginPage(5000, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(final String accelerateSuccess) {
                Logger.debug("PnSDK AliMobileLoginHelper 一键登录：", "预取号成功： " + accelerateSuccess);
                // Attaches whichever listener the latest getInstance stored, which may differ from
                // the one present at construction.
                authHelper.setAuthListener(tokenListener);
            }

            @Override
            public void onTokenFailed(final String vendor, final String accelerateFailed) {
                Logger.error("PnSDK AliMobileLoginHelper 一键登录：", "预取号失败： " + accelerateFailed);
            }
        });
    }

    /**
     * Loads the host app's icon from its ApplicationInfo; on any failure it returns null and the
     * switch view is left with no image.
     */
    private Drawable getAppIcon(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            // 获取应用信息
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            // 获取应用 icon
            return info.loadIcon(packageManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Layout used for every orientation except landscape.
     */
    private void configLoginPage(Context context, int orientation) {
        Logger.verbose("PnSDK AliMobileLoginHelper 一键登录：", "**--configLoginTokenPort()--**");
        //切换按钮
        initSwitchAccView(context, orientation);

        // Clearing earlier registrations first keeps repeated getLoginToken calls from adding a
        // second switch view next to the previous one.
        authHelper.removeAuthRegisterXmlConfig();
        authHelper.removeAuthRegisterViewConfig();

        //切换按钮
        authHelper.addAuthRegistViewConfig("switch_acc_tv", new AuthRegisterViewConfig.Builder()
                .setView(switchAccImageView)
                .setRootViewId(0)
                .setCustomInterface(new CustomInterface() {
                    // The icon view's click handler only logs.
                    @Override
                    public void onClick(Context context) {
                        Logger.debug("PnSDK AliMobileLoginHelper 一键登录：", "点击切换按钮，切换到其他登录方式");
                    }
                }).build());

        // Portrait-style settings: status bar shown, number field at offset 180 and slogan at 220,
        // and no login button offset or width set.
        authHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setAppPrivacyColor(Color.parseColor("#d2d2d2"), Color.parseColor("#929292"))
                .setPrivacyState(false)
                .setPrivacyBefore("登录即同意")
                .setCheckboxHidden(true)
                .setStatusBarColor(Color.TRANSPARENT)
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .setLightColor(false)
                .setNavHidden(true)
                .setNavColor(Color.parseColor("#FC4F08"))
                .setStatusBarHidden(false)
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setSloganTextColor(Color.parseColor("#d2d2d2"))
                .setLogBtnText("本机号码一键登录").setLogBtnTextColor(Color.WHITE).setLogBtnBackgroundPath("pn_phonenumber_submit")

                .setSwitchAccText("其他方式登录 >")
                .setVendorPrivacyPrefix("《").setVendorPrivacySuffix("》")

                .setScreenOrientation(orientation)
                .setSloganTextSize(12)
                .setNumFieldOffsetY(180)
                .setSloganOffsetY(220)
                .create());
    }

    /**
     * Landscape layout: it hides the status bar, moves the number field to 100 and the slogan to
     * 140, and places and sizes the login button from screen measurements.
     */
    private void configFullLoginPage(Context context, int orientation) {
        Logger.verbose("PnSDK AliMobileLoginHelper 一键登录：", "**--configLoginTokenPort()--**");
        //切换按钮
        initSwitchAccView(context, orientation);

        authHelper.removeAuthRegisterXmlConfig();
        authHelper.removeAuthRegisterViewConfig();

        //切换按钮
        authHelper.addAuthRegistViewConfig("switch_acc_tv", new AuthRegisterViewConfig.Builder()
                .setView(switchAccImageView)
                .setRootViewId(0)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                        Logger.debug("PnSDK AliMobileLoginHelper 一键登录：", "点击切换按钮，切换到其他登录方式");
                    }
                }).build());
        // Button offset is half of 60% of the screen height in dp, plus 50. Example: 1080 px at
        // density 3 is 360 dp; (int)(360*0.6) is 216, /2 is 108, and +50 gives 158.
        int height = DisplayUtil.getScreenHeight(context);
        int paddingBottom = (int) (DisplayUtil.pxToDp(context, height) * 0.6) / 2 + 50;
        // Button width 932 and bottom offsets 125 and 35 are pixel values converted with pxToDp,
        // so at density 3 the button is (int)(310.67+0.5)=311 wide.
        authHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setAppPrivacyColor(Color.parseColor("#d2d2d2"), Color.parseColor("#929292"))
                .setPrivacyState(false)
                .setPrivacyBefore("登录即同意")
                .setCheckboxHidden(true)
                .setStatusBarColor(Color.TRANSPARENT)
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .setLightColor(false)
                .setNavHidden(true)
                .setNavColor(Color.parseColor("#FC4F08"))
                .setStatusBarHidden(true)
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setSloganTextColor(Color.parseColor("#d2d2d2"))
                .setNumberSize(25)
                .setLogBtnText("本机号码一键登录").setLogBtnTextColor(Color.WHITE).setLogBtnBackgroundPath("pn_phonenumber_submit")
                .setLogBtnOffsetY(paddingBottom).setLogBtnWidth(DisplayUtil.pxToDp(context, 932))

                .setSwitchAccText("其他方式登录 >")
                .setVendorPrivacyPrefix("《").setVendorPrivacySuffix("》")
                .setScreenOrientation(orientation)
                .setSloganTextSize(12)
                .setNumFieldOffsetY(100)
                .setSloganOffsetY(140)
                .setSwitchOffsetY_B(DisplayUtil.pxToDp(context, 125))
                .setPrivacyOffsetY_B(DisplayUtil.pxToDp(context, 35))
                .create());

    }

    /**
     * Makes a new 82 dp square app-icon view centered horizontally each time. The top margin is
     * pxToDp of 5 in landscape and of 315 otherwise, which at density 3 gives 2 and 105.
     */
    private void initSwitchAccView(Context context, int orientation) {
        switchAccImageView = new ImageView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(context, 82),
                DisplayUtil.dpToPx(context, 82));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            layoutParams.topMargin = DisplayUtil.pxToDp(context, 5);
        } else {
            layoutParams.topMargin = DisplayUtil.pxToDp(context, 315);
        }
        switchAccImageView.setImageDrawable(getAppIcon(context));
        switchAccImageView.setLayoutParams(layoutParams);
    }


    /**
     * Returns without requesting when init left authHelper null. The scene and extra are only
     * stored here.
     */
    public void getLoginToken(int orientation, String loginScene, String loginExtra) {
        Logger.verbose("PnSDK AliMobileLoginHelper 一键登录：", "**--getLoginToken()--**");
        if (authHelper == null) {
            Logger.error("PnSDK AliMobileLoginHelper 一键登录：", "getLoginToken()>> mAlicomAuthHelper is null , not init() eturn!");
            return;
        }

        this.loginScene = loginScene;
        this.loginExtra = loginExtra;

        // Only SCREEN_ORIENTATION_LANDSCAPE selects the full layout; sensor or reverse landscape
        // values fall to the portrait-style page.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            configFullLoginPage(appContext, orientation);
        } else {
            configLoginPage(appContext, orientation);
        }
        Logger.debug("PnSDK AliMobileLoginHelper 一键登录：", "请求登录token");
        // Reattached just before the request so the result, with a 5000 ms timeout, reaches the
        // listener from the latest getInstance.
        authHelper.setAuthListener(tokenListener);
        authHelper.getLoginToken(appContext, 5000);
    }
}
