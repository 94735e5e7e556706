// Stand-in for the AppsFlyer SDK (not the real SDK): the attribution callbacks the game's app hears.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> map);

    void onConversionDataFail(String errorMsg);

    void onAppOpenAttribution(Map<String, String> map);

    void onAttributionFailure(String s);
}
