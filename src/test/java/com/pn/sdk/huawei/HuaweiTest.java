/*
 * Exercises the Huawei channel: product queries and purchases through IapClient, and account
 * sign-in through AccountAuthManager. These are reached either from PnSdk calls or from the page
 * bridge of PnMainActivity. setUp sets the OS brand to HarmonyOS, saves the huawei_test channel,
 * adds two products to IapClient's catalogue and consumes anything an earlier test left owned, so
 * each test starts with no pending purchases. Results come back as a page sees them: promise
 * answers are javascript: URLs loaded into the page's web view, and payment notices are broadcasts
 * captured in broadcasts. Huawei's own screens are simulated by taking the activity started for
 * result and returning RESULT_OK to it.
 */
package com.pn.sdk.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.system.BuildEx;
import com.pn.sdk.PnSdk;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.billing.PnProductDetails;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.fragments.BaseFragment;
import com.pn.sdk.util.AppUtils;
import com.pn.sdk.util.PnPreferences;
import com.pn.sdk.wrappWebview.JsApiBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** On a HarmonyOS device with the Huawei channel saved, as initSdk saves it. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiTest {
    /**
     * Prefix of the URL that answers a promise; answer() strips it and the closing parenthesis to
     * get the JSON.
     */
    private static final String RESOLVE = "javascript:PnSDK.resolvePromise(";

    private Activity game;
    private PnMainActivity screen;
    private WebView page;
    private List<PnProductDetails> products;
    /**
     * Filled by the receiver registered in setUp with both payment requests and payment notices,
     * in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        BuildEx.setOsBrand("harmony");
        PnPreferences.put("channel", "huawei_test");
        // Prices are given in micro-units: 6000000 becomes 6.0 in the product details, as the
        // query test checks.
        IapClient.addProduct("coins_60", "60 Coins", 6000000, "CNY");
        IapClient.addProduct("coins_300", "300 Coins", 30000000, "CNY");
        // Cleared so click and login times left by an earlier test do not throttle this test's
        // first pay or sign-in.
        AppUtils.lastClickTimestamp = 0;
        AppUtils.lastLoginTime = 0;
        PnApplication.configs.put("privateSigned", "true"); // paying needs a signed-in player
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Purchases that an earlier test left owned are consumed first.
        BillingService.getInstance().queryPurchases(game, purchases -> {
            for (int i = 0; i < purchases.length(); i++) {
                BillingService.getInstance().consume(game, purchases.optJSONObject(i).optString("purchasetoken"));
            }
        });
        idle();
        IntentFilter filter = new IntentFilter("PnSDKRequestPaymentNotification");
        filter.addAction("PnSDKPaymentNotification");
        PnApplication.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // The brand is static and set per test; restoring android keeps other test classes off the
        // HarmonyOS path.
        BuildEx.setOsBrand("android");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the SDK's screen as the game's call does and returns its page's bridge. */
    private JsApiBridge open(Intent intent) {
        screen = Robolectric.buildActivity(PnMainActivity.class, intent).setup().get();
        // The page shown in navhost_fragment; promise answers appear as its web view's last loaded
        // URL.
        BaseFragment fragment = (BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.navhost_fragment);
        page = fragment.getPnWebview();
        return (JsApiBridge) shadowOf(page).getJavascriptInterface("PnSDKNative");
    }

    private JsApiBridge openPaymentPage(String productId) {
        // payWithProductID only starts an intent from the game, which open replays into a new
        // PnMainActivity.
        PnSdk.payWithProductID(game, productId, "payload", "role1", null);
        return open(shadowOf(game).getNextStartedActivity());
    }

    private JSONObject answer() throws Exception {
        String url = shadowOf(page).getLastLoadedUrl();
        // Fails with the actual URL as its message when the last load was not a promise answer,
        // for example when the bridge refused a call without answering.
        assertTrue(url, url.startsWith(RESOLVE));
        return new JSONObject(url.substring(RESOLVE.length(), url.length() - 1));
    }

    private JSONObject call(JsApiBridge bridge, String json) throws Exception {
        bridge.Method(json);
        idle();
        return answer();
    }

    /** The Huawei screen that the SDK opened (cashier, sign-in) closes, and its result comes back to PnMainActivity. */
    private void huaweiScreenCloses() {
        // Takes the activity the SDK launched for result (cashier or sign-in) and returns
        // RESULT_OK with an empty intent, so the outcome depends only on what IapClient or
        // AccountAuthManager was primed with.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    private void buy(JsApiBridge bridge, String productId, String promiseId) {
        // Without this approval the cashier declines, as the declined-purchase test relies on.
        IapClient.approveNextPurchase();
        bridge.Method("{\"method\":\"pay\",\"promiseId\":\"" + promiseId + "\",\"productid\":\"" + productId + "\"}");
        idle();
        huaweiScreenCloses();
    }

    @Test
    public void queryWithProductsAnswersFromHuaweiCatalogue() throws Exception {
        PnSdk.queryWithProducts(game, Arrays.asList("coins_60", "unknown"), list -> products = list);
        idle();

        // The unknown id is dropped rather than reported, so two requested ids give one product.
        assertEquals(1, products.size());
        JSONObject coins = new JSONObject(products.get(0).toString());
        assertEquals("coins_60", coins.getString("productId"));
        // 6000000 micro-units from setUp become 6.0, and the delta of 0 demands that exact value.
        assertEquals(6.0, coins.getDouble("price"), 0);
        assertEquals("CNY", coins.getString("price_currency_code"));
    }

    /** main.html after pay: the cashier's answer carries no purchase, so the page looks among the pending ones. */
    private JSONArray pendingAfterPay(JsApiBridge bridge) throws Exception {
        JSONObject paid = answer();
        assertEquals("7", paid.getString("promiseId"));
        // The pay answer has no result, so the page has to find the purchase itself through
        // getPendingTransactions, sent with promise id 8.
        assertFalse(paid.has("result"));
        return call(bridge, "{\"method\":\"getPendingTransactions\",\"promiseId\":\"8\"}").getJSONArray("result");
    }

    @Test
    public void paidPurchaseBesideAnOlderOwnedOneReachesTheGameAndIsConsumed() throws Exception {
        BuildEx.setOsBrand("android"); // the Huawei channel on a phone without HarmonyOS
        // This first purchase is bought but never finished, so it stays owned as the older
        // purchase; clearing lastClickTimestamp afterwards lets the second pay through the click
        // throttle.
        buy(openPaymentPage("coins_60"), "coins_60", "1"); // a run that ended before its purchase was finished
        AppUtils.lastClickTimestamp = 0;
        JsApiBridge bridge = openPaymentPage("coins_300");
        buy(bridge, "coins_300", "7");

        JSONArray pending = pendingAfterPay(bridge);
        // Both purchases are pending with the older one first, so the new coins_300 is at index 1.
        assertEquals(2, pending.length());
        JSONObject purchase = pending.getJSONObject(1);
        assertEquals("coins_300", purchase.getString("productid"));
        assertTrue(new JSONObject(purchase.getString("receipt")).has("INAPP_PURCHASE_DATA"));
        String transactionId = purchase.getString("transactionid");
        // finishTransaction consumes the purchase by its token, then notify sends the page's data
        // on as the PnSDKPaymentNotification broadcast, each JSON field becoming an extra.
        bridge.Method("{\"method\":\"finishTransaction\",\"productid\":\"coins_300\",\"purchasetoken\":\""
                + purchase.getString("purchasetoken") + "\",\"transactionid\":\"" + transactionId
                + "\",\"price\":\"30\",\"currency\":\"CNY\"}");
        bridge.Method("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\",\"data\":\"{\\\"productid\\\":"
                + "\\\"coins_300\\\",\\\"nonce\\\":\\\"n1\\\",\\\"orderid\\\":\\\"" + transactionId
                + "\\\",\\\"transactionid\\\":\\\"" + transactionId + "\\\"}\"}");
        idle();

        assertEquals(1, broadcasts.size());
        assertEquals("PnSDKPaymentNotification", broadcasts.get(0).getAction());
        assertEquals("coins_300", broadcasts.get(0).getStringExtra("productid"));
        assertEquals(transactionId, broadcasts.get(0).getStringExtra("orderid"));
        assertEquals(transactionId, broadcasts.get(0).getStringExtra("transactionid"));
        // After consuming, only the older coins_60 is still owned.
        JSONArray owned = call(bridge, "{\"method\":\"getPendingTransactions\",\"promiseId\":\"9\"}").getJSONArray("result");
        assertEquals(1, owned.length());
        assertEquals("coins_60", owned.getJSONObject(0).getString("productid"));
    }

    @Test
    public void declinedPurchaseOnTheHuaweiChannelGivesTheEmptyNotice() throws Exception {
        BuildEx.setOsBrand("android");
        JsApiBridge bridge = openPaymentPage("coins_60");
        // No approveNextPurchase here, so the cashier declines and nothing becomes pending.
        bridge.Method("{\"method\":\"pay\",\"promiseId\":\"7\",\"productid\":\"coins_60\"}");
        idle();
        huaweiScreenCloses();

        assertEquals(0, pendingAfterPay(bridge).length());
        // A notify without data still broadcasts, with an empty productid.
        bridge.Method("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\"}");
        idle();
        assertEquals(1, broadcasts.size());
        assertEquals("PnSDKPaymentNotification", broadcasts.get(0).getAction());
        assertEquals("", broadcasts.get(0).getStringExtra("productid"));
    }

    @Test
    public void unknownProductAnswersPageWithoutCashier() throws Exception {
        JsApiBridge bridge = openPaymentPage("gem_9");

        // gem_9 is not in the catalogue, so pay answers promise 7 without launching the cashier.
        JSONObject failed = call(bridge, "{\"method\":\"pay\",\"promiseId\":\"7\",\"productid\":\"gem_9\"}");

        assertEquals("7", failed.getString("promiseId"));
        // the last screen started is the payment page itself (no request code), not the cashier
        assertEquals(-1, shadowOf(screen).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void ownedPurchaseFoundOnReturnRequestsPayment() throws Exception {
        // Leaves coins_300 owned and unfinished; the signed-in and foreground flags are then set
        // again for the delayed query.
        buy(openPaymentPage("coins_300"), "coins_300", "1");
        PnApplication.configs.put("privateSigned", "true");
        PnApplication.inForeground = true;

        // The query runs after a delay; idling three seconds lets it find the owned purchase and
        // broadcast a payment request with exchange set to true.
        PnSdkApi.queryPurchaseDelayed(game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(1, broadcasts.size());
        assertEquals("coins_300", broadcasts.get(0).getStringExtra("productid"));
        assertTrue(broadcasts.get(0).getBooleanExtra("exchange", false));
    }

    @Test
    public void huaweiSignInAnswersOpenIdAndSignOutClearsIt() throws Exception {
        // The sign-in screen, as PnSdk.signIn2 opens it.
        JsApiBridge bridge = open(new Intent(game, PnMainActivity.class));
        // Primes the next sign-in to succeed with this open id; the cancelled test omits it and
        // gets no account.
        AccountAuthManager.setNextSignIn("hw-open-1");

        bridge.Method("{\"method\":\"login\",\"promiseId\":\"3\",\"provider\":\"huawei\",\"extra\":\"\"}");
        idle();
        huaweiScreenCloses();

        JSONObject signedIn = answer();
        assertEquals("3", signedIn.getString("promiseId"));
        assertEquals("hw-open-1", signedIn.getJSONObject("result").getString("openid"));
        assertNotNull(AccountAuthManager.getAuthResult());

        // signOut clears the auth result the sign-in stored.
        PnSdk.signOut(game);
        idle();
        assertNull(AccountAuthManager.getAuthResult());
    }

    @Test
    public void cancelledHuaweiSignInAnswersPageWithoutAccount() throws Exception {
        JsApiBridge bridge = open(new Intent(game, PnMainActivity.class));

        bridge.Method("{\"method\":\"login\",\"promiseId\":\"3\",\"provider\":\"huawei\",\"extra\":\"\"}");
        idle();
        huaweiScreenCloses();

        JSONObject cancelled = answer();
        assertEquals("3", cancelled.getString("promiseId"));
        assertFalse(cancelled.has("result"));
    }

    @Test
    public void huaweiSignInOffHarmonyOsIsRefusedWithoutAnswer() {
        // Off HarmonyOS the huawei provider is refused before any screen starts and the promise
        // gets no answer, so the page's last URL stays what it was before the call.
        BuildEx.setOsBrand("android");
        JsApiBridge bridge = open(new Intent(game, PnMainActivity.class));
        String before = shadowOf(page).getLastLoadedUrl();

        bridge.Method("{\"method\":\"login\",\"promiseId\":\"3\",\"provider\":\"huawei\",\"extra\":\"\"}");
        idle();

        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(before, shadowOf(page).getLastLoadedUrl());
    }
}
