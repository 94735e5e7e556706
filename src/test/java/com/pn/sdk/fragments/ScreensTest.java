/*
 * Drives PnMainActivity under Robolectric the way a game or a page script would. A game activity
 * calls a PnSdk entry point, and the intent it started is replayed into a new PnMainActivity. The
 * top fragment's web view is then reached through its "PnSDKNative" JavaScript interface, and
 * messages go to JsApiBridge.Method as JSON strings. Answers are read back from the last URL the
 * shadowed web view loaded, and the main looper is idled after each step so posted work runs
 * before asserting. PnApplication's static state (inForeground, configs, disableFcmDialogNum) is
 * shared by all tests, so setUp and finally blocks reset what a test changes.
 */
package com.pn.sdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.pn.sdk.PnSdk;
import com.pn.sdk.R;
import com.pn.sdk.ShadowPageWebView;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.permission.PermissionListener;
import com.pn.sdk.wrappWebview.JsApiBridge;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class ScreensTest {

    /**
     * Base of the asset URLs the SDK loads its HTML pages from; assertions append page names such
     * as main.html, wait.html or antiaddiction.html.
     */
    static final String PAGES = "file:///android_asset/pnsdk/ui/assets/html/pages/";

    /**
     * Bare activity playing the game's host: it gives PnSdk calls a real Activity to start intents
     * from, and in the anti-addiction test starting it brings the app back to the foreground.
     */
    public static class GameActivity extends Activity {
    }

    @Before
    public void setUp() {
        // The counter is static, and the anti-addiction test expects it to go from 0 to 1 and back
        // to 0, so every test starts it at zero.
        PnApplication.disableFcmDialogNum = 0;
    }

    private static void idle() {
        // Bridge calls post their work to the main looper; without idling, fragments and loaded
        // URLs would not have changed yet when the next assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BaseFragment top(PnMainActivity main) {
        // The fragment held in navhost_fragment is the page currently shown, so after an open or
        // close this returns the new top page.
        return (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.navhost_fragment);
    }

    private static JsApiBridge bridge(BaseFragment page) {
        // Returns the object registered under "PnSDKNative", the same one page scripts call.
        return (JsApiBridge) shadowOf(page.getPnWebview()).getJavascriptInterface("PnSDKNative");
    }

    private static void call(BaseFragment page, String json) {
        // Sends one JSON message as a page would, then idles so that navigation or a loaded answer
        // URL is visible to the next assertion.
        bridge(page).Method(json);
        idle();
    }

    /** The game calls PnSdk; the SDK's activity starts from the intent the game started. */
    private static ActivityController<PnMainActivity> fromGame(Consumer<Activity> gameCall) {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        gameCall.accept(game);
        // PnSdk only starts the activity; the shadow records that intent so it can be built into
        // PnMainActivity with its extras intact.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<PnMainActivity> controller = Robolectric.buildActivity(PnMainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Asks the loaded page for its page data through the bridge, as main.html does. */
    private static JSONObject mainPageData(PnMainActivity main) throws Exception {
        BaseFragment page = top(main);
        // Checks that the entry point chose main.html before asking that page for its data.
        assertEquals(PAGES + "main.html", shadowOf(page.getPnWebview()).getLastLoadedUrl());
        call(page, "{\"method\":\"pageData\",\"promiseId\":\"7\"}");
        String js = shadowOf(page.getPnWebview()).getLastLoadedUrl();
        // A promise is answered by loading a javascript: URL whose single argument is the JSON
        // answer; the substring drops the prefix and the closing parenthesis, so
        // "javascript:PnSDK.resolvePromise({...})" yields "{...}".
        assertTrue(js, js.startsWith("javascript:PnSDK.resolvePromise("));
        JSONObject answer = new JSONObject(js.substring("javascript:PnSDK.resolvePromise(".length(), js.length() - 1));
        // The promise id sent ("7") must come back so the page can match the answer to its
        // request.
        assertEquals("7", answer.getString("promiseId"));
        return answer.getJSONObject("result");
    }

    @Test
    public void signInOpensTheLoginScreen() throws Exception {
        PnMainActivity main = fromGame(PnSdk::signIn2).get();
        assertEquals("login", mainPageData(main).getString("type"));
    }

    @Test
    public void userCenterOpensWithItsArguments() throws Exception {
        PnMainActivity main = fromGame(a -> PnSdk.userCenter(a, "nav1", "role1", "https://u", Collections.singletonMap("level", "3"))).get();
        JSONObject data = mainPageData(main);
        assertEquals("userCenter", data.getString("type"));
        // The keys follow the argument's position, not its meaning: the first argument arrives as
        // payloadOrClientId, the second as publicSigned and the URL as signType.
        assertEquals("nav1", data.getString("payloadOrClientId"));
        assertEquals("role1", data.getString("publicSigned"));
        assertEquals("https://u", data.getString("signType"));
        assertEquals("3", data.getJSONObject("extra").getString("level"));
    }

    @Test
    public void appReviewOpensWithItsArguments() throws Exception {
        PnMainActivity main = fromGame(a -> PnSdk.appReview(a, "nav2", "role2", "https://r", null)).get();
        JSONObject data = mainPageData(main);
        assertEquals("appreview", data.getString("type"));
        // For appReview the same positions land under other keys: the first argument as signType
        // and the URL as clientId.
        assertEquals("nav2", data.getString("signType"));
        assertEquals("https://r", data.getString("clientId"));
    }

    @Test
    public void openServiceOpensWithItsArguments() throws Exception {
        PnMainActivity main = fromGame(a -> PnSdk.openService2(a, "survey", Collections.singletonMap("roleid", "r9"))).get();
        JSONObject data = mainPageData(main);
        assertEquals("openService", data.getString("type"));
        assertEquals("survey", data.getString("arg"));
        assertEquals("r9", data.getJSONObject("extra").getString("roleid"));
    }

    @Test
    public void stackedPagesCloseOrGoBackToThePageBelowAndBackOnTheRootLeaves() {
        PnMainActivity main = Robolectric.buildActivity(PnMainActivity.class).setup().get();
        BaseFragment first = top(main);
        // Target "302" pushes a new page on top instead of replacing the current one, so after two
        // opens the navigator holds three pages.
        call(first, "{\"method\":\"open\",\"url\":\"https://example.com/help\",\"target\":\"302\"}");
        BaseFragment second = top(main);
        assertTrue(second != first);
        assertEquals("https://example.com/help", shadowOf(second.getPnWebview()).getLastLoadedUrl());
        call(second, "{\"method\":\"open\",\"url\":\"https://example.com/faq\",\"target\":\"302\"}");
        assertEquals(3, first.getFragmentNavigator().getFragmentCount());

        // close pops only the top page, back then pops the next one, and back on the root page
        // finishes the activity.
        call(top(main), "{\"method\":\"close\"}");
        assertSame(second, top(main));
        main.onBackPressed();
        idle();
        assertSame(first, top(main));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void manifestLetsEachIntentChooseItsScreenAndGivesAppLovinItsKey() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo screen = app.getPackageManager().getActivityInfo(new ComponentName(app, PnMainActivity.class), 0);
        // LAUNCH_MULTIPLE makes every intent create its own PnMainActivity, so a second call from
        // the game does not reuse a screen opened for another purpose.
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, screen.launchMode);
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        assertTrue(info.metaData.containsKey("applovin.sdk.key"));
    }

    @Test
    public void waitShowsTheWaitPageAndZeroSecondsRemovesIt() throws Exception {
        PnMainActivity main = Robolectric.buildActivity(PnMainActivity.class).setup().get();
        BaseFragment page = top(main);
        // wait pushes a HomeFragment showing wait.html, with the message passed as its page data.
        call(page, "{\"method\":\"wait\",\"msg\":\"hold on\",\"seconds\":5}");
        BaseFragment wait = top(main);
        assertTrue(wait instanceof HomeFragment);
        assertEquals(PAGES + "wait.html", shadowOf(wait.getPnWebview()).getLastLoadedUrl());
        assertEquals("hold on", new JSONObject(wait.getPnWebview().getPageData()).getString("msg"));

        // Sent to the page below rather than to the wait page: zero seconds removes the wait page,
        // leaves the original page on top and does not finish the activity.
        call(page, "{\"method\":\"wait\",\"msg\":\"\",\"seconds\":0}");
        assertSame(page, top(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void purchaseIntentDeepLinkAsksTheGameToPay() {
        Context app = RuntimeEnvironment.getApplication();
        String[] productId = new String[1];
        // Registered on the application context before the link arrives, so the broadcast sent
        // during the screen's setup lands in the one-element array.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                productId[0] = intent.getStringExtra("productid");
            }
        }, new IntentFilter("PnSDKRequestPaymentNotification"), Context.RECEIVER_EXPORTED);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pnsdk://x?action=purchaseIntent&productIdentifier=p1"));
        PnMainActivity main = Robolectric.buildActivity(PnMainActivity.class, link).setup().get();
        idle();
        assertEquals("p1", productId[0]);
        assertTrue(main.isFinishing());
    }

    @Test
    public void hideCloseHidesTheButtonAndBackStays() {
        PnMainActivity main = Robolectric.buildActivity(PnMainActivity.class).setup().get();
        call(top(main), "{\"method\":\"hideClose\",\"hidden\":true}");
        assertEquals(View.GONE, main.findViewById(R.id.closeButton).getVisibility());
        // With the close button hidden, back does not leave the screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    @Test
    public void closeInTheBackgroundWaitsForResume() {
        ActivityController<PnMainActivity> controller = Robolectric.buildActivity(PnMainActivity.class).setup();
        // Marks the app as backgrounded so close cannot finish yet; the top page has to stay until
        // the activity is resumed.
        PnApplication.inForeground = false;
        call(top(controller.get()), "{\"method\":\"close\"}");
        assertNotNull(top(controller.get()));
        // A full background-to-foreground cycle sets inForeground again, and the deferred close
        // then finishes the activity.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(PnApplication.inForeground);
        assertTrue(controller.get().isFinishing());
    }

    private static int antiAddictionRuns() {
        int runs = 0;
        // Counts the periodic check's runs by the log lines it writes under this tag; the log only
        // grows, so assertions compare running totals.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PnSDK PnApplication")) {
            runs += item.msg.equals("防沉迷检查") ? 1 : 0;
        }
        return runs;
    }

    @Test
    public void restrictedPlayShowsTheAntiAddictionScreenWhichPausesTheCheckUntilItCloses() {
        // A signed-in player with a restricted status makes the check show its page; both keys are
        // removed in finally so other tests see the defaults.
        PnApplication.configs.put("privateSigned", "true");
        PnApplication.configs.put("privateAntiAStatus", "restricted");
        PnApplication.inForeground = false;
        try {
            // Starting an activity while inForeground is false returns the app to the foreground,
            // which schedules the check; idling two minutes lets exactly one run happen.
            Robolectric.buildActivity(GameActivity.class).setup(); // back in the foreground: a run every 2 minutes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertEquals(1, antiAddictionRuns());

            // antiaddiction.html in the background, as its script calls the bridge
            JsApiBridge background = (JsApiBridge) shadowOf(ShadowPageWebView.pages.get(PAGES + "antiaddiction.html"))
                    .getJavascriptInterface("PnSDKNative");
            background.Method("{\"method\":\"init\"}");
            background.Method("{\"method\":\"get\",\"key\":\"privateAntiAStatus\",\"promiseId\":\"1\"}");
            // From that view, which has no screen, open with target "302" starts PnMainActivity
            // through the application context; the next lines pick that intent up.
            background.Method("{\"method\":\"open\",\"url\":\"" + PAGES + "antiaddiction.html?show=1\",\"target\":\"302\"}");
            background.Method("{\"method\":\"close\"}");
            idle();
            Intent shown = shadowOf(PnApplication.application).getNextStartedActivity();
            PnMainActivity main = Robolectric.buildActivity(PnMainActivity.class, shown).setup().get();
            idle();
            BaseFragment page = top(main);
            assertEquals(PAGES + "antiaddiction.html?show=1", shadowOf(page.getPnWebview()).getLastLoadedUrl());

            // the shown page loads itself with the marker, then hides its close button
            call(page, "{\"method\":\"open\",\"url\":\"" + PAGES + "antiaddiction.html?disable_fcm_dialog=1\",\"target\":\"301\"}");
            call(page, "{\"method\":\"hideClose\",\"hidden\":true}");
            assertEquals(1, PnApplication.disableFcmDialogNum);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            assertEquals(1, antiAddictionRuns());

            // Closing the shown page finishes the screen and drops the counter back to 0, so the
            // next two-minute interval runs the check again and the total becomes 2.
            call(page, "{\"method\":\"close\"}");
            assertTrue(main.isFinishing());
            assertEquals(0, PnApplication.disableFcmDialogNum);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertEquals(2, antiAddictionRuns());
        } finally {
            PnApplication.configs.remove("privateAntiAStatus");
            PnApplication.configs.remove("privateSigned");
        }
    }

    @Test
    public void openAppDeepLinkStartsTheGameAndLeavesNoScreen() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName(app, GameActivity.class);
        // The game activity gets a MAIN/LAUNCHER filter so the package manager can resolve the
        // app's launch intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pnsdk://open"));
        PnMainActivity main = Robolectric.buildActivity(PnMainActivity.class, link).setup().get();
        assertEquals(game, shadowOf(main).getNextStartedActivity().getComponent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageWithoutNavigatorShowsOnInitAndIsReleasedOnClose() {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A PnWebView built directly with a null navigator, like the background anti-addiction
        // page.
        PnWebView view = new PnWebView(game);
        JsApiBridge bridge = new JsApiBridge(view, null);
        // Without a navigator, init attaches the view itself so that it has a parent; close
        // detaches and destroys it.
        bridge.Method("{\"method\":\"init\"}");
        idle();
        assertNotNull(view.getParent());
        bridge.Method("{\"method\":\"close\"}");
        idle();
        assertNull(view.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
