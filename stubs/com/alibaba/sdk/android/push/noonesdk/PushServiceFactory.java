// Stand-in for Alibaba Cloud push (not the real SDK): starts the push service once init has a config.
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static CloudPushService service;

    /**
     * The config is ignored here; the real init uses its keys.
     */
    public static void init(PushInitConfig config) {
        service = new CloudPushService();
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
