/*
 * Builds an event name from a purchase flow's response code and passes it to DataHelper.trackEvent
 * with false as the third argument. There is no filtering or deduplication, so each call is one
 * event.
 */
package com.pn.sdk.billing;

import android.app.Activity;

import com.pn.sdk.report.DataHelper;
import com.pn.sdk.util.Logger;

/**
 * Reports each purchase flow's response code as an event ("google_pay_0", "google_pay_n1" for -1)
 * to the trackers that DataHelper feeds. Every code is reported, repeats included.
 */
public class PurchaseResultReporter {

    public static void report(Activity activity, int responseCode) {
        // A negative code gets "n" in place of the minus sign: -3 gives google_pay_n3, while 7
        // gives google_pay_7.
        String evtName = "google_pay_" + (responseCode < 0 ? "n" + (-responseCode) : String.valueOf(responseCode));
        Logger.debug("PnSDK PurchaseResultReporter", "购买结果打点: " + evtName);
        DataHelper.trackEvent(activity, evtName, false);
    }
}
