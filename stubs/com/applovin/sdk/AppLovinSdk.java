// Stand-in for the AppLovin MAX SDK (not the real SDK): starts with no ad networks and opens its
// mediation debugger screen by name.
package com.applovin.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppLovinSdk {
    private static AppLovinSdk instance;

    private final Context context;
    private String mediationProvider;

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    public void initializeSdk() {
        // Only logs the provider, where the SDK would start its mediated ad networks.
        Log.i("AppLovinSdk", "initializeSdk " + mediationProvider);
    }

    public void showMediationDebugger() {
        Intent intent = new Intent().setClassName(context, "com.applovin.mediation.MaxDebuggerActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
