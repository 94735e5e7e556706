/*
 * Decides which billing and sign-in the SDK uses. isHarmonyOs probes the device, isHuaweiChannel
 * reads the saved channel, and isChannelBilling is true when either holds. Both checks run on
 * every call; nothing is cached.
 */
package com.pn.sdk.huawei;

import com.huawei.system.BuildEx;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnPreferences;

import java.util.Locale;

/**
 * Which billing and sign-in the SDK uses: Huawei's on HarmonyOS (decided by the device) and on
 * the Huawei channel (decided by the channel that initSdk saved as "huawei_<suffix>").
 */
public class BillingChecker {

    /** Only HarmonyOS has BuildEx with the brand "harmony"; elsewhere the class is missing. */
    public static boolean isHarmonyOs() {
        try {
            // Throwable is caught because a missing class raises NoClassDefFoundError, an Error
            // that catching Exception would miss.
            return "harmony".equalsIgnoreCase(BuildEx.getOsBrand());
        } catch (Throwable throwable) {
            Logger.debug("PnSDK BillingChecker", "非鸿蒙系统: " + throwable);
            return false;
        }
    }

    public static boolean isHuaweiChannel() {
        String channel = (String) PnPreferences.get("channel", "");
        // The match ignores case, so "Huawei_x" counts; the default empty string gives false.
        return channel != null && channel.toLowerCase(Locale.ROOT).startsWith("huawei");
    }

    /** Products come from Huawei IAP on the Huawei channel, and on HarmonyOS, which has no Google Play. */
    public static boolean isChannelBilling() {
        return isHuaweiChannel() || isHarmonyOs();
    }
}
