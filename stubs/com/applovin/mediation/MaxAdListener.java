// Stand-in for the AppLovin MAX SDK (not the real SDK): the ad's load callbacks.
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);
}
