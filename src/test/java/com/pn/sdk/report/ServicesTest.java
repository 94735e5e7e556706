/*
 * Drives the SDK's services the way a game and its web pages do. Pages send JSON through the
 * PnSDKNative bridge on their webview. Their answers are read back from the last
 * javascript:PnSDK.resolvePromise(...) URL that webview loaded, after the main looper has been
 * idled so posted work has run. Side effects are checked on Android shadows: log lines per tracker
 * tag, scheduled alarms and shown notifications, started intents, permission requests and toasts.
 * Static state the SDK shares across tests (EventHelper's singleton, PnApplication.application and
 * configJson, third-party setup) is reset around each test.
 */
package com.pn.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pn.sdk.PnSdk;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.fragments.BaseFragment;
import com.pn.sdk.fragments.PermissionFragment;
import com.pn.sdk.permission.PermissionListener;
import com.pn.sdk.util.PnPreferences;
import com.pn.sdk.wrappWebview.JsApiBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Robolectric runs each test on a simulated device with its own fresh application.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Empty activity playing the game's screen; it only serves as the caller whose started intents
     * are inspected.
     */
    public static class GameActivity extends Activity {
    }

    /**
     * The test's application; tearDown puts it back into PnApplication.application after
     * showAdWithDebugOpensTheDebugger swaps in a wrapper.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * What the permission recorder and the scan callback report, in arrival order; JUnit builds a
     * new test instance per test, so it starts empty each time.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears EventHelper's cached singleton so each test builds it anew from the config that
        // test sets.
        ReflectionHelpers.setStaticField(EventHelper.class, "instance", null);
    }

    @After
    public void tearDown() {
        // Undoes what tests change in shared statics: the application swap, the config JSON and
        // the third-party setup done by initThirdParty.
        PnApplication.application = app;
        PnApplication.configJson = null;
        DataHelper.initThirdParty("");
    }

    private static void idle() {
        // Runs everything queued on the paused main looper; bridge replies and alarm receivers
        // post their work there, so assertions must wait for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BaseFragment top(PnMainActivity main) {
        // The page the navigation host shows now; the cast assumes every destination there is a
        // BaseFragment.
        return (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.navhost_fragment);
    }

    /** The page's call through its bridge; returns the answer the page got, or null. */
    private static JSONObject call(BaseFragment page, String json) throws Exception {
        ((JsApiBridge) shadowOf(page.getPnWebview()).getJavascriptInterface("PnSDKNative")).Method(json);
        return answer(page);
    }

    private static JSONObject answer(BaseFragment page) throws Exception {
        idle();
        // The bridge replies by loading a javascript: URL, so the most recently loaded URL carries
        // the last reply.
        String js = shadowOf(page.getPnWebview()).getLastLoadedUrl();
        String prefix = "javascript:PnSDK.resolvePromise(";
        // Cuts the prefix and the closing parenthesis, e.g.
        // javascript:PnSDK.resolvePromise({"result":"0"}) gives {"result":"0"}; any other last URL
        // means the page got no answer and yields null.
        return js.startsWith(prefix) ? new JSONObject(js.substring(prefix.length(), js.length() - 1)) : null;
    }

    private static BaseFragment mainPage() {
        // Builds and fully starts a new PnMainActivity and returns the page it shows first.
        return top(Robolectric.buildActivity(PnMainActivity.class).setup().get());
    }

    /**
     * Counts log lines under one tag that begin with the given text, so each tracker call can be
     * counted by its logged method and event name.
     */
    private static int logged(String tag, String prefix) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Listener that turns the SDK's permission outcome into success or denied entries in answers.
     */
    private PermissionListener recorder() {
        return new PermissionListener() {
            @Override
            public void onSuccess() {
                answers.add("success");
            }

            @Override
            public void onDenied() {
                answers.add("denied");
            }
        };
    }

    @Test
    public void stdrateReachesEachConfiguredTrackerOnceEvenAfterRestart() throws Exception {
        // All three trackers are configured (appflyer and toutiao_appid keys, gp channel);
        // initThirdParty applies them before the page is built.
        PnApplication.configJson = new JSONObject("{\"appflyer\":\"k\",\"toutiao_appid\":\"9\",\"channel\":\"gp\"}");
        DataHelper.initThirdParty("gp");
        BaseFragment page = mainPage();
        call(page, "{\"method\":\"event\",\"event\":\"stdrate\"}");
        call(page, "{\"method\":\"event\",\"event\":\"stdrate\"}");
        // Dropping the singleton between calls mimics a restart; the third call must still not
        // report, so the once-only record outlives the EventHelper instance.
        ReflectionHelpers.setStaticField(EventHelper.class, "instance", null);
        call(page, "{\"method\":\"event\",\"event\":\"stdrate\"}");
        // Each tracker gets the event under its own name (af_rate, stdrate, post_score) exactly
        // once across the three calls.
        assertEquals(1, logged("AppsFlyer", "logEvent af_rate"));
        assertEquals(1, logged("AppLog", "onEventV3 stdrate"));
        assertEquals(1, logged("FirebaseAnalytics", "logEvent post_score"));
    }

    @Test
    public void dupEventsAreReportedEachTime() throws Exception {
        // Only appflyer is configured, so nothing reaches the AppLog tag, while dupspend_5 is
        // reported on both calls rather than once.
        PnApplication.configJson = new JSONObject("{\"appflyer\":\"k\"}");
        DataHelper.initThirdParty("gp");
        BaseFragment page = mainPage();
        call(page, "{\"method\":\"event\",\"event\":\"dupspend_5\"}");
        call(page, "{\"method\":\"event\",\"event\":\"dupspend_5\"}");
        assertEquals(2, logged("AppsFlyer", "logEvent dupspend_5"));
        assertEquals(0, logged("AppLog", "onEventV3"));
    }

    @Test
    public void notificationAnHourAheadIsScheduledShownAndDeleted() throws Exception {
        BaseFragment page = mainPage();
        // The due time is cut to whole seconds because the datetime string has second precision.
        // With now at 12,345,678 ms: 12,345 + 3600 = 15,945 s, so the alarm must trigger at
        // 15,945,000 ms.
        long due = (System.currentTimeMillis() / 1000 + 3600) * 1000;
        // This local-time string is what the page sends; the trigger assertion below requires the
        // SDK to read it back to the same instant.
        String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(due));
        for (String id : new String[]{"n1", "n2"}) {
            call(page, "{\"method\":\"setNotification\",\"notification_id\":\"" + id + "\",\"datetime\":\"" + datetime
                    + "\",\"title\":\"Energy\",\"body\":\"Full\"}");
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Two ids give two alarms; the first is checked for the exact due time.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(due, alarms.getScheduledAlarms().get(0).getTriggerAtMs());

        // Firing the first alarm and idling lets its receiver post the notification with the
        // page's title.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Energy", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // notification_ids is a JSON array sent as a string; with n1 already fired and n2 deleted,
        // no alarm is left.
        call(page, "{\"method\":\"deleteNotifications\",\"notification_ids\":\"[\\\"n2\\\"]\"}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void deleteAllCancelsEveryScheduledNotificationAndRemovesTheShownOnes() {
        // One hour ahead, in the same format the bridge test uses.
        String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600_000));
        com.pn.sdk.workManagerPush.PushManager.scheduleNotification("a", datetime, "t", "b", null);
        // tomorrow is not in that format, so this one is never scheduled: three calls leave two
        // alarms.
        com.pn.sdk.workManagerPush.PushManager.scheduleNotification("b", "tomorrow", "t", "b", null);
        com.pn.sdk.workManagerPush.PushManager.scheduleNotification("c", datetime, "t", "b", null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // A null list deletes everything: pending alarms, shown notifications and the stored id
        // list, which ends up as an empty string.
        PnSdk.deleteNotifications2(null);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("", PnPreferences.get("localNotificationIds", ""));
    }

    /** The game asks for the camera and notifications; the SDK's permission screen opens. */
    private PnMainActivity requestCameraAndNotifications(boolean ui) {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The ui flag chooses between asking on the SDK's own page and asking all at once. Either
        // way the SDK starts PnMainActivity from the game, and that activity is then built from
        // the started intent.
        PnSdk.requestPermissions(game, recorder(), ui, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        Intent intent = shadowOf(game).getNextStartedActivity();
        PnMainActivity main = Robolectric.buildActivity(PnMainActivity.class, intent).setup().get();
        idle();
        assertTrue(top(main) instanceof PermissionFragment);
        return main;
    }

    /** The player answers the system's dialog for the screen's last request; returns what was asked. */
    private List<String> playerAnswers(PnMainActivity main, boolean... allowed) {
        // Answers the permissions of the latest request in order; allowed must hold at least as
        // many flags as were asked, or the loop runs past its end.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            if (allowed[i]) {
                // Granting in the shadow app first means the SDK's own later checks see the grant,
                // not only the result array.
                shadowOf(app).grantPermissions(asked[i]);
            }
            results[i] = allowed[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The result goes straight to the activity under request code 50001; idling then lets its
        // follow-up steps run.
        main.onRequestPermissionsResult(50001, asked, results);
        idle();
        return Arrays.asList(asked);
    }

    @Test
    public void severalPermissionsWithoutUiAreAskedTogetherAndTheScreenCloses() {
        PnMainActivity main = requestCameraAndNotifications(false);
        // Without UI both permissions go out in one request; one refusal makes the whole outcome
        // denied, and the screen closes.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS), playerAnswers(main, true, false));
        assertEquals(Collections.singletonList("denied"), answers);
        assertTrue(main.isFinishing());

        // Camera was granted in the first round, so it is revoked to make the second round ask for
        // both again; notifications were never granted.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        main = requestCameraAndNotifications(false);
        playerAnswers(main, true, true);
        assertEquals(Arrays.asList("denied", "success"), answers);
        assertTrue(main.isFinishing());
    }

    @Test
    public void severalPermissionsOnThePageAreAskedOneAfterAnotherAndTheScreenCloses() throws Exception {
        PnMainActivity main = requestCameraAndNotifications(true);
        BaseFragment page = top(main);
        // The player taps allow: the page asks for each permission once the one before is granted.
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS}) {
            // The same promiseId is reused, since each answer is read before the next call.
            call(page, "{\"method\":\"permission\",\"action\":\"PERMIT\",\"permission\":\"" + permission + "\",\"promiseId\":\"3\"}");
            assertEquals(Collections.singletonList(permission), playerAnswers(main, true));
            // 0 marks a granted permission in the page's promise answer.
            assertEquals("0", answer(page).getString("result"));
        }
        assertEquals(Collections.singletonList("success"), answers);
        assertTrue(main.isFinishing());

        // Both are revoked so the second screen asks from scratch.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        main = requestCameraAndNotifications(true);
        page = top(main);
        call(page, "{\"method\":\"permission\",\"action\":\"PERMIT\",\"permission\":\"" + Manifest.permission.CAMERA + "\",\"promiseId\":\"4\"}");
        // Refusing the camera answers -1, reports denied to the game and closes the screen.
        playerAnswers(main, false);
        assertEquals("-1", answer(page).getString("result"));
        assertEquals(Arrays.asList("success", "denied"), answers);
        assertTrue(main.isFinishing());
    }

    @Test
    public void permissionQueryAnswersTheGrantState() throws Exception {
        BaseFragment page = mainPage();
        String query = "{\"method\":\"permission\",\"action\":\"QUERY\",\"permission\":\"" + Manifest.permission.CAMERA + "\",\"promiseId\":\"4\"}";
        // The query reads the current state without asking: -1 before the grant, 0 after.
        assertEquals("-1", call(page, query).getString("result"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("0", call(page, query).getString("result"));
    }

    @Test
    public void permissionSettingOpensTheAppSettings() throws Exception {
        BaseFragment page = mainPage();
        // SETTING ignores the empty permission and opens this app's details page in system
        // settings.
        call(page, "{\"method\":\"permission\",\"action\":\"SETTING\",\"permission\":\"\"}");
        Intent settings = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    /**
     * Builds a 640x480 preview frame holding a QR code. 640*480*3/2 = 460,800 bytes is the size of
     * a YUV 4:2:0 frame; only the first 307,200 luma bytes are written, dark modules as 0 and
     * light as 255, and the chroma part stays zero.
     */
    private static byte[] qrFrame(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                frame[y * 640 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scannedQrCodeReachesTheGamesListener() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The callback joins qrCode and errorMsg with |; a null error would print as null, so the
        // expected text ending in | means an empty error string.
        PnSdk.scanQRCode(game, (qrCode, orderId, errorMsg) -> answers.add(qrCode + "|" + errorMsg), null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // Reads the scanner's camera field reflectively so preview frames can be pushed into it by
        // hand.
        ShadowCamera camera = Shadow.extract(ReflectionHelpers.<Camera>getField(scanner, "camera"));
        // An all-zero frame holds no code, so nothing reaches the listener yet.
        camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertTrue(answers.isEmpty());
        camera.invokePreviewCallback(qrFrame("pnsdk://login?code=42"));
        assertEquals(Collections.singletonList("pnsdk://login?code=42|"), answers);
        // A successful decode ends the scanner.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scanFromAPageAsksForTheCameraOverItThenOpensTheScanner() throws Exception {
        ActivityController<PnMainActivity> controller = Robolectric.buildActivity(PnMainActivity.class).setup();
        PnMainActivity main = controller.get();
        BaseFragment page = top(main);
        PnApplication.inForeground = true;
        call(page, "{\"method\":\"scanQRCode\",\"promiseId\":\"5\"}");
        // FLAG_ACTIVITY_SINGLE_TOP: the asking screen, on top, takes the permission request itself.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // Pausing, delivering the intent and resuming plays how Android hands a SINGLE_TOP intent
        // to the running instance through onNewIntent.
        controller.pause().newIntent(request).resume();
        idle();
        assertTrue(top(main) instanceof PermissionFragment);

        // Once the camera is granted, the permission page leaves and the same page object is back
        // on top. The screen stays open, and the scanner is started from it.
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), playerAnswers(main, true));
        assertSame(page, top(main));
        assertFalse(main.isFinishing());
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanCancelledFromThePageAnswersWithTheError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BaseFragment page = mainPage();
        call(page, "{\"method\":\"scanQRCode\",\"promiseId\":\"5\"}");
        Intent intent = shadowOf(page.getActivity()).getNextStartedActivity();
        // Backing out of the scanner answers promise 5 with error cancel and no result field.
        Robolectric.buildActivity(CaptureActivity.class, intent).setup().get().onBackPressed();
        JSONObject answer = answer(page);
        assertEquals("5", answer.getString("promiseId"));
        assertEquals("cancel", answer.getString("error"));
        assertFalse(answer.has("result"));
    }

    @Test
    public void showAdWithDebugOpensTheDebugger() {
        // Looks up the SDK's resource id for the AppLovin key so that only this one string is
        // overridden.
        int keyId = app.getResources().getIdentifier("pn_applovin_sdk_key", "string", app.getPackageName());
        Resources withKey = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == keyId ? "test-sdk-key" : super.getString(id);
            }
        };
        // An application that wraps the real one but returns these resources. The initializer
        // attaches app as base context, so every other call still reaches app, which is why the
        // debugger intent is found on shadowOf(app).
        PnApplication.application = new Application() {
            {
                attachBaseContext(app);
            }

            @Override
            public Resources getResources() {
                return withKey;
            }
        };
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The debug extra makes showAdWithExtra start the mediation debugger activity.
        PnSdk.showAdWithExtra(game, Collections.singletonMap("debug", "true"));
        Intent debugger = shadowOf(app).getNextStartedActivity();
        assertEquals("com.applovin.mediation.MaxDebuggerActivity", debugger.getComponent().getClassName());
    }

    @Test
    public void storeReviewCompletesAndShowsItsMessage() throws Exception {
        BaseFragment page = mainPage();
        // The tranlates method loads page texts from a JSON string; STOREVIEW_ALERT is the text
        // the review flow toasts when it completes.
        call(page, "{\"method\":\"tranlates\",\"json\":\"{\\\"STOREVIEW_ALERT\\\":\\\"Thanks for rating!\\\"}\"}");
        call(page, "{\"method\":\"storereview\"}");
        idle();
        assertEquals("Thanks for rating!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fcmStoresTheFirebaseToken() throws Exception {
        call(mainPage(), "{\"method\":\"fcm\"}");
        // Any non-empty value passes; the test checks only that the fcm call stored a token under
        // firebaseToken.
        assertFalse(((String) PnPreferences.get("firebaseToken", "")).isEmpty());
    }
}
