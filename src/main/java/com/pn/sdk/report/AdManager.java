/*
 * Keeps one interstitial per process and shows it on demand. showAd shows it at once when it is
 * ready; otherwise it sets showWhenLoaded and starts a load, and onAdLoaded consumes that flag to
 * show the ad. onAdLoadFailed clears the flag, so a later load that succeeds does not show an ad
 * nobody asked for. initAppLovin is a separate static step that sets up the SDK itself.
 */
package com.pn.sdk.report;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnConfig;

/**
 * AppLovin MAX插屏广告。广告单元取自配置applovin_ad_unit_id，未加载完成时先加载，加载完成后再显示。
 */
public class AdManager implements MaxAdListener {
    private static final String TAG = "PnSDK AdManager";

    private static AdManager instance;

    private final MaxInterstitialAd interstitialAd;
    /**
     * Set only by showAd when no ad is ready; cleared by the load callbacks.
     */
    private boolean showWhenLoaded;

    private AdManager(Activity activity) {
        // The ad unit id is read once here, so later config changes are not picked up by the
        // existing instance.
        interstitialAd = new MaxInterstitialAd(PnConfig.getConfig("applovin_ad_unit_id"), activity);
        interstitialAd.setListener(this);
    }

    /**
     * The activity is used only when the first instance is created.
     */
    public static AdManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new AdManager(activity);
        }
        return instance;
    }

    public static void initAppLovin(Activity activity) {
        Logger.debug(TAG, "初始化AppLovinSdk");
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        AppLovinSdk.getInstance(activity).initializeSdk();
    }

    public void showAd() {
        if (interstitialAd.isReady()) {
            Logger.debug(TAG, "showAd");
            interstitialAd.showAd();
            return;
        }
        Logger.debug(TAG, "广告未加载，加载完成后显示");
        showWhenLoaded = true;
        interstitialAd.loadAd();
    }

    public void showDebugger(Activity activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Logger.debug(TAG, "onAdLoaded: " + ad.getAdUnitId());
        if (showWhenLoaded) {
            // Cleared before showing, so each pending request leads to at most one show.
            showWhenLoaded = false;
            interstitialAd.showAd();
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Logger.error(TAG, "广告加载失败: " + adUnitId + " " + error.getCode() + " " + error.getMessage());
        showWhenLoaded = false;
    }
}
