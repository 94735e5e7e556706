/*
 * Robolectric tests drive the SDK's core jobs in the two ways a game uses them: static PnSdk
 * calls, and JSON messages that the web page hands to JsApiBridge.Method. Each test starts from an
 * empty PnApplication.configs and a fresh GameActivity that holds its own PnWebView and bridge. A
 * bridge answer is read by idling the main looper and then parsing the last javascript: URL the
 * web view loaded, so every page message goes through call before its answer is checked. Sign-in
 * is also played out through the page, by saving a fake JWT and the privateSigned flag.
 */
package com.pn.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.pn.sdk.PnSdk;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * Empty activity that hosts the web view and takes the SDK's calls in place of a game screen.
     */
    public static class GameActivity extends Activity {
    }

    private Activity game;
    private PnWebView webView;
    private JsApiBridge bridge;

    @Before
    public void setUp() {
        // configs is static, so it is emptied before each test to keep one test's entries out of
        // the next.
        PnApplication.configs.clear();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        webView = new PnWebView(game);
        bridge = new JsApiBridge(webView, null);
    }

    /** The page's call; returns the JSON that the page's PnSDK.resolvePromise receives, or null. */
    private JSONObject call(String json) throws Exception {
        bridge.Method(json);
        // Runs anything posted to the main looper, so an answer the bridge sends from there is
        // loaded before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow keeps the last URL given to loadUrl. A message that answers nothing therefore
        // gives null only if no earlier call in the same test loaded a URL; otherwise the earlier
        // answer comes back.
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url == null) {
            return null;
        }
        String prefix = "javascript:PnSDK.resolvePromise(";
        assertTrue(url, url.startsWith(prefix));
        // Cuts off the prefix and the final parenthesis, so
        // "javascript:PnSDK.resolvePromise({...})" leaves "{...}"; the argument must therefore be
        // a single JSON object.
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }

    /**
     * Builds a token shaped header.payload.signature where only the payload carries data, encoded
     * URL-safe with no padding or line breaks, as JWT segments are; the payload {"uid":"u1"} gives
     * "h.eyJ1aWQiOiJ1MSJ9.s".
     */
    private static String jwt(String payload) {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return "h." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".s";
    }

    private void signInThroughPage(String token) throws Exception {
        // The token is saved persistently and privateSigned only for the session; the tests treat
        // this pair of saves as a sign-in.
        call("{\"method\":\"save\",\"key\":\"jwt\",\"value\":\"" + token + "\",\"persistence\":true}");
        call("{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");
    }

    @Test
    public void startWithAppIdSavesTheAppSettingsAndMarksANewDevice() {
        // The channel "gp" is expected back as "gp_android", and the first start marks the device
        // as new with the integer 1.
        PnSdk.startWithAppID(game, "app1", "key1", "gp", "en");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("app1", PnPreferences.get("appid", null));
        assertEquals("key1", PnPreferences.get("appkey", null));
        assertEquals("gp_android", PnPreferences.get("channel", null));
        assertEquals("en", PnPreferences.get("langid", null));
        assertEquals(1, PnPreferences.get("new", null));

        // A repeat start with an empty channel stores "" with no suffix added, and new drops to 0.
        PnSdk.startWithAppID(game, "app1", "key1", "", "en");
        assertEquals("", PnPreferences.get("channel", null));
        assertEquals(0, PnPreferences.get("new", null));
    }

    @Test
    public void accountInfoComesFromTheStoredJwtUntilSignOut() throws Exception {
        signInThroughPage(jwt("{\"uid\":\"u1\",\"age\":\"18\",\"guest\":true,\"idmd5\":\"m5\"}"));
        // A session-only save of privateAntiAStatus is expected under the key aa-status in the
        // account map.
        call("{\"method\":\"save\",\"key\":\"privateAntiAStatus\",\"value\":\"restricted\",\"persistence\":false}");

        Map<String, Object> info = PnSdk.getAccountInfo2();
        assertEquals("u1", info.get("uid"));
        // Claims come back converted: age "18" becomes the integer 18 and guest true becomes 1.
        assertEquals(18, info.get("age"));
        assertEquals(1, info.get("guest"));
        assertEquals("m5", info.get("idmd5"));
        assertEquals("restricted", info.get("aa-status"));

        PnSdk.signOut(game);
        // The looper runs before the checks so that posted sign-out work, such as the "BYE" toast,
        // has happened; after that the account is null and the stored jwt is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PnSdk.getAccountInfo2());
        assertNull(PnPreferences.get("jwt", null));
        assertEquals("BYE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedJwtGivesNoAccount() throws Exception {
        signInThroughPage("not-a-jwt");
        // A token with no dot-separated parts must give null rather than throw.
        assertNull(PnSdk.getAccountInfo2());
    }

    @Test
    public void paramsAnswerWithDeviceAppAndCachedValues() throws Exception {
        PnSdk.startWithAppID(game, "app1", "key1", "gp", "en");
        call("{\"method\":\"save\",\"key\":\"privateRoleName\",\"value\":\"hero\",\"persistence\":false}");

        // promiseId "7" must come back unchanged so the page can match the answer to its pending
        // promise.
        JSONObject answer = call("{\"method\":\"params\",\"promiseId\":\"7\"}");
        assertEquals("7", answer.getString("promiseId"));
        JSONObject params = answer.getJSONObject("result");
        assertEquals("app1", params.getString("appid"));
        assertEquals("gp_android", params.getString("channel"));
        assertEquals("en", params.getString("l"));
        assertEquals(game.getPackageName(), params.getString("bundleid"));
        assertEquals(AppUtils.getGuid(), params.getString("guid"));
        assertFalse(params.getString("deviceid").isEmpty());
        // new is sent to the page as the string "1", while PnPreferences holds the integer 1.
        assertEquals("1", params.getString("new"));
        assertEquals("hero", params.getString("privateRoleName"));
        assertEquals(PnPreferences.get("firebaseToken", null), params.getString("fcmToken"));
        assertTrue(params.getBoolean("fcmenabled"));
    }

    @Test
    public void getAndSaveHonourPersistence() throws Exception {
        call("{\"method\":\"save\",\"key\":\"k\",\"value\":\"kept\",\"persistence\":true}");
        call("{\"method\":\"save\",\"key\":\"c\",\"value\":\"cached\",\"persistence\":false}");
        call("{\"method\":\"save\",\"key\":\"n\",\"value\":5,\"persistence\":true}");
        call("{\"method\":\"save\",\"key\":\"d\",\"value\":\"no flag\"}");

        assertEquals("kept", call("{\"method\":\"get\",\"key\":\"k\",\"persistence\":true,\"promiseId\":\"1\"}").getString("result"));
        // Without the persistence flag, get looks only at session values, so the persistent k is
        // not found and the answer has no result field.
        assertFalse(call("{\"method\":\"get\",\"key\":\"k\",\"promiseId\":\"2\"}").has("result"));
        assertEquals("cached", call("{\"method\":\"get\",\"key\":\"c\",\"promiseId\":\"3\"}").getString("result"));
        // A numeric value saved persistently comes back as the string "5".
        assertEquals("5", call("{\"method\":\"get\",\"key\":\"n\",\"persistence\":true,\"promiseId\":\"4\"}").getString("result"));
        // A save without the persistence flag behaves like persistence false and is found by a
        // plain get.
        assertEquals("no flag", call("{\"method\":\"get\",\"key\":\"d\",\"promiseId\":\"7\"}").getString("result"));

        // a null value removes the key: persistent get then answers the page's default
        call("{\"method\":\"save\",\"key\":\"k\",\"value\":null,\"persistence\":true}");
        assertEquals("dflt", call("{\"method\":\"get\",\"key\":\"k\",\"defaultvalue\":\"dflt\",\"persistence\":true,\"promiseId\":\"5\"}").getString("result"));
        call("{\"method\":\"save\",\"key\":\"c\",\"value\":null,\"persistence\":false}");
        assertFalse(call("{\"method\":\"get\",\"key\":\"c\",\"promiseId\":\"6\"}").has("result"));
    }

    @Test
    public void toastShowsTheTranslationOrTheKeyItself() throws Exception {
        // The translation map travels as a JSON string inside the message, which is why its quotes
        // are escaped twice.
        call("{\"method\":\"tranlates\",\"json\":\"{\\\"ERROR_NOT_LOGIN\\\":\\\"请先登录\\\"}\"}");
        call("{\"method\":\"toast\",\"msg\":\"ERROR_NOT_LOGIN\"}");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        call("{\"method\":\"toast\",\"msg\":\"UNKNOWN_KEY\"}");
        assertEquals("UNKNOWN_KEY", ShadowToast.getTextOfLatestToast());

        // androidToast shows msg unchanged even though a translation for it is loaded.
        call("{\"method\":\"androidToast\",\"msg\":\"ERROR_NOT_LOGIN\"}");
        assertEquals("ERROR_NOT_LOGIN", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipboardWriteThenReadGivesTheTextBack() throws Exception {
        // A message with data writes the clipboard; one without data reads it and answers with the
        // text.
        call("{\"method\":\"clipboard\",\"data\":\"copied text\",\"promiseId\":\"1\"}");
        JSONObject answer = call("{\"method\":\"clipboard\",\"promiseId\":\"2\"}");
        assertEquals("2", answer.getString("promiseId"));
        assertEquals("copied text", answer.getString("result"));
    }

    @Test
    public void readFileAnswersBase64OrNothingWhenMissing() throws Exception {
        // The bridge receives the name and the extension separately; the file written here is
        // filesDir/shot.png.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        JSONObject answer = call("{\"method\":\"readFile\",\"path\":\"shot\",\"ext\":\"png\",\"promiseId\":\"1\"}");
        // The bytes 1, 2, 3 encode in Base64 as "AQID".
        assertEquals("AQID", answer.getString("result"));

        answer = call("{\"method\":\"readFile\",\"path\":\"missing\",\"ext\":\"png\",\"promiseId\":\"2\"}");
        // A missing file still gets an answer, only without a result field.
        assertFalse(answer.has("result"));
    }

    @Test
    public void setLanguageSwitchesTheAppLocale() {
        PnSdk.setLanguage("fr");
        assertEquals("fr", PnPreferences.get("langid", null));
        assertEquals("fr", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void requestingGrantedOrUndeclaredPermissions() {
        final int[] successes = {0};
        PermissionListener listener = new PermissionListener() {
            @Override
            public void onSuccess() {
                successes[0]++;
            }

            @Override
            public void onDenied() {
            }
        };
        // not declared in the manifest: nothing is asked and no page opens
        PnSdk.requestPermissions(game, listener, false, Manifest.permission.READ_CONTACTS);
        // getNextStartedActivity is null when no activity was started, which is how these tests
        // see that no permission page opened.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(0, successes[0]);

        // declared and already granted: answered at once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PnSdk.requestPermissions(game, listener, false, Manifest.permission.CAMERA);
        assertEquals(1, successes[0]);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void authorizeDeepLinkOpensAPassportHostUrlWithTheJwtWhenSignedIn() throws Exception {
        String token = jwt("{\"uid\":\"u1\"}");
        signInThroughPage(token);
        // Derives an auth URL on the configured passport host by replacing /passport with /auth,
        // so it passes the host check.
        String auth = PnConfig.getConfig("passport").replace("/passport", "/auth");
        PnMainActivity main = Robolectric.buildActivity(PnMainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("pnsdk://open?action=authorizeIntent&url=" + Uri.encode(auth)))).setup().get();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("openUrl", started.getStringExtra("type"));
        // The token is appended raw after "?&jwt=", giving auth + "?&jwt=h.eyJ1aWQiOiJ1MSJ9.s" for
        // the token above.
        assertEquals(auth + "?&jwt=" + token, started.getBundleExtra("bundle").getString("url"));

        // a url on any other host gets no jwt and is not opened
        main = Robolectric.buildActivity(PnMainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("pnsdk://open?action=authorizeIntent&url=https%3A%2F%2Fexample.com%2Fauth"))).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The activity must finish itself when it has nothing to open.
        assertTrue(main.isFinishing());
    }
}
