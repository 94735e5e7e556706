/*
 * Keeps SDK values in one private SharedPreferences file and reads them back untyped. put stores
 * boxed primitives under their own type and anything else as a string, and get returns whatever
 * type was stored, so callers cast to the type they put.
 */
package com.pn.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pn.sdk.d.PnApplication;

/**
 * SDK 的持久化存储，所有值保存在同一个 SharedPreferences 文件中。
 */
public class PnPreferences {

    private static SharedPreferences getPreferences() {
        // The preferences are looked up again on every call, so PnApplication.application must be
        // set before any method here runs.
        return PnApplication.application.getSharedPreferences("pnsdk", Context.MODE_PRIVATE);
    }

    /**
     * 保存值。null 时移除该 key；String/Boolean/Integer/Long/Float 按原类型保存，其它类型保存为字符串。
     */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk later but updates the in-memory map at once, so a following get
        // already sees the new value.
        editor.apply();
    }

    /**
     * 读取保存的值，没有保存时返回 defaultValue(可为 null)。
     */
    public static Object get(String key, Object defaultValue) {
        // getAll keeps each stored type, so put(key, 5) reads back as Integer 5, while put(key,
        // 2.5) reads back as the String "2.5".
        Object value = getPreferences().getAll().get(key);
        return value != null ? value : defaultValue;
    }

    public static void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
