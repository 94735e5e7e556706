/*
 * Robolectric tests that run the SDK's billing paths from the game's side, through PnSdk or
 * PnSdkApi, and then play the web page's side by hand. They invoke the JsApiBridge with JSON
 * method calls and read the answer from the last javascript: URL loaded into the page. Store
 * behaviour is set per test through BillingClient's static helpers, and a receiver collects the
 * payment broadcasts in order. Async work is flushed by idling the main looper, so each step has
 * finished before the next assertion.
 */
package com.pn.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.pn.sdk.PnSdk;
import com.pn.sdk.R;
import com.pn.sdk.ShadowPageWebView;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.fragments.BaseFragment;
import com.pn.sdk.util.PnPreferences;
import com.pn.sdk.util.AppUtils;
import com.pn.sdk.wrappWebview.JsApiBridge;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import passport.PassportServer;

/**
 * The shadow makes pages that the SDK builds without showing them reachable through
 * ShadowPageWebView.pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class BillingTest {
    /**
     * The map key for the off-screen products page. The first test asserts the page is absent, and
     * the passport test drives it.
     */
    private static final String PRODUCTS = "file:///android_asset/pnsdk/ui/assets/html/pages/products.html";

    private Activity game;
    private WebView payPage;
    /**
     * Filled in arrival order, for both payment actions, by the receiver registered in setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set by the queryWithProducts callback and left null until the SDK answers, which the
     * passport test checks before the page replies.
     */
    private List<PnProductDetails> products;

    @Before
    public void setUp() {
        // These values are all static and outlive a test, so each one is reset here, before the
        // activity and the receiver are created.
        BillingClient.reset();
        BillingManager.tempOrderId = "";
        BillingManager.skuCache.clear();
        ShadowPageWebView.pages.clear();
        AppUtils.lastClickTimestamp = 0;
        PnApplication.configs.put("privateSigned", "true");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("PnSDKPaymentNotification");
        filter.addAction("PnSDKRequestPaymentNotification");
        // Registered on the application context, so the SDK's broadcasts are seen whichever
        // activity is open. RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        PnApplication.application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private static void idle() {
        // Runs every task already due on the main looper, including PnUiRunner posts and store
        // callbacks. Delayed tasks need idleFor, as in the delayed-check test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game pays; the SDK's payment screen opens and its page's bridge is returned. */
    private JsApiBridge openPaymentPage(String productId) {
        PnSdk.payWithProductID(game, productId, "payload", "role1", null);
        // Robolectric records the started activity instead of launching it, so the test builds
        // PnMainActivity from that intent itself.
        Intent intent = shadowOf(game).getNextStartedActivity();
        PnMainActivity screen = Robolectric.buildActivity(PnMainActivity.class, intent).setup().get();
        BaseFragment page = (BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.navhost_fragment);
        payPage = page.getPnWebview();
        // The payment page's WebView holds the bridge under the name PnSDKNative.
        return (JsApiBridge) shadowOf(payPage).getJavascriptInterface("PnSDKNative");
    }

    /** What the page's PnSDK.resolvePromise received last. */
    private static JSONObject answer(WebView page) throws Exception {
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:PnSDK.resolvePromise("));
        // Cuts off the prefix and the closing parenthesis, so
        // javascript:PnSDK.resolvePromise({"promiseId":"7"}) becomes {"promiseId":"7"}.
        return new JSONObject(url.substring("javascript:PnSDK.resolvePromise(".length(), url.length() - 1));
    }

    private static JSONObject call(JsApiBridge bridge, WebView page, String json) throws Exception {
        bridge.Method(json);
        idle();
        // Reads whatever URL loaded last, so a call that loads nothing new would return the
        // previous answer. The tests use distinct promiseIds to tell the answers apart.
        return answer(page);
    }

    private List<Purchase> ownedInapp() {
        List<Purchase> owned = new ArrayList<>();
        // A second client reports which in-app purchases are still owned, which is how the tests
        // see whether a purchase was consumed.
        BillingClient store = BillingClient.newBuilder(game).setListener((r, p) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                store.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                        (r, list) -> owned.addAll(list));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Idling lets the connection and query callbacks fill the list before it is returned.
        idle();
        return owned;
    }

    @Test
    public void queryWithProductsMergesInappAndSubscriptions() throws Exception {
        // Prices are in micros: 19990000 / 1,000,000 = 19.99, which the assertions expect both as
        // price and as "$19.99".
        BillingClient.addProduct("gem_1", "inapp", 19990000L, "USD");
        BillingClient.addProduct("vip_month", "subs", 4990000L, "USD");

        // "unknown" matches neither product and is left out. The result lists the in-app product
        // before the subscription.
        PnSdk.queryWithProducts(game, Arrays.asList("gem_1", "vip_month", "unknown"), list -> products = list);
        idle();

        assertEquals(2, products.size());
        JSONObject gem = new JSONObject(products.get(0).toString());
        assertEquals("gem_1", gem.getString("productId"));
        assertEquals(19.99, gem.getDouble("price"), 0);
        assertEquals(19990000L, gem.getLong("price_amount_micros"));
        assertEquals("$19.99", gem.getString("displayPrice"));
        JSONObject vip = new JSONObject(products.get(1).toString());
        assertEquals("subs", vip.getString("type"));
        assertEquals(4.99, vip.getDouble("price"), 0);
        // In this case the products page is never loaded.
        assertNull(ShadowPageWebView.pages.get(PRODUCTS));
    }

    @Test
    public void idsThePlayStoreLacksAnswerWithThePassportCataloguePrices() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // stored URL.
        HttpServer passport = PassportServer.start(0, Paths.get("stubs/passport/products.csv"));
        try {
            // The page reads this stored JSON back through the bridge's get call at step 2 below.
            PnPreferences.put("localConfigJson", new JSONObject()
                    .put("passport", "http://127.0.0.1:" + passport.getAddress().getPort() + "/passport").toString());
            PnSdk.queryWithProducts(game, Arrays.asList("gem_2", "unknown"), list -> products = list);
            idle();

            // products.html, as its script calls the bridge and fetches the catalogue
            WebView page = ShadowPageWebView.pages.get(PRODUCTS);
            ShadowWebView browser = shadowOf(page);
            // The page is recorded but never shown, so its load-finished event is fired by hand.
            browser.getWebViewClient().onPageFinished(page, PRODUCTS);
            JsApiBridge bridge = (JsApiBridge) browser.getJavascriptInterface("PnSDKNative");
            // pageData returns the ids to price, in the order queryWithProducts received them.
            JSONArray ids = call(bridge, page, "{\"method\":\"pageData\",\"promiseId\":\"1\"}")
                    .getJSONObject("result").getJSONArray("productIdentifiers");
            assertEquals("[\"gem_2\",\"unknown\"]", ids.toString());
            String url = call(bridge, page, "{\"method\":\"get\",\"key\":\"localConfigJson\",\"persistence\":true,\"promiseId\":\"2\"}")
                    .getJSONObject("result").getString("passport").replaceAll("/passport$", "/products");
            JSONArray known = new JSONArray();
            try (InputStream in = new URL(url).openStream()) {
                JSONArray catalogue = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < catalogue.length(); i++) {
                    // Matching the quoted id keeps partial names out. Against ["gem_2","unknown"]
                    // a productid of gem_2 matches "\"gem_2\"", while gem_ or gem_20 would not.
                    if (ids.toString().contains("\"" + catalogue.getJSONObject(i).getString("productid") + "\"")) {
                        known.put(catalogue.getJSONObject(i));
                    }
                }
            }
            // The SDK is still waiting for the page, so the game's callback has not run.
            assertNull(products);
            // The page hands back the matched catalogue rows with locale en_US, and after this the
            // callback fires.
            bridge.Method(new JSONObject().put("method", "products").put("products", known.toString()).put("locale", "en_US").toString());
            idle();
        } finally {
            // Stopped even when an assertion fails, so the server does not outlive the test.
            passport.stop(0);
        }

        // Only gem_2 appears in the catalogue. Its price of 30, currency and "$30.00" display
        // string come from that row, and unknown is dropped.
        assertEquals(1, products.size());
        JSONObject gem = new JSONObject(products.get(0).toString());
        assertEquals("gem_2", gem.getString("productId"));
        assertEquals(30.0, gem.getDouble("price"), 0);
        assertEquals("USD", gem.getString("price_currency_code"));
        assertEquals("$30.00", gem.getString("displayPrice"));
    }

    @Test
    public void approvedPaymentReachesPageAndFinishConsumesIt() throws Exception {
        BillingClient.addProduct("gem_1", "inapp", 19990000L, "USD");
        // Makes the next purchase flow succeed; without it, as in the next test, pay answers with
        // an error.
        BillingClient.approveNextPurchase();
        JsApiBridge bridge = openPaymentPage("gem_1");

        JSONObject paid = call(bridge, payPage, "{\"method\":\"pay\",\"promiseId\":\"7\",\"productid\":\"gem_1\"}");

        assertEquals("7", paid.getString("promiseId"));
        JSONObject purchase = paid.getJSONObject("result");
        assertEquals("gem_1", purchase.getString("productid"));
        // The receipt is itself a JSON string, and it carries the signature field.
        assertTrue(new JSONObject(purchase.getString("receipt")).has("INAPP_DATA_SIGNATURE"));
        String token = purchase.getString("purchasetoken");
        String transactionId = purchase.getString("transactionid");
        // Paid but not yet finished, the purchase is still owned.
        assertEquals(1, ownedInapp().size());

        // Passes back the token and transaction id from the pay answer. This call answers no
        // promise, so the test checks the store afterwards instead of the page.
        bridge.Method("{\"method\":\"finishTransaction\",\"productid\":\"gem_1\",\"purchasetoken\":\"" + token
                + "\",\"transactionid\":\"" + transactionId + "\",\"price\":\"19.99\",\"currency\":\"USD\"}");
        idle();
        assertTrue(ownedInapp().isEmpty());

        // data is a JSON object encoded as a string inside the call's JSON, which is why it is
        // escaped twice. The broadcast extras are taken from its fields.
        bridge.Method("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\",\"data\":\"{\\\"productid\\\":"
                + "\\\"gem_1\\\",\\\"nonce\\\":\\\"n1\\\",\\\"orderid\\\":\\\"o1\\\",\\\"transactionid\\\":\\\""
                + transactionId + "\\\"}\"}");
        idle();
        // The last broadcast is the one produced by this notify.
        Intent notice = broadcasts.get(broadcasts.size() - 1);
        assertEquals("PnSDKPaymentNotification", notice.getAction());
        assertEquals("gem_1", notice.getStringExtra("productid"));
        assertEquals(transactionId, notice.getStringExtra("transactionid"));
    }

    @Test
    public void unpaidPaymentGivesPageItsError() throws Exception {
        BillingClient.addProduct("gem_1", "inapp", 19990000L, "USD");
        JsApiBridge bridge = openPaymentPage("gem_1");

        // An unapproved flow is answered with an error instead of a result, and nothing is left
        // owned.
        JSONObject cancelled = call(bridge, payPage, "{\"method\":\"pay\",\"promiseId\":\"7\",\"productid\":\"gem_1\"}");

        assertEquals("7", cancelled.getString("promiseId"));
        assertFalse(cancelled.has("result"));
        assertEquals("", cancelled.getString("error"));
        assertTrue(ownedInapp().isEmpty());

        // main.html then looks among the pending purchases, through the same bridge
        JSONObject pending = call(bridge, payPage, "{\"method\":\"getPendingTransactions\",\"promiseId\":\"8\"}");
        assertEquals("8", pending.getString("promiseId"));
        // With no pending purchase, result is JSON null rather than an empty array.
        assertTrue(pending.isNull("result"));
    }

    @Test
    public void unconsumedPurchaseFoundOnReturnRequestsPayment() throws Exception {
        BillingClient.addProduct("gem_1", "inapp", 19990000L, "USD");
        BillingClient.approveNextPurchase();
        JsApiBridge bridge = openPaymentPage("gem_1");
        call(bridge, payPage, "{\"method\":\"pay\",\"promiseId\":\"7\",\"productid\":\"gem_1\"}");
        PnApplication.inForeground = true;

        // The purchase whose flow just ended is still in hand: the first check skips it.
        PnSdkApi.queryPurchaseDelayed(game);
        // idleFor moves the looper clock ahead by 3 seconds, so the delayed check runs within the
        // test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(broadcasts.isEmpty());

        PnSdkApi.queryPurchaseDelayed(game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // On the second check the still-unconsumed purchase triggers exactly one payment request,
        // with exchange set to true.
        assertEquals(1, broadcasts.size());
        assertEquals("PnSDKRequestPaymentNotification", broadcasts.get(0).getAction());
        assertEquals("gem_1", broadcasts.get(0).getStringExtra("productid"));
        assertTrue(broadcasts.get(0).getBooleanExtra("exchange", false));

        // The same lookup that answered null in the previous test now lists the unconsumed
        // purchase.
        JSONObject pending = call(bridge, payPage, "{\"method\":\"getPendingTransactions\",\"promiseId\":\"8\"}");
        assertEquals("gem_1", pending.getJSONArray("result").getJSONObject(0).getString("productid"));
    }

    @Test
    public void productLookupAndPayMapResponseCodes() throws Exception {
        BillingClient.addProduct("gem_1", "inapp", 19990000L, "USD");
        JsApiBridge bridge = openPaymentPage("gem_1");

        JSONObject product = call(bridge, payPage, "{\"method\":\"getProduct\",\"promiseId\":\"1\",\"productid\":\"gem_1\"}");
        // getProduct answers with the product's price data, checked here through its currency.
        assertEquals("USD", product.getJSONObject("result").getString("currency"));

        // Each failNextCall affects only the next store call. The same code 5 gives "08" for pay
        // but "10" for getProduct, so the error string depends on both the method and the code.
        BillingClient.failNextCall(-1);
        assertEquals("12", call(bridge, payPage, "{\"method\":\"pay\",\"promiseId\":\"2\",\"productid\":\"gem_1\"}").getString("error"));
        BillingClient.failNextCall(5);
        assertEquals("08", call(bridge, payPage, "{\"method\":\"pay\",\"promiseId\":\"3\",\"productid\":\"gem_1\"}").getString("error"));
        BillingClient.failNextCall(5);
        assertEquals("10", call(bridge, payPage, "{\"method\":\"getProduct\",\"promiseId\":\"4\",\"productid\":\"gem_1\"}").getString("error"));
        // An id the store lacks is answered with its promiseId and without an error key.
        JSONObject missing = call(bridge, payPage, "{\"method\":\"pay\",\"promiseId\":\"5\",\"productid\":\"gem_9\"}");
        assertEquals("5", missing.getString("promiseId"));
        assertFalse(missing.has("error"));
    }

    @Test
    public void timeoutDuringMissedOrderCheckFailsTheNextLookupOnce() throws Exception {
        BillingClient.addProduct("gem_1", "inapp", 19990000L, "USD");
        JsApiBridge bridge = openPaymentPage("gem_1");

        BillingClient.failNextCall(-3);
        // The injected failure hits the pending-purchase lookup, which answers with an empty error
        // string.
        assertEquals("", call(bridge, payPage, "{\"method\":\"getPendingTransaction\",\"promiseId\":\"1\"}").getString("error"));

        // The lookup straight after it also fails, with an empty error and no result.
        JSONObject failed = call(bridge, payPage, "{\"method\":\"getProduct\",\"promiseId\":\"2\",\"productid\":\"gem_1\"}");
        assertEquals("2", failed.getString("promiseId"));
        assertEquals("", failed.getString("error"));
        assertFalse(failed.has("result"));

        // A third lookup succeeds, so the extra failure happens only once.
        JSONObject found = call(bridge, payPage, "{\"method\":\"getProduct\",\"promiseId\":\"3\",\"productid\":\"gem_1\"}");
        assertEquals("gem_1", found.getJSONObject("result").getString("productid"));
    }
}
