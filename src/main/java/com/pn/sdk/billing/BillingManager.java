/*
 * Wraps a Play Billing BillingClient for one Activity: it queries product details and existing
 * purchases, launches the purchase flow, acknowledges and consumes purchases, and passes results
 * to a BillingListener. Most operations go through runWhenConnected, which rebuilds a released
 * client and, when the client is not ready, connects it before running the task. Purchase results
 * come back in onPurchasesUpdated, which handles only the first purchase and clears the static
 * purchasing flag; that flag decides whether error messages are shown to the user. queryProducts
 * hands off to ConsumableQueryTask and its callbacks, which query in-app items, then
 * subscriptions, then fall back to a web page. The static tempOrderId holds the order id of the
 * last paid purchase until a consume response arrives.
 */
package com.pn.sdk.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.pn.sdk.api.PnSdkApi;
import com.pn.sdk.util.ErrorReporter;
import com.pn.sdk.util.Logger;
import com.pn.sdk.wrappWebview.PnUiRunner;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Set from the purchase handled in state 1 by onPurchasesUpdated, and cleared by the response
     * in consumePurchase whatever the consume result. It is static, so every BillingManager
     * instance shares it.
     */
    public static String tempOrderId = "";
    /**
     * Callback for acknowledgePurchase. It runs once the response arrives, whatever the response
     * code, so it carries no result.
     */
    public interface AcknowledgeCallback {
        public void onAcknowledged();
    }

    /**
     * Package-visible so ConsumableQueryTask can use it. Set to null once releaseBillingClient
     * ends a ready connection; the next task builds a new one.
     */
    BillingClient billingClient;

    /**
     * Set through setConsumeChecking. startBillingClient reads it to decide whether a -3 setup
     * timeout should mark billing unavailable, and clears it after a successful setup or after
     * that timeout.
     */
    private boolean consumeChecking;
    private final BillingListener listener;
    private final Activity activity;

    // 正在执行购买流程时为true
    public static boolean purchasing;


    /**
     * Only a -3 setup timeout during a consume check sets this to false. The next
     * queryProductDetails call then fails with -3 and sets it back to true, but only when a
     * listener exists.
     */
    private boolean billingAvailable = true;


    public static List<String> skuCache = new ArrayList<>();

    /**
     * Builds the client at once but does not connect it; the first runWhenConnected call starts
     * the connection. This instance is the PurchasesUpdatedListener, so purchase results come back
     * to onPurchasesUpdated.
     */
    public BillingManager(Activity activity, BillingListener listener) {
        Logger.verbose("PnSDK BillingManager", "*** BillingManager() *** >>  初始化BillingManager 创建BillingClient");
        this.activity = activity;
        this.listener = listener;

        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases().setListener(this).build();
    }


    /**
     * Shows the message only while a purchase flow is marked active. Errors from queries outside a
     * purchase are therefore only logged.
     */
    private void showRetryError(String code){
        if(purchasing){
            Logger.error("PnSDK BillingManager", "*** 提示重新点击充值 *** "+code);
            ErrorReporter.showTranslatedMessage("ERROR_INFO_RETRY",code);
        }
    }

    /**
     * Gated on purchasing in the same way as showRetryError, but shows the "restart" message. It
     * is package-visible so ConsumableQueryTask can raise code "11".
     */
    final void showRestartError(String code){
        if(purchasing){
            Logger.error("PnSDK BillingManager", "*** 提示重启游戏后充值 *** "+code);
            ErrorReporter.showTranslatedMessage("ERROR_INFO",code);
        }
    }

    /**
     * Runs the task now if the client is connected. Otherwise it starts a connection and the task
     * runs from onBillingSetupFinished, only on code 0. On a failed setup the task is dropped and
     * the failure goes to handleBillingError instead.
     */
    private void runWhenConnected(Runnable runnable) {

        // releaseBillingClient leaves the field null after ending a ready connection; building a
        // new client here lets work continue after a release.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        }
        if (billingClient.isReady()) {
            Logger.debug("PnSDK BillingManager", "执行任务>>  billingClient立即执行!");
            runnable.run();
        } else {
            Logger.warn("PnSDK BillingManager", "执行任务>>  billingClient开始连接并执行任务...");
            startBillingClient(runnable);
        }
    }

    /**
     * Passes the purchase to the listener's onPurchaseUpdated, or null when a successful result
     * carried no purchases; logPrefix only labels the log lines.
     */
    private void notifyPurchaseListener(String logPrefix, Purchase purchase) {

        if (purchase != null) {
            Logger.debug("PnSDK BillingManager", logPrefix + "订单ID: " + purchase.getOrderId());
        }

        if (listener != null) {
            Logger.debug("PnSDK BillingManager", logPrefix + "监听器回调...");
            listener.onPurchaseUpdated(purchase);
        } else {
            Logger.debug("PnSDK BillingManager", logPrefix + "监听器为空，不回调...");
        }
    }


    /**
     * Returns true only for a non-null, non-empty list. The list is raw so one helper serves both
     * ProductDetails and PnProductDetails lists.
     */
    final boolean hasItems(List list) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        return true;
    }


    /**
     * Used for both setup failures and failed purchase updates. It ends a ready connection and
     * then passes the raw response code to onBillingError.
     */
    private void handleBillingError(BillingResult billingResult) {
        if (billingResult == null) {
            Logger.error("PnSDK BillingManager", "billingResult为null，不应该看到此日志！");
            return;
        }
        // The release comes before the listener runs, so a retry started from onBillingError
        // connects again through runWhenConnected.
        releaseBillingClient();

        if (listener != null) {
            int code = billingResult.getResponseCode();
            Logger.error("PnSDK BillingManager", "Billing任务失败,监听回调...code:" + code);
            listener.onBillingError(code);
        }
    }

    /**
     * Hands a ProductsPageTask to PnUiRunner. The products the page loads later reach the given
     * listener. This is the last fallback of queryProducts when neither query returned items.
     */
    final void openProductsPage(List<String> skuList, ProductQueryListener listener) {
        Logger.debug("PnSDK BillingManager", "openProductsHtml()");
        PnUiRunner.runOnUi(new ProductsPageTask(this, skuList, listener));
    }

    /**
     * Sends one request that asks for every sku as a subscription ("subs"). The callback gets null
     * when the client is missing or the response code is not 0; otherwise it gets whatever
     * PriceFormatter.format returns.
     */
    final void querySubscriptions(List<String> skuList, ProductQueryListener callback) {
        Logger.debug("PnSDK BillingManager", "**** 查询传入充值项列表是否包含订阅项 ****");
        runWhenConnected(new Runnable() {
            @Override
            public void run() {

                if (billingClient == null) {
                    Logger.error("PnSDK BillingManager", "查询订阅项>> billingClient was null  -quitting ! showFail(11) ");
                    showRestartError("11");
                    callback.onProductsQueried(null);
                    return;
                }

                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

                for (String item : skuList) {
                    Logger.debug("PnSDK BillingManager", "查询订阅项>> productId:" + item);
                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(item).setProductType("subs").build();
                    productList.add(product);
                }

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {

                        // A non-zero code is reported as null rather than as an error.
                        // MergedQueryCallback and SubscriptionFallbackCallback therefore treat it
                        // the same as "no subscriptions".
                        if (billingResult.getResponseCode() != 0) {
                            Logger.error("PnSDK BillingManager", "查询订阅项>> 查询失败。");
                            callback.onProductsQueried(null);
                            return;
                        }

                        // Holds the formatted results.
                        List<PnProductDetails> subscriptionList = PriceFormatter.format(productDetailsList);

                        // An empty result is only logged. The list is still passed on, and the
                        // callers' hasItems checks decide what to do with it.
                        if (subscriptionList == null || subscriptionList.isEmpty()) {
                            Logger.warn("PnSDK BillingManager", "查询订阅项>> 未查询到订阅项。");
                        }

                        callback.onProductsQueried(subscriptionList);
                    }
                });
            }
        });
    }

    public void setBillingAvailable(boolean billingAvailable) {
        this.billingAvailable = billingAvailable;
    }

    /**
     * Set by the caller before a check of unconsumed purchases. A setup timeout during that check
     * disables billing for the next queryProductDetails call.
     */
    public void setConsumeChecking(boolean consumeChecking) {
        this.consumeChecking = consumeChecking;
    }


    /**
     * Connects the current client and runs the task only on setup code 0. On any other code it
     * logs, shows a message where one is mapped (only while purchasing), and then
     * handleBillingError releases the client and reports the code. billingClient must be non-null;
     * runWhenConnected ensures this before calling.
     */
    public void startBillingClient(@NotNull Runnable runnable) {
        Logger.debug("PnSDK BillingManager", "**** 启动BillingClient ****");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    Logger.warn("PnSDK BillingManager", "启动BillingClient>>  billing设置成功,执行任务...");

                    // A successful setup ends any pending consume check, so a later timeout cannot
                    // mark billing unavailable for that check.
                    if(consumeChecking){
                        consumeChecking = false;
                    }
                    runnable.run();
                } else {
                    if (billingResult.getResponseCode() == 5) {
                        // BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
                        Logger.error("PnSDK BillingManager", "启动BillingClient>>  Client is already in the process of connecting to billing service , 稍后再试!");
                        showRetryError("08");
                    } else if (billingResult.getResponseCode() == -1) {
                        // SERVICE_DISCONNECTED
                        Logger.error("PnSDK BillingManager", "启动BillingClient>>  billingClient已经关闭 ,稍后再试！");
                        // The release is wrapped so that an exception from ending the connection
                        // shows the restart message "11" instead of the retry message "09". The
                        // second release inside handleBillingError then finds the field null and
                        // does nothing.
                        try {
                            releaseBillingClient();
                            Logger.warn("PnSDK BillingManager", "启动BillingClient>>  已经销毁billingClient,重新执行购买时会重新实例billingClient。");
                            showRetryError("09");
                        } catch (Exception e) {
                            Logger.error("PnSDK BillingManager", "启动BillingClient>>  发生严重错误，需要重启游戏才能继续充值");
                            e.printStackTrace();
                            showRestartError("11");
                        }

                    } else if (billingResult.getResponseCode() == -3) {
                        Logger.error("PnSDK BillingManager", "启动BillingClient>>  超时不可用，检查网络，稍后再试。");

                        // Only a timeout during a consume check disables billing. A timeout at any
                        // other time is reported as -3 through handleBillingError, with no message
                        // shown.
                        if(consumeChecking){
                            Logger.debug("PnSDK BillingManager", "执行掉单查询时，发现超时不可用");
                            billingAvailable = false;

                            consumeChecking = false;
                        }

                    } else if (billingResult.getResponseCode() == 3) {
                        Logger.error("PnSDK BillingManager", "启动BillingClient>>  请检查Play商店应用是否需要更新、检查Google play 服务、" +
                                "是否设置Google账户、国家地区、企业用户是否已禁止用户进行购买、Google Play 无法通过用户的付款方式收费...");
                        showRetryError("03-BILLING_UNAVAILABLE");
                    } else {
                        Logger.error("PnSDK BillingManager", "启动BillingClient>>  未知错误，稍后再试！code:" + billingResult.getResponseCode());
                    }
                    // billingClient创建失败，中断流程
                    handleBillingError(billingResult);
                }
            }

            // Only notifies the listener; the client object is left in place. The next
            // runWhenConnected call finds it not ready and connects it again.
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                Logger.error("PnSDK BillingManager", "启动BillingClient>>  onBillingServiceDisconnected()");

                if (listener != null) {
                    // false 代表断开，不可用
                    listener.onConnectionChanged(false);
                }
            }
        });
    }


    /**
     * Receives the results of launchBillingFlow. It first passes the code to
     * PurchaseResultReporter. On code 0 it hands at most one purchase, the first one and only if
     * it is in state 1, to the listener. On any other code it shows a mapped message and reports
     * through handleBillingError. It ends by clearing purchasing, except on the empty-success
     * return.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Logger.debug("PnSDK BillingManager", "*** 购买项更新,处理返回数据 ***    " + this);

        // This runs before any branching, so every update, including empty and failed ones, is
        // passed to the reporter.
        PurchaseResultReporter.report(activity, billingResult.getResponseCode());

        if (billingResult.getResponseCode() == 0) {

            // A 0 code with no purchases still notifies the listener, with null. This return skips
            // the reset of purchasing at the end of the method.
            if (purchases == null || purchases.size() == 0) {
                Logger.debug("PnSDK BillingManager", "购买项状态>> " + "任务执行成功，但是未获得购买项");
                // no Purchases
                notifyPurchaseListener("购买项状态>> ", null);
                return;
            }

            for (Purchase item : purchases) {
                Logger.debug("PnSDK BillingManager", "购买项状态>> 购买项信息：" + item.toString());

                if (!item.isAcknowledged()) {
                    Logger.debug("PnSDK BillingManager", "购买项状态>> 购买项未确认：" + item.getProducts().toString());
                } else {
                    Logger.debug("PnSDK BillingManager", "购买项状态>> " + "购买项已确认。");
                }
            }

            // Only the first purchase is processed; any others in the list are just logged above.
            // In state 1 its order id goes into tempOrderId before the listener runs, so the
            // listener can read it.
            Purchase processPurchase = purchases.get(0);

            /**
             * 购买状态
             * 1 已购买
             * 2 等待（需要线下付款或通过应用外流程产生的订单）
             * 0 未指明
             */
            int purchaseState = processPurchase.getPurchaseState();
            String orderId = processPurchase.getOrderId();

            Logger.debug("PnSDK BillingManager", "购买项状态>> 处理购买项：" + processPurchase.getProducts().toString() + " 状态：" + purchaseState +
                    "，是否确认：" + processPurchase.isAcknowledged() + " 订单号：" + orderId + " 是否执行购买：" + purchasing + "  有效负载：" + processPurchase.getDeveloperPayload());


            if (purchaseState == 1) {
                Logger.debug("PnSDK BillingManager", "购买项状态>> " + "已付费。开始处理数据。");
                tempOrderId = orderId;
                Logger.debug("PnSDK BillingManager", "购买项状态>> " + "存储临时订单号:" + tempOrderId);
                notifyPurchaseListener("购买项状态>> ",processPurchase);
            }

            // Pending (2) and unspecified (0) purchases are only logged; the listener is not told
            // about them.
            if (purchaseState == 2) {
                Logger.warn("PnSDK BillingManager", "购买项状态>> " + "待处理的购买（应用外）");
            }

            if (purchaseState == 0) {
                Logger.warn("PnSDK BillingManager", "购买项状态>> " + "未指明状态");
            }

        } else {
            // Maps library codes to message codes. -1 (SERVICE_DISCONNECTED) shows the restart
            // message "05"; 6, 5, -3 and 4 show the retry messages "13", "06", "07" and "04". Any
            // other code, for example 1 (USER_CANCELED), shows the restart message "15". The
            // messages appear because purchasing is still true here; the reset comes after.
            if (billingResult.getResponseCode() == -1) {
                // 谷歌服务连接中断
                showRestartError("05");
            } else if (billingResult.getResponseCode() == 6) {
                // ERROR
                showRetryError("13");
            } else if (billingResult.getResponseCode() == 5) {
                // BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
                showRetryError("06");
            } else if (billingResult.getResponseCode() == -3) {
                // SERVICE_TIMEOUT
                showRetryError("07");
            } else if (billingResult.getResponseCode() == 4) {
                //ITEM_UNAVAILABLE - 商品不可用，检查后后台是否上架
                showRetryError("04");
            } else {
                Logger.debug("PnSDK BillingManager", "购买项状态>> " + "未知的错误码: " + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                showRestartError("15");
            }

            handleBillingError(billingResult);
        }

        // For a failed result, logs the error once for each non-null purchase, skipping the
        // library's static test product.
        if (billingResult.getResponseCode() != 0 && purchases != null) {
            for (Purchase p : purchases) {
                if (p != null && !p.getProducts().contains("android.test.purchased")) {
                    Logger.error("PnSDK BillingManager", "购买项状态>> 错误码：" + billingResult.getResponseCode() + "错误信息:" + billingResult.getDebugMessage());
                }
            }
        }
        // Cleared after every failed or non-empty result, whether or not the purchase was handed
        // on. Later errors are then only logged.
        purchasing = false;
        Logger.debug("PnSDK BillingManager", "购买项状态>> " + "购买项处理完成。");
        Logger.debug("PnSDK BillingManager", "----------------------------------");
    }

    /**
     * Calls billingClient directly instead of going through runWhenConnected, so it expects a
     * connected, non-null client. The response code is only logged, and the callback runs whatever
     * the code is.
     */
    public void acknowledgePurchase(String purchaseToken, AcknowledgeCallback callback) {
        Logger.debug("PnSDK BillingManager", "**** 确认购买项 ****");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull @NotNull BillingResult billingResult) {
                Logger.debug("PnSDK BillingManager", "确认购买>>结果: " + billingResult.getResponseCode());
                callback.onAcknowledged();
            }
        });
    }

    /**
     * Ends and drops the client only when it is connected. A client that is not ready is kept, and
     * the next runWhenConnected call connects it again.
     */
    public void releaseBillingClient() {
        Logger.debug("PnSDK BillingManager", "*** 释放billingClient资源 ***");
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Consumes the token once connected; transactionid is only logged. The response clears
     * tempOrderId and passes the token and code to onConsumeFinished, whether the consume
     * succeeded or not.
     */
    public void consumePurchase(String purchaseToken, String transactionid) {
        Logger.verbose("PnSDK BillingManager", "*** 执行消费 *** ");
        Logger.debug("PnSDK BillingManager", "执行消费>>" + "purchaseToken: " + purchaseToken + " transactionid：" + transactionid);

        ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                Logger.debug("PnSDK BillingManager", "执行消费>>消费结果：" + billingResult.getResponseCode() + " purchaseToken: " + purchaseToken);

                Logger.debug("PnSDK BillingManager", "消费执行结束>>" + "清空临时订单号: " + tempOrderId);
                tempOrderId = "";

                if (listener != null) {
                    listener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
                }
            }
        };
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                Logger.debug("PnSDK BillingManager", "执行消费>>" + "开始执行消费...");
                ConsumeParams.Builder consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken);

                billingClient.consumeAsync(consumeParams.build(), consumeListener);
            }
        });

    }

    /**
     * Opens the purchase sheet for one product. For a subscription it uses the first offer's
     * token; for a product with no subscription offers the token stays empty. purchasing is set
     * before launchBillingFlow so that failures in onPurchasesUpdated are shown.
     * onPurchaseFlowStarted runs right after the launch call, before any purchase result arrives.
     */
    public void launchPurchaseFlow(@NotNull ProductDetails productDetails) {
        Logger.debug("PnSDK BillingManager", "开始执行购买流>> 商品信息:" + productDetails.toString());
        runWhenConnected(new Runnable() {
            @Override
            public void run() {

                // The login state is only logged; the purchase flow continues either way.
                if (!PnSdkApi.isLoggedIn()) {
                    Logger.error("PnSDK BillingManager", "开始执行购买流>> 用户未登录，不应该看到此日志！");
                }

                Logger.warn("PnSDK BillingManager", "开始执行购买流>> 执行Google购买弹框...");

                List<ProductDetails.SubscriptionOfferDetails> offerList = productDetails.getSubscriptionOfferDetails();

                String offerToken = "";
                if (offerList != null && offerList.size() > 0) {
                    offerToken = offerList.get(0).getOfferToken();
                }

                BillingFlowParams.ProductDetailsParams productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build();

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(productDetailsParams);

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                BillingManager.purchasing = true;
                billingClient.launchBillingFlow(activity, billingFlowParams);

                if (listener != null) {
                    listener.onPurchaseFlowStarted();
                }
            }
        });
    }

    /**
     * Asks for one product of the given type and passes the library's result to the callback
     * unchanged. When billingAvailable is false and a listener exists, it reports -3, sets billing
     * available again and returns without querying. With no listener the flag stays false and the
     * query still runs.
     */
    public void queryProductDetails(String skuType, String skuId, @NotNull ProductDetailsResponseListener callback) {

        Logger.debug("PnSDK BillingManager", "*** 查询商品项详细信息 ***");

        if (!billingAvailable) {
            Logger.warn("PnSDK BillingManager", "当前超时，状态不可用");
            if (listener != null) {
                Logger.warn("PnSDK BillingManager", "当前超时，状态不可用，返回-3");
                listener.onBillingError(-3);
                // 状态恢复
                billingAvailable = true;
                return;
            }
        }

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product
                        .newBuilder()
                        .setProductId(skuId)
                        .setProductType(skuType)
                        .build();

                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                products.add(product);

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                        Logger.debug("PnSDK BillingManager", "查询商品项详细信息>> 查询结束，返回结果。");
                        callback.onProductDetailsResponse(billingResult, list);
                    }
                });
            }
        });
    }

    /**
     * Runs two queries in order. First come all in-app purchases the client returns, then only the
     * subscriptions whose isAcknowledged() is false. The callback gets null, never an empty list.
     */
    public void queryUnacknowledgedPurchases(@NotNull PurchaseQueryCallback callback) {
        Logger.debug("PnSDK BillingManager", "**** 查询未确认的购买项 ****");
        runWhenConnected(new Runnable() {
            @Override
            public void run() {

                if (billingClient == null) {
                    Logger.error("PnSDK BillingManager", "查询未确认的购买项>> billingClient was null  -quitting ! showFail(11) ");
                    showRestartError("11");
                    return;
                }
                Logger.debug("PnSDK BillingManager", "查询未确认的购买项>> 开始查询未消费的消费项...");

                QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build();

                // The subscription query starts from inside the in-app response, so the callback
                // runs once, after both results are in. A failed in-app query adds nothing but
                // does not stop the subscription query.
                billingClient.queryPurchasesAsync(queryParams,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                          @NonNull List<Purchase> result) {
                                Logger.debug("PnSDK BillingManager", "查询未确认的购买项>> 返回消费项结果，code：" + billingResult.getResponseCode());
                                List<Purchase> unacknowledgeds = new ArrayList<>();

                                if (billingResult.getResponseCode() == 0 && result.size() > 0) {
                                    Logger.debug("PnSDK BillingManager", "查询未确认的购买项>> 未消费的消费项。size:" + result.size());
                                    unacknowledgeds.addAll(result);
                                }
                                Logger.debug("PnSDK BillingManager", "查询未确认的购买项>> 开始查询未确认的订阅项...");

                                QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                                        .setProductType("subs")
                                        .build();

                                billingClient.queryPurchasesAsync(queryParams,
                                        new PurchasesResponseListener() {
                                            @Override
                                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                          @NonNull List<Purchase> purchaseList) {
                                                Logger.debug("PnSDK BillingManager", "查询未确认的购买项>> 返回订阅项结果，code：" + billingResult.getResponseCode());
                                                // Example: 2 in-app purchases plus 3 subscriptions,
                                                // of which 1 is unacknowledged, give a list of 3
                                                // with the in-app purchases first.
                                                if (billingResult.getResponseCode() == 0 && purchaseList.size() > 0) {

                                                    // Despite its name, this list collects the
                                                    // subscriptions whose isAcknowledged() is false.
                                                    List<Purchase> acknowledgeds = new ArrayList<>();

                                                    for (Purchase p : purchaseList) {
                                                        if (!p.isAcknowledged()) {
                                                            acknowledgeds.add(p);
                                                            Logger.warn("PnSDK BillingManager", "查询未确认的购买项>> 未确认的订阅项：" + p.getProducts().toString());
                                                        }
                                                    }
                                                    if (acknowledgeds.size() > 0) {
                                                        Logger.warn("PnSDK BillingManager", "查询未确认的购买项>> 未确认的订阅项,size:" + acknowledgeds.size());
                                                        unacknowledgeds.addAll(acknowledgeds);
                                                    }
                                                }

                                                if (unacknowledgeds.size() > 0) {
                                                    Logger.debug("PnSDK BillingManager", "查询未确认的购买项>> 返回未确认的购买项。数量: " + unacknowledgeds.size());
                                                    callback.onPurchasesQueried(unacknowledgeds);
                                                } else {
                                                    Logger.debug("PnSDK BillingManager", "查询未确认的购买项>> 没有查到未消费的消费项和未确认的订阅项");
                                                    callback.onPurchasesQueried(null);
                                                }

                                            }
                                        });
                            }
                        });
            }
        });
    }


    /**
     * 首先使用inapp查找消费项。如果inapp响应代码不是ok，则只使用subs查询；否则再使用subs查询并合并列表。
     * 如果没有获得任何消费项和订阅项目，请尝试打开html页面来获取数据。
     */
    public void queryProducts(List<String> skuList, ProductQueryListener callback) {

        // A null or empty list is answered with null at once, without connecting.
        if (skuList == null || skuList.size() == 0) {
            Logger.error("PnSDK BillingManager", "查询充值项>>传入的skuList为null或者没有子项，监听器返回null。");
            callback.onProductsQueried(null);
            return;
        }

        Logger.debug("PnSDK BillingManager", "查询充值项>>充值项ID列表:" + skuList.toString());

        // ConsumableQueryTask runs the in-app query; its listener chain continues with
        // subscriptions and then the page fallback.
        runWhenConnected(new ConsumableQueryTask(this, callback, skuList));
    }
}
