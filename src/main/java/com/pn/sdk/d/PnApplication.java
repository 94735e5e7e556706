/*
 * Bootstraps the SDK when the host process starts and then watches activity lifecycles for the
 * rest of the process. initPnProvider stores the Application, starts attribution and push, loads
 * the asset config into configs, configJson and preferences, and records the launcher activity's
 * class name. The lifecycle callbacks share that class name and a started-activity counter. The
 * first start after the background triggers a purchase re-query and schedules a repeating
 * two-minute task that loads hidden anti-addiction and alive pages, and the last stop cancels that
 * task. checkAntiAddiction and checkRestartAntiAddiction pause and resume the task through a
 * counter, and exitApp finishes every tracked activity before ending the process.
 */
package com.pn.sdk.d;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bytedance.applog.AppLog;
import com.pn.sdk.PnSdk;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.fragments.BaseFragment;
import com.pn.sdk.report.DataHelper;
import com.pn.sdk.util.AppUtils;
import com.pn.sdk.util.Logger;
import com.pn.sdk.util.PnConfig;
import com.pn.sdk.util.PnPreferences;
import com.pn.sdk.wrappWebview.JsApiBridge;
import com.pn.sdk.wrappWebview.PnUiRunner;
import com.pn.sdk.wrappWebview.PnWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PnApplication extends Application {
    /**
     * Holds the raw asset config text under the key "config"; it is filled in initPnProvider.
     */
    public static Map<String, String> configs = new HashMap<>();
    /**
     * Parsed form of the same config text; it stays null if that text is not valid JSON.
     */
    public static JSONObject configJson;
    /**
     * Set first thing in initPnProvider; the periodic task, the WebViews and push init all read it
     * and would see null before that call.
     */
    public static Application application;
    /**
     * Key read from PnConfig; when it is empty, attribution is never initialized.
     */
    private static String appsFlyerKey;
    //--------- 防沉迷弹窗监听 ------
    public static int disableFcmDialogNum = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, and
     * antiAddictionTask runs on that thread.
     */
    private static Handler handler = new Handler();
    /**
     * Runs two minutes after the app comes to the foreground, then re-posts itself every 120000 ms
     * (2 * 60 * 1000) until onActivityStopped or pauseDelayed removes it. Each run builds a fresh
     * WebView with the JS bridge only when anti-addiction is enabled, but loads the alive page
     * every time.
     */
    private static final Runnable antiAddictionTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug("PnSDK PnApplication", "执行定时任务");
            if (AppUtils.isAntiAddictionEnabled()) {
                Logger.debug("PnSDK PnApplication", "防沉迷检查");
                PnWebView wvAntiaddiction = new PnWebView(application) {
                    @Override
                    public void onInit() {

                    }
                };
                // The bridge is exposed to the page as the JavaScript object PnSDKNative, and it
                // is added before loadUrl so the loaded page can reach it.
                wvAntiaddiction.addJavascriptInterface(new JsApiBridge(wvAntiaddiction, null), "PnSDKNative");
                wvAntiaddiction.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/antiaddiction.html");
            }
            showAliveView();
            // Posting this same Runnable again is what makes the task periodic; removing its
            // callbacks breaks the chain.
            handler.postDelayed(this, 2 * 60 * 1000);
        }
    };

    /**
     * Shared by the timer and by the foreground transition; it delegates to loadAliveHtml, which
     * switches to the UI thread.
     */
    static void showAliveView() {
        loadAliveHtml();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All SDK setup runs from the Application's onCreate, before any activity exists, so the
        // lifecycle callbacks see the very first activity.
        initPnProvider(this);
    }

    /**
     * Started minus stopped activities. Example: start A gives 1, start B gives 2, stop A gives 1
     * (still foreground), stop B gives 0 and the app counts as backgrounded.
     */
    private static int startedActivityCount = 0;
    /**
     * Set on the first start from the background and cleared when the count returns to zero;
     * restartDelayed schedules only while it is true.
     */
    public static boolean inForeground = false;

    //------------------ 应用退出方法 ------------------------
    private static ArrayList<WeakReference<Activity>> activityRefs = new ArrayList<>();

    /**
     * Weak references let destroyed activities be collected even if untrackActivity never runs;
     * each created activity is added once, from onActivityCreated.
     */
    private static void trackActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        activityRefs.add(activityRef);
    }

    /**
     * Removes the first reference whose activity is the same object (identity, not equals) and
     * stops; references whose activity was already collected stay in the list, and exitApp skips
     * them.
     */
    private static void untrackActivity(Activity activity) {
        int count = activityRefs.size();
        for (int i = 0; i < count; i++) {
            WeakReference<Activity> actRef = activityRefs.get(i);
            Activity act = actRef.get();
            if (act == activity) {
                activityRefs.remove(actRef);
                break;
            }
        }
    }

    /**
     * Finishes every tracked activity that is still alive, empties the list, then ends the process
     * with System.exit(0), so nothing after this call runs in the caller.
     */
    public static void exitApp() {
        Logger.warn("PnSDK PnApplication", "exitApp()");
        int count = activityRefs.size();
        for (int i = 0; i < count; i++) {
            WeakReference<Activity> actRef = activityRefs.get(i);
            Activity act = actRef.get();
            if (act != null) {
                Logger.warn("PnSDK PnApplication", "exitApp finish(): " + act.getLocalClassName());
                act.finish();
            }
        }
        if (activityRefs != null && activityRefs.size() > 0) {
            activityRefs.clear();
        }
        System.exit(0);
    }

    public static void initPnProvider(Context context) {
        Logger.debug("PnSDK PnApplication", "initPnProvider()");
        // The context must be the Application itself because of this cast; initAppsFlyer and
        // initCloudChannel read the static field set here, so it comes first.
        application = (Application) context;
        initAppsFlyer();
        String cfg = AppUtils.readAssetText("pnsdk/config.json");
        Logger.verbose("PnSDK PnApplication", "configJson: " + cfg);
        configs.put("config", cfg);

        // The same config text is kept in memory and also saved to preferences under
        // localConfigJson.
        PnPreferences.put("localConfigJson", cfg);

        try {
            // On a parse error configJson keeps its old value (null on a first start) and setup
            // carries on.
            configJson = new JSONObject(cfg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Registered during onCreate, so every activity, including the first one, passes through
        // these callbacks.
        application.registerActivityLifecycleCallbacks(createLifecycleCallbacks());

        try {
            Logger.debug("PnSDK PnApplication", "初始化oaid");
            // Any failure to load the native library is logged and setup goes on; a missing
            // library raises UnsatisfiedLinkError, which lands in the Error branch.
            System.loadLibrary("secsdk");
        } catch (NoClassDefFoundError e) {
            Logger.error("PnSDK PnApplication", "System.loadLibrary libmsaoaidsec.so not found!");
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error("PnSDK PnApplication", "System.loadLibrary libmsaoaidsec.so fail!");
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        //初始化ali推送
        initCloudChannel(application);
        //---获取主页面className------------------------------
        try {
            Logger.verbose("PnSDK PnApplication", "获取主页面className");
            String packageName = application.getPackageName();
            PackageManager pm = application.getPackageManager();
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // the resulting NullPointerException is caught below, no class name is stored, and the
            // callbacks' empty default then never matches a real class name.
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            ComponentName cn = launchIntent.getComponent();
            String mainClassName = cn.getClassName();
            if (!TextUtils.isEmpty(mainClassName)) {
                Logger.debug("PnSDK PnApplication", "mainClassName: " + mainClassName);
                // The lifecycle callbacks compare against this stored name to tell the launcher
                // activity apart from other screens.
                PnPreferences.put("mainClassName", mainClassName);
            }
        } catch (Exception e) {
            Logger.error("PnSDK PnApplication", "获取主页面className发生异常");
            e.printStackTrace();
        }
        // Called last, once the config and the launcher class name are in place.
        PnSdkApi.getInstance().placeholder();
    }

    /**
     * One callback object serves every activity in the process; its state lives in the static
     * fields above, not in the callback.
     */
    private static Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                Logger.info("PnSDK PnApplication", "监听Activity生命周期>> onActivityCreated: " + activity);

                // Every created activity is tracked, host activities as well as SDK ones, so
                // exitApp can finish all of them.
                trackActivity(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                Logger.info("PnSDK PnApplication", "监听Activity生命周期>> " + "onActivityStarted: " + activity);
                // Counted before the foreground check, so isAppForeground is already true while
                // the transition work below runs.
                startedActivityCount++;
                // Only the background-to-foreground transition does the work below; later starts
                // while in the foreground just raise the count.
                if (!inForeground) {
                    Logger.info("PnSDK PnApplication", "监听Activity生命周期>> " + "App返回前台");

                    inForeground = true;
                    // The purchase re-query needs a configured app id, and it fires only when the
                    // activity coming to the front is the launcher activity.
                    if (!TextUtils.isEmpty(AppUtils.getAppId())) {
                        String cur = activity.getComponentName().getClassName();
                        String mainName = (String) PnPreferences.get("mainClassName", "");
                        Logger.debug("PnSDK PnApplication", "当前类名 = " + cur + " , 默认主页类名 = " + mainName);
                        if (TextUtils.equals(cur, mainName)) {
                            Logger.debug("PnSDK PnApplication", "监听Activity生命周期>> " + "重新返回游戏执行一次补单操作!");
                            PnSdkApi.queryPurchaseDelayed(activity);
                        }
                    }
                    if (handler != null) {
                        // The first periodic run comes two minutes after returning to the
                        // foreground, while the alive page loads right away.
                        handler.postDelayed(antiAddictionTask, 2 * 60 * 1000);
                    }
                    showAliveView();
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                Logger.info("PnSDK PnApplication", "监听Activity生命周期>> " + "onActivityResumed: " + activity);
                //---------当前页面及App启动页面------------------------
                String curActivityName = activity.getComponentName().getClassName();
                String mainClassName=(String) PnPreferences.get("mainClassName", "");
                Logger.debug("PnSDK PnApplication", "监听Activity生命周期>> 当前页面: " + curActivityName +
                        " App启动页面: "+mainClassName);
                // AppLog resume is reported only for the launcher activity and only when that
                // integration is configured; Throwable is caught so a missing library class cannot
                // crash the host.
                if (TextUtils.equals(curActivityName, mainClassName)) {
                    Logger.debug("PnSDK PnApplication", "监听Activity生命周期>> 主页面resumed!");
                    if (DataHelper.isToutiaoConfigured()) {
                        Logger.debug("PnSDK PnApplication", "监听Activity生命周期>> has toudiao,AppLog.onResume()");
                        try {
                            AppLog.onResume(activity);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Logger.info("PnSDK PnApplication", "监听Activity生命周期>> onActivityPaused: " + activity);
                //---------当前页面及App启动页面------------------------
                String curActivityName = activity.getComponentName().getClassName();
                Object mainClassName = PnPreferences.get("mainClassName", "");
                // Mirrors onActivityResumed, so each AppLog.onResume for the launcher activity is
                // paired with an onPause.
                if (curActivityName.equals(mainClassName)) {

                    if (DataHelper.isToutiaoConfigured()) {
                        Logger.debug("PnSDK PnApplication", "监听Activity生命周期>> has toudiao,AppLog.onPause()");
                        try {
                            AppLog.onPause(activity);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                Logger.info("PnSDK PnApplication", "监听Activity生命周期>> " + "onActivityStopped: " + activity);
                // When the count reaches zero the app is treated as backgrounded: the temporary
                // order id is reset and the periodic task is cancelled until the next foreground
                // start posts it again.
                startedActivityCount--;
                if (!isAppForeground()) {
                    inForeground = false;
                    Logger.info("PnSDK PnApplication", "监听Activity生命周期>> App退至后台");
                    BillingManager.tempOrderId = "";
                    if (handler != null) {
                        handler.removeCallbacks(antiAddictionTask);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                Logger.info("PnSDK PnApplication", "监听Activity生命周期>> onActivitySaveInstanceState: " + activity);
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                Logger.info("PnSDK PnApplication", "监听Activity生命周期>> onActivityDestroyed: " + activity);
                // Only PnMainActivity is handled here; the casts below rely on it being an
                // AppCompatActivity. When isExitOnDestroy() is true, exitApp ends the process, so the
                // fragment check and untrackActivity are never reached.
                if (TextUtils.equals(activity.getComponentName().getClassName(), PnMainActivity.class.getName())) {
                    if (((PnMainActivity) activity).isExitOnDestroy()) {
                        Logger.error("PnSDK PnApplication", "监听Activity生命周期>> exitApp! privateEXITFlag:true");
                        // Sign-out runs before exitApp because exitApp does not return.
                        PnSdk.signOut(activity);
                        exitApp();
                    } else {
                        Logger.debug("PnSDK PnApplication", "监听Activity生命周期>> privateEXITFlag:false");
                    }
                    FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
                    if (fm != null) {
                        // The fragment in R.id.navhost_fragment must be a BaseFragment, or the cast throws. The
                        // app exits here only if that fragment is hidden-closed and the
                        // anti-addiction state is exactly "restricted".
                        BaseFragment baseFragment = (BaseFragment) fm.findFragmentById(R.id.navhost_fragment);
                        // A null fragment, or one that is not hidden-closed, never exits the app;
                        // both cases are only logged.
                        if (baseFragment != null && baseFragment.isHiddenClose()) {
                            if (AppUtils.getAntiAddictionState().equals("restricted")) {
                                Logger.warn("PnSDK PnApplication", "监听Activity生命周期>> onActivityDestroyed()," +
                                        "防沉迷状态，退出app！");
                                exitApp();
                            } else {
                                Logger.debug("PnSDK PnApplication", "监听Activity生命周期>> onActivityDestroyed()," +
                                        "不是防沉迷状态");
                            }
                        } else {
                            if (baseFragment != null) {
                                Logger.debug("PnSDK PnApplication", "监听Activity生命周期>> onActivityDestroyed(), " +
                                        "baseFragment.isHiddenClose(): " + baseFragment.isHiddenClose());
                            } else {
                                Logger.debug("PnSDK PnApplication", "监听Activity生命周期>> onActivityDestroyed(), " +
                                        "baseFragment is null!");
                            }
                        }
                    } else {
                        Logger.debug("PnSDK PnApplication", "监听Activity生命周期>> fragmentManager is null");
                    }
                }

                // Reached for every destroyed activity unless exitApp already ended the process,
                // so the tracked list shrinks as activities go away.
                untrackActivity(activity);
            }
        };
    }

    /**
     * True while at least one activity is between onStart and onStop.
     */
    private static boolean isAppForeground() {
        return startedActivityCount > 0;
    }

    /**
     * Does nothing unless PnConfig supplies a non-empty key, and the log shows the key only as a
     * mask.
     */
    private static void initAppsFlyer() {
        appsFlyerKey = PnConfig.getConfig("appflyer");
        Logger.debug("PnSDK PnApplication", "AF_DEV_KEY: " + (TextUtils.isEmpty(appsFlyerKey) ? "" : "***"));
        if (TextUtils.isEmpty(appsFlyerKey)) {
            Logger.error("PnSDK PnApplication", "appflyer key is empty , initAppFlyer return! ");
            return;
        }
        // The listener only logs conversion and attribution results; nothing is stored or acted
        // on.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                for (String attrName : map.keySet()) {
                    Logger.debug("PnSDK PnApplication", "AppFlyer,attribute: " + attrName + " = " + map.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMsg) {
                Logger.error("PnSDK PnApplication", "AppFlyer,error getting conversion data: " + errorMsg);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                for (String attrName : map.keySet()) {
                    Logger.debug("PnSDK PnApplication", "AppFlyer,attribute: " + attrName + " = " + map.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMsg) {
                Logger.error("PnSDK PnApplication", "AppFlyer,error onAttributionFailure : " + errorMsg);
            }
        };

        // init with the key and listener comes before start, and start is given the stored
        // Application.
        AppsFlyerLib.getInstance().init(appsFlyerKey, conversionDataListener, application.getApplicationContext());
        AppsFlyerLib.getInstance().start(application);

        // Verbose library logging is switched on only when AppUtils.isDebug() reports a debug
        // build.
        if (AppUtils.isDebug()) {
            Logger.debug("PnSDK PnApplication", "AppsFlyerLib setDebugLog true");
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        String guid = AppUtils.getGuid();
        if (!TextUtils.isEmpty(guid)) {
            Logger.debug("PnSDK PnApplication", "Origin guid: " + guid);
            // Hyphens are stripped, so a guid like 1a2b-3c4d becomes 1a2b3c4d before it is
            // attached as additional data under ta_distinct_id.
            String afterParseGuid = guid.replaceAll("-", "");
            Logger.debug("PnSDK PnApplication", "After parsing guid: " + afterParseGuid);
            HashMap<String, Object> additionalData = new HashMap<String, Object>();
            additionalData.put("ta_distinct_id", afterParseGuid);
            AppsFlyerLib.getInstance().setAdditionalData(additionalData);
        }
    }

    /**
     * Push setup needs both id and secret, and the whole body sits in a Throwable catch, so a
     * missing push library only logs an error instead of stopping startup.
     */
    private static void initCloudChannel(Context applicationContext) {
        Logger.verbose("PnSDK PnApplication", "ali cloud push, initCloudChannel");
        try {
            String alipushId = PnConfig.getConfig("alipush_id");
            String alipushSecret = PnConfig.getConfig("alipush_secret");
            Logger.debug("PnSDK PnApplication", "AlipushId: " + alipushId + ", AlipushSecret: "
                    + (TextUtils.isEmpty(alipushSecret) ? "" : "***"));
            if (TextUtils.isEmpty(alipushId) || TextUtils.isEmpty(alipushSecret)) {
                //app未配置alipush,不允许sdk初始化
                Logger.warn("PnSDK PnApplication", "Alipush没有配置，return！");
                return;
            }
            // The channel is created before the push service starts, so it exists by the time the
            // service posts notifications.
            createNotificationChannel(applicationContext);
            PushServiceFactory.init(new PushInitConfig.Builder()
                    .application(application)
                    .appKey(alipushId)
                    .appSecret(alipushSecret)
                    .build());
            CloudPushService pushService = PushServiceFactory.getCloudPushService();
            // The registration result is ignored; both callbacks are empty.
            pushService.register(applicationContext, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                }
            });
            // -1 means no icon; it stays -1 when the manifest lacks the default notification icon
            // meta-data or the package lookup fails, and then no icon is set.
            int resId = -1;
            try {
                ApplicationInfo appInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
                if (null != appInfo) {
                    Bundle metaData = appInfo.metaData;
                    if (null != metaData) {
                        resId = metaData.getInt("com.google.firebase.messaging.default_notification_icon", -1);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (resId != -1) {
                pushService.setNotificationSmallIcon(resId);
            }

        } catch (Throwable ex) {
            Logger.error("PnSDK PnApplication", "初始化ali失败，检查是否缺少包！");
            ex.printStackTrace();
        }

    }

    private static void createNotificationChannel(Context context) {
        // 创建NotificationChannel
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Logger.debug("PnSDK PnApplication", "createNotificationChannel()");
        String CHANNEL_ID = "ALI";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not reset settings the user changed, so
        // running this on every launch leaves those settings alone.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_HIGH);
        // 配置通知渠道的属性
        channel.setDescription("");
        // 设置通知出现时的闪烁（如果 android 设备支持的话）
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        // 设置通知出现时的震动（如果 android 设备支持的话）
        channel.enableVibration(true);
        // The pattern alternates wait and vibrate durations in milliseconds, starting with a 100
        // ms wait.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationManager.createNotificationChannel(channel);
    }

    //------------ 防沉迷弹窗，恢复任务 -----------
    private static void pauseDelayed() {
        // Cancels the pending periodic run; the chain stays stopped until restartDelayed or the
        // next foreground start posts it again.
        if (handler != null) {
            Logger.debug("PnSDK PnApplication", "pauseDelayed removeCallbacks");
            handler.removeCallbacks(antiAddictionTask);
        }
    }

    private static void restartDelayed() {
        // In the background nothing is posted; onActivityStarted schedules the task when the app
        // returns.
        if (inForeground) {
            if (handler != null) {
                Logger.debug("PnSDK PnApplication", "restartDelayed postDelayed");
                handler.postDelayed(antiAddictionTask, 2 * 60 * 1000);
            }
        }
    }

    /**
     * Keys that have already paused the task; a key repeated before the counter returns to zero is
     * ignored, so it cannot raise disableFcmDialogNum twice.
     */
    private static List<String> pendingDisableKeys = new ArrayList<>();

    /**
     * Returns true only for a non-empty key containing "disable_fcm_dialog" that is not in
     * pendingDisableKeys. Each such call records the key, adds one to disableFcmDialogNum and
     * stops the periodic task. A null or empty key returns false and changes nothing.
     */
    public static boolean checkAntiAddiction(String key) {
        boolean ifDisableFcmDialogs = false;
        Logger.debug("PnSDK PnApplication", "**--checkAntiAddiction--**");
        if (TextUtils.isEmpty(key)) {
            return ifDisableFcmDialogs;
        }
        if (key.contains("disable_fcm_dialog")) {
            Logger.debug("PnSDK PnApplication", "checkAntiAddiction contains: disable_fcm_dialog");
            if (!pendingDisableKeys.contains(key)) {
                pendingDisableKeys.add(key);
                disableFcmDialogNum++;
                ifDisableFcmDialogs = true;
                Logger.debug("PnSDK PnApplication", "checkAntiAddiction , pauseDelayed , disableFcmDialogNum: " + disableFcmDialogNum);
                pauseDelayed();
            }
        }
        return ifDisableFcmDialogs;
    }

    /**
     * Each call lowers the counter by one and restarts the task only when it reaches zero.
     * Example: two keys paused it (count 2); the first call leaves 1 and nothing restarts, the
     * second reaches 0, clears the keys and reposts, and a third finds 0 and returns.
     */
    public static void checkRestartAntiAddiction() {
        Logger.debug("PnSDK PnApplication", "**--checkRestartAntiAddiction--**");
        if (disableFcmDialogNum <= 0) {
            Logger.debug("PnSDK PnApplication", "checkRestartAntiAddiction donot need checkRestart! disableFcmDialogNum: " + disableFcmDialogNum);
            return;
        }
        disableFcmDialogNum--;
        Logger.debug("PnSDK PnApplication", "checkRestartAntiAddiction , closed addiction, disableFcmDialogNum: " + disableFcmDialogNum);
        if (disableFcmDialogNum <= 0) {
            // Clearing the keys here lets the same key pause the task again later.
            pendingDisableKeys.clear();
            Logger.debug("PnSDK PnApplication", "checkRestartAntiAddiction , restartDelayed!");
            restartDelayed();
        }
    }

    /**
     * Builds a new WebView with the PnSDKNative bridge on each call and loads the bundled alive
     * page; the timer and each return to the foreground both call it.
     */
    private static void loadAliveHtml() {
        // The WebView is built inside PnUiRunner.runOnUi, not on the calling thread.
        PnUiRunner.runOnUi(new Runnable() {
            @Override
            public void run() {
                Logger.debug("PnSDK PnApplication", "执行alive.html");
                PnWebView wv = new PnWebView(application) {
                    @Override
                    public void onInit() {

                    }
                };
                wv.addJavascriptInterface(new JsApiBridge(wv, null), "PnSDKNative");
                wv.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/alive.html");
            }
        });
    }

}
