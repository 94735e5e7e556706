/*
 * Every message path ends in showMessage, which logs the text and posts a short Toast through
 * PnUiRunner.runOnUi, so callers on any thread can use it. translate looks the key up in the JSON
 * object saved under translateContent, and falls back to the key itself when there is no content,
 * no matching entry, or unparseable JSON.
 */
package com.pn.sdk.util;

import android.text.TextUtils;
import android.widget.Toast;

import com.pn.sdk.d.PnApplication;
import com.pn.sdk.wrappWebview.PnUiRunner;

import org.json.JSONObject;

/**
 * 以 Toast 向玩家提示信息，在主线程显示。
 */
public class ErrorReporter {

    /**
     * 提示多语言文本：在 tranlates 保存的 translateContent 中查找 key，找不到时显示 key 本身。
     */
    public static void showTranslatedMessage(String key) {
        showMessage(translate(key));
    }

    /**
     * 提示多语言文本，并在其后附上错误码。
     */
    public static void showTranslatedMessage(String key, String code) {
        // The code is appended in parentheses, so key "pay_fail" with code "1001" shows as the
        // translated text followed by " (1001)".
        showMessage(translate(key) + " (" + code + ")");
    }

    /**
     * 直接提示传入的文本。
     */
    public static void showMessage(final String msg) {
        Logger.debug("PnSDK ErrorReporter", "showMessage: " + msg);
        PnUiRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                // The application context lets the Toast show without depending on any particular
                // activity being alive.
                Toast.makeText(PnApplication.application, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static String translate(String key) {
        String content = (String) PnPreferences.get("translateContent", "");
        // With no saved translations the key is shown as it is.
        if (TextUtils.isEmpty(content)) {
            return key;
        }
        try {
            // optString with the key as its default also covers keys missing from the
            // translations.
            return new JSONObject(content).optString(key, key);
        } catch (Exception e) {
            Logger.error("PnSDK ErrorReporter", "translateContent 解析失败");
            // Content that is not a valid JSON object is logged and the key is shown instead.
            return key;
        }
    }
}
