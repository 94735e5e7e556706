/*
 * Adapter that exposes an Activity both as a Context and as a launcher for intents that return a
 * result, as AppSettingsNavigator uses it.
 */
package com.pn.sdk.permission.request.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 以Activity作为页面跳转的来源
 */
public class ActivityWrapper {
    private final Activity activity;

    public ActivityWrapper(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // The result comes back through the wrapped activity's onActivityResult with this
        // requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}
