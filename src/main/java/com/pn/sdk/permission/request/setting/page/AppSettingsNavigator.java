/*
 * Opens the system app-details settings page for the app that owns the wrapped activity, launching
 * it for a result so that the return arrives under the caller's request code.
 */
package com.pn.sdk.permission.request.setting.page;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.pn.sdk.permission.request.source.ActivityWrapper;
import com.pn.sdk.util.Logger;

/**
 * 跳转到应用的系统设置页面
 */
public class AppSettingsNavigator {
    private final ActivityWrapper source;

    public AppSettingsNavigator(ActivityWrapper source) {
        this.source = source;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects which app's details page opens; the package name comes from the
        // wrapped context.
        intent.setData(Uri.fromParts("package", source.getContext().getPackageName(), null));
        Logger.debug("PnSDK AppSettingsNavigator", "打开应用设置页面");
        source.startActivityForResult(intent, requestCode);
    }
}
