/*
 * Walks each sign-in provider through the SDK from a page's login call. The page sends JSON over
 * the PnSDKNative bridge, the SDK starts the provider's flow, and the provider's answer is fed
 * back. The outcome is either the page's resolvePromise answer for promise 7, or a requestLogin
 * intent whose bundle carries the provider name as email and its id or token as pwd. That intent
 * opens a second PnMainActivity whose page saves a jwt from a local passport HTTP server,
 * broadcasts PnSDKPassportNotification and closes. Login calls within three seconds of the last
 * one are dropped, so tests making a second login reset lastLoginTime.
 */
package com.pn.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.netease.nis.quicklogin.QuickLogin;
import com.pn.sdk.PnSdk;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.fragments.BaseFragment;
import com.pn.sdk.util.AppUtils;
import com.pn.sdk.util.JwtUtil;
import com.pn.sdk.util.PnPreferences;
import com.pn.sdk.wechat.WeChatPay;
import com.pn.sdk.wrappWebview.JsApiBridge;
import com.sun.net.httpserver.HttpServer;
import com.taptap.sdk.TapLoginHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import passport.PassportServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The screen every test starts from, built with an empty intent; page is the first page it
     * shows.
     */
    private PnMainActivity main;
    private BaseFragment page;

    @Before
    public void setUp() throws Exception {
        // Provider keys the sign-in flows read from the config; tests add others, and tearDown
        // drops the whole object.
        PnApplication.configJson = new JSONObject().put("google_service_client_id", "client-1").put("qq_appid", "1101")
                .put("tap_clientid", "tap-1").put("atauth_key", "at-key").put("ntauth_businessid", "nt-1");
        // Zero lets the first login through the three-second guard.
        AppUtils.lastLoginTime = 0;
        // privateSigned lives in the in-memory configs, jwt and loginType in preferences; all are
        // cleared so each test starts signed out. request_notification_over is cleared so the
        // after-sign-in notification prompt can happen again.
        PnApplication.configs.remove("privateSigned");
        PnPreferences.remove("jwt");
        PnPreferences.remove("loginType");
        PnPreferences.remove("request_notification_over");
        main = Robolectric.buildActivity(PnMainActivity.class, new Intent()).setup().get();
        idle();
        page = (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.navhost_fragment);
    }

    @After
    public void tearDown() {
        PnApplication.configJson = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void call(String json) {
        call(page, json);
    }

    /**
     * Idles after the bridge call so whatever it posted has run before the caller looks.
     */
    private static void call(BaseFragment page, String json) {
        ((JsApiBridge) shadowOf(page.getPnWebview()).getJavascriptInterface("PnSDKNative")).Method(json);
        idle();
    }

    private static BaseFragment top(PnMainActivity screen) {
        return (BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.navhost_fragment);
    }

    private void login(String provider, String extra) {
        // Every login from the main page uses promise 7, which answer() checks.
        call("{\"method\":\"login\",\"promiseId\":\"7\",\"provider\":\"" + provider + "\",\"extra\":\"" + extra + "\"}");
    }

    private JSONObject answer() throws Exception {
        String url = shadowOf(page.getPnWebview()).getLastLoadedUrl();
        // The URL doubles as the failure message, so a missing answer shows what was loaded
        // instead.
        assertTrue(url, url.startsWith("javascript:PnSDK.resolvePromise("));
        // Takes the text between the first parenthesis and the last character, which holds the
        // answer JSON.
        JSONObject answer = new JSONObject(url.substring(url.indexOf('(') + 1, url.length() - 1));
        assertEquals("7", answer.getString("promiseId"));
        return answer;
    }

    private JSONObject requestLoginData() throws Exception {
        return pageData(shadowOf(main).getNextStartedActivity());
    }

    private static JSONObject pageData(Intent requestLogin) throws Exception {
        // The sign-in request keeps its result as a JSON string under result inside the bundle
        // extra.
        assertEquals("requestLogin", requestLogin.getStringExtra("type"));
        return new JSONObject(requestLogin.getBundleExtra("bundle").getString("result"));
    }

    /** What main.html's passport script gets back for a provider's answer: the passport stand-in's jwt. */
    private static String passportJwt(String provider, String openId) throws Exception {
        HttpServer server = PassportServer.start(0);
        try {
            // The port is read back from the running server, which was started with 0.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/passport").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // Posts the provider and openid as the page would, with a fixed appid; the reply's
                // jwt field is returned.
                out.write(("{\"provider\":\"" + provider + "\",\"openid\":\"" + openId + "\",\"appid\":\"app-1\"}").getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("jwt");
            }
        } finally {
            // Stopped even when the request fails, so no server outlives the call.
            server.stop(0);
        }
    }

    /** The page's passport script on a signed-in answer: keeps the jwt and the mark, tells the game, closes. */
    private static void passportSignsIn(BaseFragment page, String jwt) {
        // Both marks are saved before the notification goes out, so its receivers already see the
        // account.
        call(page, "{\"method\":\"save\",\"key\":\"jwt\",\"value\":\"" + jwt + "\",\"persistence\":true}");
        call(page, "{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");
        call(page, "{\"method\":\"notify\",\"notice\":\"PnSDKPassportNotification\"}");
        call(page, "{\"method\":\"close\"}");
    }

    private static List<Map<String, Object>> receivePassport() {
        final List<Map<String, Object>> seen = new ArrayList<>();
        // Registered on the SDK's application and never unregistered; each broadcast records the
        // account as it reads at that moment.
        PnApplication.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(PnSdk.getAccountInfo2());
            }
        }, new IntentFilter("PnSDKPassportNotification"));
        return seen;
    }

    @Test
    public void googleAnswersOpenIdAndIdTokenFromTheActivityResult() throws Exception {
        login("google", "idtoken");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The Google flow runs as an activity for result under request code 9001.
        assertEquals(9001, started.requestCode);
        // The approved result goes back to the activity, which answers the page with openid, email
        // and a non-empty idtoken and stores google as the login type.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, GoogleSignIn.approve(started.intent, "g-1", "g@x.com"));
        idle();
        JSONObject result = answer().getJSONObject("result");
        assertEquals("g-1", result.getString("openid"));
        assertEquals("g@x.com", result.getString("email"));
        assertTrue(result.getString("idtoken").length() > 0);
        assertEquals("google", PnPreferences.get("loginType", ""));
    }

    @Test
    public void googleCancelAnswersNothingAndShowsTheProvidersMessage() throws Exception {
        login("google", "idtoken");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(answer().isNull("result"));
        // The page's result is null, and the toast shows the provider's status code followed by an
        // empty message after the colon.
        assertEquals("12501: ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookAnswersOpenIdAndTokenFromTheGamesForwardedResult() throws Exception {
        // The game's own facebook_appid string turns Facebook on (the SDK's is empty).
        FacebookHelper facebook = FacebookHelper.getInstance();
        set(facebook, "appId", "fb-app");
        set(facebook, "callbackManager", CallbackManager.Factory.create());
        try {
            // Logging out first keeps any earlier token out of this login.
            LoginManager.getInstance().logOut();
            login("facebook", "");
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            // The result comes through PnSdk.onActivityResult2, as a game forwards it, rather than
            // through the activity.
            PnSdk.onActivityResult2(started.requestCode, Activity.RESULT_OK, LoginManager.approve("fb-1"));
            idle();
            JSONObject result = answer().getJSONObject("result");
            assertEquals("fb-1", result.getString("openid"));
            // The idtoken answered is the access token Facebook holds after the login.
            assertEquals(AccessToken.getCurrentAccessToken().getToken(), result.getString("idtoken"));
        } finally {
            set(null, "instance", null);
        }
    }

    /**
     * Writes a FacebookHelper field reflectively; with a null target it writes the static one, as
     * the finally block does to drop the configured singleton.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = FacebookHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void qqReachesRequestLoginWithTheOpenId() throws Exception {
        TencentHelper.init(main); // as PnSdk.startWithAppID does when qq_appid is set
        login("qq", "");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The QQ flow runs as an activity for result under request code 11101.
        assertEquals(11101, started.requestCode);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Tencent.approve("qq-1"));
        idle();
        // QQ doesn't answer the page; it passes the openid on to a requestLogin screen.
        Intent requestLogin = shadowOf(main).getNextStartedActivity();
        JSONObject data = pageData(requestLogin);
        assertEquals("qq", data.getString("email"));
        assertEquals("qq-1", data.getString("pwd"));

        // That screen is built from the very intent; its passport page signs in with the jwt for
        // provider qq and the openid.
        PnMainActivity passport = Robolectric.buildActivity(PnMainActivity.class, requestLogin).setup().get();
        idle();
        passportSignsIn(top(passport), passportJwt(data.getString("email"), data.getString("pwd")));
        assertTrue(passport.isFinishing());
        // Signing in closes both the passport screen and the screen that asked.
        assertTrue(main.isFinishing());
        // The jwt's identifier joins provider and openid with a colon.
        assertEquals("qq:qq-1", JwtUtil.parseJwt().getIdentifier());
        assertNotNull(PnSdk.getAccountInfo2());
    }

    @Test
    public void taptapReachesRequestLoginWithTheOpenId() throws Exception {
        TapLoginHelper.approveNextLogin("tap-openid");
        login("taptap", "bind");
        JSONObject data = requestLoginData();
        assertEquals("taptap", data.getString("email"));
        assertEquals("tap-openid", data.getString("pwd"));
        // The extra is passed along unchanged as the bind field.
        assertEquals("bind", data.getString("bind"));
    }

    @Test
    public void wechatReachesRequestLoginWithTheAuthCode() throws Exception {
        PnApplication.configJson.put("wechat_appid", "wx-1");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code";
        // The response set here is what WeChat hands back; the finally block clears it so other
        // tests see no installed app.
        WXAPIFactory.setInstalledApp(resp);
        try {
            WeChatPay.init(PnApplication.application); // as PnSdk.startWithAppID does with wechat sign-in on
            login("wechat", "");
            // WeChat answers the game's wxapi entry activity, which hands itself to the SDK.
            WeChatPay.handleIntent(Robolectric.buildActivity(Activity.class).setup().get());
            JSONObject data = requestLoginData();
            assertEquals("wechat", data.getString("email"));
            assertEquals("wx-code", data.getString("pwd"));
        } finally {
            WXAPIFactory.setInstalledApp(null);
        }
    }

    @Test
    public void eachAtauthSignInAnswersTheScreenThatAsked() throws Exception {
        PhoneNumberAuthHelper.approveNextLogin("at-token");
        login("atauth", "");
        JSONObject data = requestLoginData();
        assertEquals("atauth", data.getString("email"));
        assertEquals("at-token", data.getString("pwd"));

        // Signed in, the player binds the phone number from another screen.
        PnPreferences.put("jwt", "jwt-1");
        // A second screen asks this time, with its own promise 8.
        PnMainActivity center = Robolectric.buildActivity(PnMainActivity.class, new Intent()).setup().get();
        idle();
        PhoneNumberAuthHelper.approveNextLogin("at-bind");
        // Reset so this second login isn't dropped by the three-second guard.
        AppUtils.lastLoginTime = 0;
        call(top(center), "{\"method\":\"login\",\"promiseId\":\"8\",\"provider\":\"atauth\",\"extra\":\"bind\"}");
        JSONObject bind = pageData(shadowOf(center).getNextStartedActivity());
        assertEquals("at-bind", bind.getString("pwd"));
        assertEquals("bind", bind.getString("bind"));
        // Only the screen that asked gets the request: main starts nothing, the stored jwt is kept
        // and the asking screen stays open.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("jwt-1", PnPreferences.get("jwt", ""));
        assertFalse(center.isFinishing());
    }

    @Test
    public void ntauthReachesRequestLoginAndFailsWithoutAMobileNetwork() throws Exception {
        QuickLogin.approveNextLogin("13800138000");
        login("ntauth", "");
        // The pwd starts with the configured business id nt-1 and a dot.
        assertTrue(requestLoginData().getString("pwd").startsWith("nt-1."));

        AppUtils.lastLoginTime = 0;
        // No approval is queued for this attempt. No request screen starts, the page gets a null
        // result, and the toast gives the reason.
        login("ntauth", "");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(answer().isNull("result"));
        assertEquals("no mobile network", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsAndEmailOpenTheirForms() {
        login("sms", "");
        // Each form is started on a new screen, with a type naming the form.
        assertEquals("requestSmsLogin", shadowOf(main).getNextStartedActivity().getStringExtra("type"));
        AppUtils.lastLoginTime = 0;
        login("email", "bind");
        Intent email = shadowOf(main).getNextStartedActivity();
        assertEquals("requestEmailLogin", email.getStringExtra("type"));
        assertEquals(0, email.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // the form opens once: back from the background, the same form is still the only page
        ActivityController<PnMainActivity> form = Robolectric.buildActivity(PnMainActivity.class, email).setup();
        BaseFragment shown = top(form.get());
        // A full trip to the background and back must not add the form again.
        form.pause().stop().restart().start().resume();
        idle();
        assertSame(shown, top(form.get()));
        assertEquals(1, form.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void requestLoginOpensThePassportScreenWithoutLoggingThePassword() throws Exception {
        // The password travels to the passport screen inside the intent; its page reads it back
        // through pageData.
        PnSdkApi.getInstance().requestLogin(main, "email", "pass-1", "");
        PnMainActivity passport = Robolectric.buildActivity(PnMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        call(top(passport), "{\"method\":\"pageData\",\"promiseId\":\"1\"}");
        String url = shadowOf(top(passport).getPnWebview()).getLastLoadedUrl();
        assertEquals("pass-1", new JSONObject(url.substring(url.indexOf('(') + 1, url.length() - 1)).getJSONObject("result").getString("pwd"));
        // No log line, under any tag, may contain the password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("pass-1"));
        }
    }

    @Test
    public void secondLoginWithinThreeSecondsIsDropped() {
        login("google", "idtoken");
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        // lastLoginTime isn't reset, so this call falls within three seconds of the first and
        // starts nothing.
        login("google", "idtoken");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void passportJwtSavedByThePageSignsInTheGame() throws Exception {
        String jwt = passportJwt("google", "g-1");
        // Registered before signing in so the broadcast is caught.
        List<Map<String, Object>> seen = receivePassport();
        passportSignsIn(page, jwt);
        assertEquals(1, seen.size());
        assertEquals(jwt, seen.get(0).get("jwt"));
        // The account seen during the broadcast carries the saved jwt and a non-empty uid.
        assertTrue(((String) seen.get(0).get("uid")).length() > 0);
        assertEquals("google:g-1", JwtUtil.parseJwt().getIdentifier());
        // PnMainActivity's receiver ran DataHelper.didSignIn, then asked for notifications once.
        assertEquals(true, PnPreferences.get("request_notification_over", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void signOutCallsTheStoredProvidersSignOutAndClearsTheAccount() {
        // A Facebook token that never expires, with facebook stored as the login type, so sign-out
        // has to go through Facebook.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-1", Long.MAX_VALUE));
        PnPreferences.put("loginType", "facebook");
        // A jwt whose payload is {"uid":"9"} in base64url between two dotted parts; with
        // privateSigned in configs the account reads as signed in.
        PnPreferences.put("jwt", "e30." + Base64.getUrlEncoder().encodeToString("{\"uid\":\"9\"}".getBytes()) + ".sig");
        PnApplication.configs.put("privateSigned", "true");
        assertNotNull(PnSdk.getAccountInfo2());
        List<Map<String, Object>> seen = receivePassport();
        // Sign-out clears the Facebook token, the account and the login type, then broadcasts once
        // with no account.
        PnSdk.signOut(main);
        idle();
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(PnSdk.getAccountInfo2());
        assertEquals("", PnPreferences.get("loginType", ""));
        assertEquals(1, seen.size());
        assertNull(seen.get(0));
    }
}
