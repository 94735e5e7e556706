/*
 * Runs Alipay and WeChat payments end to end through the SDK's payment screen. The game calls
 * payWithProductID, and the page bridge's pay carries the provider order in its data. The result
 * reaches the game as a PnSDKPaymentNotification broadcast, along with a toast and an AppsFlyer
 * purchase event. Alipay's PayTask returns a primed result on the SDK's pay thread, so the test
 * polls for the broadcast; WeChat answers when WeChatPay.handleIntent runs, as the game's wxapi
 * activity would. setUp enables AppsFlyer with a key and WeChat with app id wx1, and tearDown
 * clears the primed results and configuration so tests do not affect each other.
 */
package com.pn.sdk.payauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.pn.sdk.PnSdk;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.fragments.BaseFragment;
import com.pn.sdk.report.DataHelper;
import com.pn.sdk.util.AppUtils;
import com.pn.sdk.util.PnConfig;
import com.pn.sdk.wechat.WeChatPay;
import com.pn.sdk.wrappWebview.JsApiBridge;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * An Alipay order whose biz_content JSON holds total_amount 9.99; the escaped quotes keep it
     * valid inside the pay message's JSON string, so the SDK receives plain quotes.
     */
    static final String ALIPAY_ORDER = "app_id=1&biz_content={\\\"total_amount\\\":\\\"9.99\\\"}&sign=x";
    /**
     * A WeChat order as JSON text nested in the info string, with its quotes escaped the same way.
     */
    static final String WECHAT_ORDER = "{\\\"appid\\\":\\\"wx1\\\",\\\"partnerid\\\":\\\"p\\\",\\\"prepayid\\\":\\\"wx2\\\","
            + "\\\"package\\\":\\\"Sign=WXPay\\\",\\\"noncestr\\\":\\\"n\\\",\\\"timestamp\\\":\\\"1\\\",\\\"sign\\\":\\\"s\\\"}";

    private Activity game;
    private PnMainActivity screen;
    private WebView page;
    private JsApiBridge bridge;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        resetStandIns();
        AppUtils.lastClickTimestamp = 0;
        PnApplication.configs.put("privateSigned", "true");
        PnConfig.getConfig("appflyer");
        // configJson gets the AppsFlyer key and the WeChat app id before DataHelper.initThirdParty
        // and WeChatPay.init run.
        PnApplication.configJson.put("appflyer", "af-key").put("wechat_appid", "wx1");
        DataHelper.initThirdParty("");
        WeChatPay.init(PnApplication.application);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        PnApplication.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("PnSDKPaymentNotification"), Context.RECEIVER_NOT_EXPORTED);
    }

    private static void resetStandIns() {
        // Clears the primed PayTask result, returns to the online environment and removes the
        // installed WeChat app, so one test's setup never reaches the next.
        PayTask.setNextResult(null);
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        WXAPIFactory.setInstalledApp(null);
    }

    @After
    public void tearDown() {
        resetStandIns();
        PnApplication.configs.remove("privateSigned");
        // configJson is dropped and initThirdParty runs again, so the AppsFlyer key set in setUp
        // does not outlive the test.
        PnApplication.configJson = null;
        DataHelper.initThirdParty("");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game pays; the SDK's payment screen opens and its page shows the wait page and calls the bridge's pay. */
    private void pay(String productId, String data) {
        PnSdk.payWithProductID(game, productId, "payload", "role1", null);
        screen = Robolectric.buildActivity(PnMainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        page = ((BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.navhost_fragment)).getPnWebview();
        bridge = (JsApiBridge) shadowOf(page).getJavascriptInterface("PnSDKNative");
        // The wait message comes first, as the page sends it, so pay runs while the wait page is
        // shown.
        bridge.Method("{\"method\":\"wait\",\"msg\":\"…\",\"seconds\":30}");
        bridge.Method("{\"method\":\"pay\",\"promiseId\":\"5\",\"productid\":\"" + productId + "\",\"data\":" + data + "}");
        idle();
    }

    /** Alipay's PayTask runs on the SDK's pay thread: wait until its result reached the game. */
    private void awaitPaymentBroadcast() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling each time so the result
        // posted back to the main looper is delivered.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, broadcasts.size());
    }

    /** The WeChat app hands its answer to the game's wxapi entry activity, which passes it to the SDK. */
    private static void weChatAnswers() {
        // A fresh activity is handed to handleIntent; the answer delivered is the PayResp primed
        // through WXAPIFactory.setInstalledApp.
        WeChatPay.handleIntent(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
    }

    private void assertPaid(String productId, String orderId, String amount, String message) {
        Intent paid = broadcasts.get(0);
        assertEquals(productId, paid.getStringExtra("productid"));
        assertEquals(orderId, paid.getStringExtra("orderid"));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        boolean tracked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            // An AppsFlyer INFO log line naming af_purchase with the exact revenue counts as
            // tracked; for example, an order with total_amount 9.99 must log "af_revenue=9.99".
            tracked |= item.type == Log.INFO && item.msg.contains("af_purchase") && item.msg.contains("af_revenue=" + amount);
        }
        assertTrue("purchase of " + amount + " tracked", tracked);
    }

    @Test
    public void approvedAlipayOrderNotifiesTheGameAndTracksTheAmount() throws Exception {
        // PayTask is primed with "9000", the result this test treats as an approved order.
        PayTask.setNextResult("9000");
        pay("gem_1", "{\"provider\":\"alipay\",\"orderid\":\"o-1\",\"info\":\"" + ALIPAY_ORDER + "\"}");
        awaitPaymentBroadcast();
        assertPaid("gem_1", "o-1", "9.99", "支付宝支付成功");
        // Alipay results carry an empty nonce extra.
        assertEquals("", broadcasts.get(0).getStringExtra("nonce"));
    }

    @Test
    public void approvedAlipayOrderIsReadWithEncodedValuesAndNotifiesTheGameWithoutAnAmount() throws Exception {
        // biz_content as Alipay sends it, URL-encoded: {"subject":"a=b&c","total_amount":"6.5"}
        PayTask.setNextResult("9000");
        // The encoded = and & inside subject must not end the biz_content field; the amount 6.5 is
        // still read and tracked.
        pay("gem_2", "{\"provider\":\"alipay\",\"orderid\":\"o-6\",\"info\":\"app_id=1&biz_content="
                + "%7B%22subject%22%3A%22a%3Db%26c%22%2C%22total_amount%22%3A%226.5%22%7D&sign=x\"}");
        awaitPaymentBroadcast();
        assertPaid("gem_2", "o-6", "6.5", "支付宝支付成功");

        // no readable amount: the game is still told, and nothing is tracked
        broadcasts.clear();
        ShadowLog.clear();
        // Cleared so the second pay is not throttled as a repeated click.
        AppUtils.lastClickTimestamp = 0;
        PayTask.setNextResult("9000");
        // biz_content is empty and total_amount sits outside it, so no amount is read and nothing
        // is tracked, yet the game is still notified of gem_3.
        pay("gem_3", "{\"provider\":\"alipay\",\"orderid\":\"o-7\",\"info\":\"app_id=1&biz_content=&total_amount=1\"}");
        awaitPaymentBroadcast();
        assertEquals("gem_3", broadcasts.get(0).getStringExtra("productid"));
        assertEquals("支付宝支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").isEmpty());
    }

    @Test
    public void unpaidAlipayOrderInSandboxShowsFailureAndSendsTheFailureBroadcast() throws Exception {
        // mode sandbox switches EnvUtils to the sandbox; with no result primed the order is not
        // paid, giving the failure toast and an empty transactionid.
        pay("gem_1", "{\"provider\":\"alipay\",\"orderid\":\"o-2\",\"mode\":\"sandbox\",\"info\":\"" + ALIPAY_ORDER + "\"}");
        assertTrue(EnvUtils.isSandBox());
        awaitPaymentBroadcast();
        assertEquals("支付宝支付未成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", broadcasts.get(0).getStringExtra("transactionid"));
        assertEquals("o-2", broadcasts.get(0).getStringExtra("orderid"));
    }

    @Test
    public void weChatPayWithoutTheAppGivesTheEmptyNoticeAndTheScreenFinishes() throws Exception {
        // With no WeChat app installed, the pay promise is answered at once with error
        // REQUEST_NATIVE and no broadcast is sent.
        pay("gem_1", "{\"provider\":\"weixin\",\"orderid\":\"o-3\",\"price\":6,\"info\":\"" + WECHAT_ORDER + "\"}");
        String js = shadowOf(page).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:PnSDK.resolvePromise("));
        JSONObject answer = new JSONObject(js.substring("javascript:PnSDK.resolvePromise(".length(), js.length() - 1));
        assertEquals("5", answer.getString("promiseId"));
        assertEquals("REQUEST_NATIVE", answer.getString("error"));
        assertTrue(broadcasts.isEmpty());

        // main.html on a refused pay: the empty notice, the wait page off, then close
        bridge.Method("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\"}");
        bridge.Method("{\"method\":\"wait\",\"msg\":\"\",\"seconds\":0}");
        bridge.Method("{\"method\":\"close\"}");
        idle();
        assertEquals("", broadcasts.get(0).getStringExtra("productid"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void paidWeChatOrderNotifiesTheGameAndTracksThePrice() throws Exception {
        // setInstalledApp makes WeChat appear installed and primes the answer; a default PayResp
        // is treated as paid.
        WXAPIFactory.setInstalledApp(new PayResp());
        pay("gem_6", "{\"provider\":\"weixin\",\"orderid\":\"o-4\",\"price\":6,\"info\":\"" + WECHAT_ORDER + "\"}");
        // Nothing is broadcast until WeChat's answer arrives.
        assertTrue(broadcasts.isEmpty());
        weChatAnswers();
        assertEquals(1, broadcasts.size());
        // The order's price 6 is tracked as revenue "6.0".
        assertPaid("gem_6", "o-4", "6.0", "微信支付成功");
    }

    @Test
    public void cancelledWeChatPayShowsFailureAndSendsTheFailureBroadcast() throws Exception {
        PayResp cancelled = new PayResp();
        // errCode -2 leads to the failure toast and a broadcast with an empty transactionid.
        cancelled.errCode = -2;
        WXAPIFactory.setInstalledApp(cancelled);
        pay("gem_6", "{\"provider\":\"weixin\",\"orderid\":\"o-5\",\"price\":6,\"info\":\"" + WECHAT_ORDER + "\"}");
        weChatAnswers();
        assertEquals("微信支付未成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", broadcasts.get(0).getStringExtra("transactionid"));
    }

    @Test
    public void getTotalAmountIsEmptyWithoutAReadableAmount() {
        // An empty string, a total_amount outside biz_content, and a biz_content without
        // total_amount all give "".
        assertEquals("", AliPayHelper.getTotalAmount(""));
        assertEquals("", AliPayHelper.getTotalAmount("app_id=1&total_amount=9.99"));
        assertEquals("", AliPayHelper.getTotalAmount("total_amount=9.99&biz_content={\"subject\":\"gem\"}"));
    }
}
