// Stand-in for ByteDance AppLog's game events (not the real SDK): each one goes out as an AppLog
// event with its parameters.
package com.bytedance.applog.game;

import com.bytedance.applog.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReportHelper {

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        report("purchase", "content_type", type, "content_name", name, "content_id", id, "content_num", num,
                "payment_channel", channel, "currency", currency, "is_success", success, "currency_amount", amount);
    }

    public static void onEventRegister(String method, boolean success) {
        report("register", "method", method, "is_success", success);
    }

    public static void onEventLogin(String method, boolean success) {
        report("log_in", "method", method, "is_success", success);
    }

    public static void onEventUpdateLevel(int level) {
        report("update_level", "level", level);
    }

    private static void report(String event, Object... keyValues) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                params.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        AppLog.onEventV3(event, params);
    }
}
