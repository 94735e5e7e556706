/*
 * Every builder goes through build, which makes a JSON object holding "type" and then the given
 * key/value pairs and stores its text as the "result" argument. The url is always main.html, so
 * the page tells screens apart by the type in its data, not by the URL. Only the payment bundle
 * sets openBilling to true. The permission bundle also puts isNecessary directly in the arguments.
 */
package com.pn.sdk.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.pn.sdk.util.Logger;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建页面参数：url、type、result（页面数据：页面类型和调用参数的 JSON）、openBilling。
 */
public class BundleBuilder {

    private static final String TAG = "PnSDK BundleBuilder";

    private static Bundle build(String type, boolean openBilling, Object... keyValues) {
        JSONObject result = new JSONObject();
        try {
            result.put("type", type);
            // Reads the arguments as key, value pairs; a trailing key without a value is ignored,
            // so ("a", 1, "b") yields only "a".
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                Object value = keyValues[i + 1];
                // Map values become nested JSON objects, and other values are stored as they are.
                // With org.json, a null value removes the key, so absent extras and strings leave
                // no key in the data.
                if (value instanceof Map) {
                    value = new JSONObject((Map) value);
                }
                result.put((String) keyValues[i], value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.infoIfDebug(TAG, "page data: " + result);
        Bundle bundle = new Bundle();
        bundle.putString("url", BaseFragment.PAGES + "main.html");
        bundle.putString("type", type);
        bundle.putString("result", result.toString());
        bundle.putBoolean("openBilling", openBilling);
        return bundle;
    }

    public static Bundle createLoginBundle() {
        return build("login", false);
    }

    public static Bundle createPermissionBundle(Intent intent) {
        String[] permissions = intent.getStringArrayExtra("permissionsName");
        boolean necessary = intent.getBooleanExtra("isNecessary", false);
        Bundle bundle = build("permission", false,
                "permissions", permissions == null ? null : new JSONArray(Arrays.asList(permissions)),
                "isNecessary", necessary, "extra", intent.getStringExtra("extra"));
        // Also stored as a plain boolean because PermissionFragment reads isNecessary from its
        // arguments, not from the JSON.
        bundle.putBoolean("isNecessary", necessary);
        return bundle;
    }

    public static Bundle createSmsLoginBundle(Intent intent) {
        return build("sms", false, "extra", intent.getStringExtra("extra"));
    }

    public static Bundle createEmailLoginBundle(Intent intent) {
        return build("email", false, "extra", intent.getStringExtra("extra"));
    }

    public static Bundle buildLoginBundle(String type, String email, String pwd, String bind) {
        return build(type, false, "email", email, "pwd", pwd, "bind", bind);
    }

    public static Bundle buildPaymentBundle(String productId, String outTradeNo, String payload, Map extra) {
        // The product id is stored under the lower-case key "productid".
        return build("payment", true, "productid", productId, "outTradeNo", outTradeNo, "payload", payload, "extra", extra);
    }

    public static Bundle buildSimpleNavigateBundle(String type, String arg, Map extra) {
        return build(type, false, "arg", arg, "extra", extra);
    }

    public static Bundle buildNavigateBundle(String type, String payloadOrClientId, String publicSigned, String signType, Map extra) {
        return build(type, false, "payloadOrClientId", payloadOrClientId, "publicSigned", publicSigned,
                "signType", signType, "extra", extra);
    }

    public static Bundle buildAppReviewBundle(String signType, String publicSigned, String clientId, Map extra) {
        return build("appreview", false, "signType", signType, "publicSigned", publicSigned,
                "clientId", clientId, "extra", extra);
    }
}
