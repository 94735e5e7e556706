/*
 * Looks up string values in a JSON config cached in PnApplication.configJson. The first lookup
 * loads the JSON text from preference localConfigJson; if that is empty, it reads asset
 * pnsdk/config.json and stores that text in the preference. Missing keys, unreadable values and
 * invalid JSON all return the caller's default.
 */
package com.pn.sdk.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.pn.sdk.d.PnApplication;

public class PnConfig {

    /**
     * 获取配置的value，key不存在或读取失败时返回空字符串
     *
     * @param key 配置的key
     * @return value，key不存在或读取失败时返回空字符串
     */
    public static String getConfig(String key) {
        return getConfigOrDefault(key, "");
    }


    /**
     * 获取配置的value，key不存在或读取失败时返回默认值
     *
     * @param defaultValue 默认值
     * @param key          配置的key
     * @return value，key不存在或读取失败时返回默认值
     */
    public static String getConfigOrDefault(String key, String defaultValue) {
        // Invalid JSON leaves configJson null, so every call reads and parses again. While the
        // preference holds text, the asset is not read.
        if (PnApplication.configJson == null) {
            String configJsonStr = (String) PnPreferences.get("localConfigJson", "");
            if (TextUtils.isEmpty(configJsonStr)) {
                configJsonStr = AppUtils.readAssetText("pnsdk/config.json");
                PnPreferences.put("localConfigJson", configJsonStr);
            }

            try {
                PnApplication.configJson = new JSONObject(configJsonStr);
            } catch (JSONException e) {
                Logger.debug("PnSDK PnConfigParameterUtil", "获取pnsdk/config.json中的内容失败");
                e.printStackTrace();
                return defaultValue;
            }
        }

        if (PnApplication.configJson.has(key)) {
            try {
                // org.json's getString turns non-string values such as numbers into their text
                // form.
                return PnApplication.configJson.getString(key);
            } catch (JSONException e) {
                Logger.debug("PnSDK PnConfigParameterUtil", "获取" + key + "的值失败");
                e.printStackTrace();
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

}
