// Stand-in for Alibaba Cloud push (not the real SDK): registers this device under a made-up
// device id and keeps the notification icon; no pushes arrive.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class CloudPushService {
    private String deviceId;
    private int smallIcon;

    public void register(Context context, CommonCallback callback) {
        deviceId = UUID.randomUUID().toString().replace("-", "");
        Log.i("AliPush", "register " + deviceId);
        // This always succeeds at once; the real service can answer onFailed.
        callback.onSuccess(deviceId);
    }

    public void setNotificationSmallIcon(int icon) {
        smallIcon = icon;
    }
}
