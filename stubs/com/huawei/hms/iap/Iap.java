// Stand-in for Huawei IAP kit (not the real SDK): hands out the in-app purchase client.
package com.huawei.hms.iap;

import android.app.Activity;

public class Iap {
    /**
     * The activity is ignored here.
     */
    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }
}
