/*
 * Static helpers built on the process-wide PnApplication: settings kept in PnPreferences (appid,
 * langid, guid and others), flags from PnConfig, package and device data from PackageManager and
 * system services, and file or asset reading through the shared readBytes loop. Most getters fall
 * back to an empty string, 0 or a default value instead of throwing. getGuid and getDeviceId share
 * the persisted guid, and the two public timestamps are plain static fields that any caller may
 * read or set.
 */
package com.pn.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.fragments.BaseFragment;
import com.pn.sdk.huawei.BillingChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {

    private static final String TAG = "PnSDK AppUtils";

    // 上次发起充值的时间(秒)，用于防快速点击
    public static long lastClickTimestamp;
    // 上次发起登录的时间(秒)
    public static long lastLoginTime;

    /**
     * readFile invokes this directly on its own thread, with base64 text or an empty string.
     */
    public interface FileReadCallback {
        void onResult(String base64Str);
    }

    /**
     * 初始化：首次初始化标记为新设备(new=1)，之后为0。
     */
    public static void initialize() {
        // Any stored value makes get return non-null, so only the very first run writes 1: the
        // first run stores 1, and every later run sees a value and writes 0.
        PnPreferences.put("new", PnPreferences.get("new", null) == null ? 1 : 0);
    }

    /**
     * 按保存的 langid 更新应用的语言环境。
     */
    public static void refreshLocale() {
        String langId = getLanguage();
        // With no saved langid the current locale is left as it is.
        if (TextUtils.isEmpty(langId)) {
            return;
        }
        Resources resources = PnApplication.application.getResources();
        Configuration configuration = resources.getConfiguration();
        // Language tags need hyphens, so a saved "zh_CN" becomes "zh-CN" before parsing.
        configuration.setLocale(Locale.forLanguageTag(langId.replace('_', '-')));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static String getChannelSuffix() {
        // Same value as getOsName: "harmony" or "android".
        return getOsName();
    }

    public static void fetchDeviceId(Activity activity, StringCallback callback) {
        // Answers at once on the calling thread with getDeviceId.
        callback.onResult(getDeviceId());
    }

    /**
     * config.json 的 login_types(逗号分隔)未配置时，所有登录方式可用。
     */
    public static boolean isLoginTypeEnabled(String type) {
        String types = PnConfig.getConfig("login_types");
        // Entries are compared exactly, without trimming: with "guest,google", "google" is enabled
        // and "huawei" is not, but with "guest, google" the entry " google" would not match
        // "google".
        return TextUtils.isEmpty(types) || Arrays.asList(types.split(",")).contains(type);
    }

    /**
     * 一键登录页面的屏幕方向：横屏为 SCREEN_ORIENTATION_LANDSCAPE(0)，否则竖屏。
     */
    public static int getAuthPageOrientation(Context context) {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * 返回传入权限中已在 AndroidManifest.xml 声明的权限。
     */
    public static List<String> getDeclaredPermissions(Activity activity, String... permissions) {
        List<String> declared = new ArrayList<>();
        // GET_PERMISSIONS fills requestedPermissions, which is null when the manifest requests
        // none; the result keeps the order of the permissions argument.
        PackageInfo info = getPackageInfo(PackageManager.GET_PERMISSIONS);
        if (info == null || info.requestedPermissions == null) {
            return declared;
        }
        List<String> requested = Arrays.asList(info.requestedPermissions);
        for (String permission : permissions) {
            if (requested.contains(permission)) {
                declared.add(permission);
            }
        }
        return declared;
    }

    /**
     * 返回需要运行时申请的权限(危险权限；查不到的权限也视为需要申请)。
     */
    public static List<String> getPermissionsToApply(List<String> permissions) {
        List<String> toApply = new ArrayList<>();
        for (String permission : permissions) {
            try {
                PermissionInfo info = PnApplication.application.getPackageManager().getPermissionInfo(permission, 0);
                // Masking removes the flag bits, so a dangerous permission that carries extra
                // flags still compares equal; normal and signature permissions are skipped.
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS) {
                    continue;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // No continue here, so an unknown permission falls through and is added to the
                // list.
                Logger.debug(TAG, "未知权限: " + permission);
            }
            toApply.add(permission);
        }
        return toApply;
    }

    /**
     * inBrowser 为 true 时用浏览器打开，否则在 SDK 的网页中打开。
     */
    public static void openUrl(Activity activity, String url, boolean inBrowser) {
        Intent intent;
        if (inBrowser) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            // In-SDK mode sends PnMainActivity the extras "type" = "openUrl" and "bundle", which
            // holds the url under "url".
            Bundle webData = new Bundle();
            webData.putString("url", url);
            intent = new Intent(activity, PnMainActivity.class);
            intent.putExtra("type", "openUrl");
            intent.putExtra("bundle", webData);
        }
        activity.startActivity(intent);
    }

    public static void finishActivities(Activity activity) {
        // Only the given activity is finished; others in the task stay.
        activity.finish();
    }

    /**
     * Android 13 起通知需要运行时授权。
     */
    public static void requestNotificationPermission(Activity activity) {
        String permission = "android.permission.POST_NOTIFICATIONS";
        // Nothing is requested below Android 13 or when the permission is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 50002);
        }
    }

    /**
     * 读取 assets 中的文本，失败时返回空字符串。
     */
    public static String readAssetText(String path) {
        // try-with-resources closes the asset stream on both success and failure; the bytes are
        // decoded as UTF-8.
        try (InputStream in = PnApplication.application.getAssets().open(path)) {
            return new String(readBytes(in), "UTF-8");
        } catch (IOException e) {
            Logger.error(TAG, "读取assets文件失败: " + path);
            // A missing asset and an empty asset both yield "", so callers cannot tell them apart.
            return "";
        }
    }

    public static boolean isAntiAddictionEnabled() {
        // Needs both a logged-in user and a non-empty anti-addiction state.
        return PnSdkApi.isLoggedIn() && !TextUtils.isEmpty(getAntiAddictionState());
    }

    public static String getAntiAddictionState() {
        String state = PnApplication.configs.get("privateAntiAStatus");
        // Reads from the in-memory configs map; an absent key becomes "".
        return state == null ? "" : state;
    }

    /**
     * 剪贴板开启了日志(pnsdk.log)或应用为可调试包时为 true。
     */
    public static boolean isDebug() {
        // Either condition is enough.
        return Logger.debugEnabled || (PnApplication.application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 设备的 guid，首次使用时生成并保存。
     */
    public static String getGuid() {
        String guid = (String) PnPreferences.get("guid", "");
        // The guid is created once and persisted; getDeviceId falls back to it, so both return the
        // same value when ANDROID_ID is empty.
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            PnPreferences.put("guid", guid);
        }
        return guid;
    }

    /**
     * 发起登录前收起软键盘。
     */
    public static void prepareLogin(Activity activity) {
        // A null activity is a no-op.
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The decor view's window token lets the keyboard close whichever view has focus.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * 清空账号缓存(jwt 与登录标记)。
     */
    public static void clearLoginCache() {
        // Removes the persisted jwt and the in-memory signed flag; other stored keys such as guid
        // are kept.
        PnPreferences.remove("jwt");
        PnApplication.configs.remove("privateSigned");
    }

    public static void exitProcess() {
        PnApplication.exitApp();
    }

    public static boolean isValidJson(String str) {
        // Null or empty input returns false without parsing.
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            new JSONObject(str);
            return true;
        } catch (Exception e) {
            // An object is tried first, then an array: "[1,2]" fails as an object and passes as an
            // array, while "abc" fails both and returns false.
            return isJsonArray(str);
        }
    }

    public static boolean isJsonArray(String str) {
        try {
            new JSONArray(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 读取文件(path 加扩展名 ext；相对路径位于应用 files 目录)，回调其 base64 内容，失败时回调空字符串。
     */
    public static void readFile(Activity activity, String path, String ext, FileReadCallback callback) {
        // Falls back to the application context when activity is null; the context is only needed
        // for the files directory.
        Context context = activity != null ? activity : PnApplication.application;
        // The extension is added only when missing: path "save" with ext "dat" becomes "save.dat",
        // "save.dat" stays as it is, and an empty ext leaves the path unchanged.
        File file = new File(TextUtils.isEmpty(ext) || path.endsWith("." + ext) ? path : path + "." + ext);
        if (!file.isAbsolute()) {
            // A relative path such as "slots/a.dat" resolves to files/slots/a.dat in the app's
            // private storage; absolute paths are used as given.
            file = new File(context.getFilesDir(), file.getPath());
        }
        try (InputStream in = new FileInputStream(file)) {
            // NO_WRAP gives base64 on a single line; the callback runs on the caller's thread
            // before readFile returns.
            callback.onResult(Base64.encodeToString(readBytes(in), Base64.NO_WRAP));
        } catch (IOException e) {
            Logger.error(TAG, "读取文件失败: " + file);
            // An empty file also encodes to "", so failure and empty content look the same to the
            // callback.
            callback.onResult("");
        }
    }

    /**
     * 本页打开新地址前，按新地址更新页面的关闭按钮。
     */
    public static void prepareUrl(BaseFragment baseFragment, String url) {
        // A null fragment is skipped.
        if (baseFragment != null) {
            baseFragment.updateLayoutForUrl(url);
        }
    }

    public static String getAppId() {
        // These preference getters all return "" when the key was never stored.
        return (String) PnPreferences.get("appid", "");
    }

    public static String getAppKey() {
        return (String) PnPreferences.get("appkey", "");
    }

    public static String getLanguage() {
        return (String) PnPreferences.get("langid", "");
    }

    public static String getChannel() {
        return (String) PnPreferences.get("channel", "");
    }

    public static String getBundleId() {
        return PnApplication.application.getPackageName();
    }

    public static String getDisplayName() {
        PackageManager pm = PnApplication.application.getPackageManager();
        return String.valueOf(pm.getApplicationLabel(PnApplication.application.getApplicationInfo()));
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo(0);
        return info == null ? "" : info.versionName;
    }

    public static long getVersionCode() {
        PackageInfo info = getPackageInfo(0);
        // getLongVersionCode includes versionCodeMajor in the upper 32 bits where the platform
        // supports it; a missing package gives 0.
        return info == null ? 0 : PackageInfoCompat.getLongVersionCode(info);
    }

    public static String getOsName() {
        // HarmonyOS detection is delegated to BillingChecker.isHarmonyOs.
        return BillingChecker.isHarmonyOs() ? "harmony" : "android";
    }

    public static String getDevice() {
        String name = Settings.Global.getString(PnApplication.application.getContentResolver(), "device_name");
        // Uses the user-set device name from global settings and falls back to Build.DEVICE when
        // that is empty.
        return TextUtils.isEmpty(name) ? Build.DEVICE : name;
    }

    /**
     * ANDROID_ID，取不到时使用 guid。
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(PnApplication.application.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to getGuid, which creates and persists an id if none exists yet.
        return TextUtils.isEmpty(id) ? getGuid() : id;
    }

    public static String getOaid() {
        return (String) PnPreferences.get("oaid", "");
    }

    /**
     * 屏幕分辨率，如 1080*1920。
     */
    public static String getFbl() {
        DisplayMetrics metrics = PnApplication.application.getResources().getDisplayMetrics();
        // Width comes first in the current orientation, so the same phone can give 1080*1920 in
        // portrait and 1920*1080 in landscape.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static String getSystemLanguage() {
        // Uses the system locale, not the app locale that refreshLocale may have changed.
        return Resources.getSystem().getConfiguration().locale.toLanguageTag();
    }

    public static String getFcmToken() {
        return (String) PnPreferences.get("firebaseToken", "");
    }

    /**
     * 签名的 SHA-1 摘要(base64)，即 Facebook 需要的 key hash。
     */
    public static String getHashKey() {
        try {
            PackageInfo info = getPackageInfo(PackageManager.GET_SIGNATURES);
            // "SHA" selects SHA-1; only the first signature is hashed, and any failure, including
            // missing package info, returns "".
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.warn(TAG, "获取hashKey失败");
            return "";
        }
    }

    /**
     * 配置了 atauth_key 且 SIM 卡可用时支持一键登录。
     */
    public static boolean isAtAuthSupported() {
        TelephonyManager tm = (TelephonyManager) PnApplication.application.getSystemService(Context.TELEPHONY_SERVICE);
        // Both conditions are required; a missing TelephonyManager counts as unsupported.
        return !TextUtils.isEmpty(PnConfig.getConfig("atauth_key")) && tm != null
                && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static String getOneToken() {
        return (String) PnPreferences.get("oneToken", "");
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, is reported as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Only wifi and mobile get their own names; every other connected type is "other".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
    }

    public static String getCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns "" only when the service is missing; the operator name itself may be empty.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    /**
     * 已获取到 Firebase token 且允许通知时为 true。
     */
    public static boolean isFcmEnabled() {
        // Needs both a stored token and notifications enabled for the app.
        return !TextUtils.isEmpty(getFcmToken()) && NotificationManagerCompat.from(PnApplication.application).areNotificationsEnabled();
    }

    private static PackageInfo getPackageInfo(int flags) {
        try {
            // Looks up this app's own package; callers treat null as missing data.
            return PnApplication.application.getPackageManager().getPackageInfo(PnApplication.application.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Reads in 4 KB chunks until read returns -1; the whole content is held in memory.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
