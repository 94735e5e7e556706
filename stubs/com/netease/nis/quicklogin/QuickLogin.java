// Stand-in for the NetEase quick-login SDK (not the real SDK): pre-fetch and the one-pass auth page answer
// their listeners on the main thread. Without a mobile network (the default here) pre-fetch fails; a
// test's approveNextLogin plays a SIM on a mobile network and the user's tap on the one-pass button.
package com.netease.nis.quicklogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

public class QuickLogin {
    private static QuickLogin instance;
    private static String approvedMobile;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String businessId;
    private String prefetchedMobile;
    private int ydTokenCount;

    public static QuickLogin getInstance() {
        if (instance == null) {
            instance = new QuickLogin();
        }
        return instance;
    }

    public void init(Context context, String businessId) {
        this.businessId = businessId;
    }

    public void prefetchMobileNumber(final QuickLoginPreMobileListener listener) {
        // The ydToken is the business id and a counter, e.g. "id.1", not a server token, and
        // onePass reuses the same count.
        final String ydToken = businessId + "." + (++ydTokenCount);
        prefetchedMobile = businessId == null ? null : approvedMobile;
        approvedMobile = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (prefetchedMobile == null) {
                    listener.onGetMobileNumberError(ydToken, "no mobile network");
                } else {
                    listener.onGetMobileNumberSuccess(ydToken, prefetchedMobile.substring(0, 3) + "****" + prefetchedMobile.substring(7));
                }
            }
        });
    }

    public void onePass(final QuickLoginTokenListener listener) {
        // No auth page is shown here: the answer rests only on the last pre-fetch.
        final String ydToken = businessId + "." + ydTokenCount;
        final String mobile = prefetchedMobile;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mobile == null) listener.onGetTokenError(ydToken, "prefetch first");
                else listener.onGetTokenSuccess(ydToken, "accesscode." + mobile);
            }
        });
    }

    /** Closes the auth page. */
    public void quitActivity() {
        prefetchedMobile = null;
    }

    /** Test hook: a SIM with this 11-digit number on a mobile network; the user taps the one-pass button. */
    public static void approveNextLogin(String mobile) {
        approvedMobile = mobile;
    }
}
