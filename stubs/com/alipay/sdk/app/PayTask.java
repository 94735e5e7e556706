// Stand-in for the Alipay SDK (not the real SDK): payV2 answers the user-cancelled status 6001 unless a test set a paid result.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextStatus;

    public PayTask(Activity activity) {
    }

    /** Test hook: the status ("9000" paid) that the next payV2 call answers. */
    public static void setNextResult(String resultStatus) {
        nextStatus = resultStatus;
    }

    /**
     * Answers at once with no payment screen; the real payV2 blocks on Alipay's.
     */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = nextStatus == null ? "6001" : nextStatus;
        nextStatus = null;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "9000".equals(status) ? "" : "用户中途取消");
        return result;
    }
}
