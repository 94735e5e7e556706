// Stand-in for the AppsFlyer SDK (not the real SDK): keeps the dev key and user data and logs each
// in-app event (tag "AppsFlyer") instead of sending it; an install counts as organic.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private final Map<String, Object> additionalData = new HashMap<>();
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        Log.i(TAG, "start " + (devKey != null));
        if (conversionListener != null) {
            // Reports organic attribution at once on the calling thread, where the SDK delivers
            // conversion data later from its servers.
            conversionListener.onConversionDataSuccess(Collections.<String, Object>singletonMap("af_status", "Organic"));
        }
    }

    public void setDebugLog(boolean debug) {
        Log.i(TAG, "setDebugLog " + debug);
    }

    public void setAdditionalData(Map<String, Object> data) {
        additionalData.putAll(data);
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "logEvent " + eventName + " " + eventValues + " user=" + customerUserId + " data=" + additionalData);
    }

    public String getSdkVersion() {
        return "stand-in";
    }
}
