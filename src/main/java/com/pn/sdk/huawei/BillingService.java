/*
 * Wraps Huawei IAP for consumable products behind one lazily created instance. queryProducts,
 * queryPurchases and consume are independent async calls through the Iap client, and each answers
 * in its task's completion listener. purchase stores its callback, creates a purchase intent and
 * opens the cashier with request code 4002. onActivityResult takes that callback, clears it and
 * reports the parsed outcome. Only one callback is held, so starting a new purchase replaces a
 * pending one, and only the latest purchase is answered.
 */
package com.pn.sdk.huawei;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.pn.sdk.billing.PnProductDetails;
import com.pn.sdk.billing.PriceFormatter;
import com.pn.sdk.billing.ProductQueryListener;
import com.pn.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 华为支付 (Huawei IAP). The cashier answers through the activity result, which PnMainActivity
 * hands to onActivityResult; only the most recent purchase is answered.
 */
public class BillingService {
    private static final String TAG = "PnSDK BillingService";
    private static final int REQUEST_PURCHASE = 4002;
    /**
     * Created on the first getInstance call; the method is synchronized, so concurrent first calls
     * share one instance.
     */
    private static BillingService instance;

    /**
     * Set by purchase and cleared when the purchase answers or fails to start; null means no
     * purchase is pending.
     */
    private HuaweiPurchaseCallback purchaseCallback;

    /** Owned purchases, each as {productid, transactionid, receipt, purchasetoken}. */
    public interface QueryPurchasesCallback {
        void onResult(JSONArray purchases);
    }

    public interface HuaweiPurchaseCallback {
        void onProductPurchased(String productSn);

        void onResponse(boolean response);
    }

    public static synchronized BillingService getInstance() {
        if (instance == null) {
            instance = new BillingService();
        }
        return instance;
    }

    /** The callback always gets a list, empty when the query fails. */
    public void queryProducts(Activity activity, List<String> skuList, ProductQueryListener callback) {
        Logger.debug(TAG, "华为查询充值项: " + skuList);
        ProductInfoReq req = new ProductInfoReq();
        // Asks only for consumable in-app products.
        req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        req.setProductIds(skuList);
        Iap.getIapClient(activity).obtainProductInfo(req).addOnCompleteListener(new OnCompleteListener<ProductInfoResult>() {
            @Override
            public void onComplete(@NonNull Task<ProductInfoResult> task) {
                List<PnProductDetails> list = new ArrayList<>();
                if (task.isSuccessful()) {
                    // A product whose JSON fails to build is skipped, and the rest are still
                    // returned.
                    for (ProductInfo info : task.getResult().getProductInfoList()) {
                        try {
                            list.add(toProductDetails(info));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Logger.error(TAG, "华为查询充值项失败: " + task.getException());
                }
                callback.onProductsQueried(list);
            }
        });
    }

    private PnProductDetails toProductDetails(ProductInfo info) throws JSONException {
        // Micros are passed as a double to PriceFormatter, so 990000 micros gives a price of 0.99
        // and a locale-formatted display string.
        double micros = info.getMicrosPrice();
        String displayPrice = PriceFormatter.formatDisplayPrice(micros, info.getCurrency());
        JSONObject object = new JSONObject();
        object.put("type", "inapp");
        object.put("productId", info.getProductId());
        object.put("title", info.getProductName());
        object.put("price_amount_micros", info.getMicrosPrice());
        object.put("price_currency_code", info.getCurrency());
        object.put("price", PriceFormatter.formatPrice(micros));
        // price_symbol and displayPrice hold the same locale-formatted string, since this source
        // has no separate store-formatted price.
        object.put("price_symbol", displayPrice);
        object.put("displayPrice", displayPrice);
        return new PnProductDetails(object.toString());
    }

    /** The callback always gets an array, empty when nothing is owned or the query fails. */
    public void queryPurchases(Activity activity, QueryPurchasesCallback callback) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        // Only owned consumables are queried, matching what consume can clear.
        req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        Iap.getIapClient(activity).obtainOwnedPurchases(req).addOnCompleteListener(new OnCompleteListener<OwnedPurchasesResult>() {
            @Override
            public void onComplete(@NonNull Task<OwnedPurchasesResult> task) {
                JSONArray array = new JSONArray();
                if (!task.isSuccessful()) {
                    Logger.error(TAG, "华为查询未消耗的购买项失败: " + task.getException());
                    callback.onResult(array);
                    return;
                }
                // Each entry is a JSON string. A missing productId or purchaseToken makes
                // getString throw, which drops that entry; a missing orderId gives an empty
                // transaction id.
                for (String purchaseData : task.getResult().getInAppPurchaseDataList()) {
                    try {
                        JSONObject data = new JSONObject(purchaseData);
                        JSONObject purchase = new JSONObject();
                        purchase.put("productid", data.getString("productId"));
                        purchase.put("transactionid", data.optString("orderId"));
                        // The raw purchase data is kept unchanged, wrapped as the string value of
                        // INAPP_PURCHASE_DATA.
                        purchase.put("receipt", new JSONObject().put("INAPP_PURCHASE_DATA", purchaseData).toString());
                        purchase.put("purchasetoken", data.getString("purchaseToken"));
                        array.put(purchase);
                    } catch (JSONException e) {
                        Logger.error(TAG, "解析华为购买项失败: " + purchaseData);
                    }
                }
                Logger.debug(TAG, "华为未消耗的购买项: " + array.length());
                callback.onResult(array);
            }
        });
    }

    /** Opens the cashier; its answer comes back through onActivityResult. */
    public void purchase(Activity activity, String productId, int type, HuaweiPurchaseCallback callback) {
        Logger.debug(TAG, "华为支付>>" + productId + " type: " + type);
        // Stored before the request, so a purchase started before the last one answers overwrites
        // it.
        purchaseCallback = callback;
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        // The type parameter is passed through as the IAP price type.
        req.setPriceType(type);
        Iap.getIapClient(activity).createPurchaseIntent(req).addOnCompleteListener(new OnCompleteListener<PurchaseIntentResult>() {
            @Override
            public void onComplete(@NonNull Task<PurchaseIntentResult> task) {
                if (task.isSuccessful()) {
                    // Opens the cashier; the answer arrives later through onActivityResult, which
                    // must be called by the activity that gets the result.
                    task.getResult().getStatus().startResolutionForResult(activity, REQUEST_PURCHASE);
                    return;
                }
                Logger.error(TAG, "华为支付>>创建订单失败: " + task.getException());
                // Cleared so that a later activity result for this failed start is ignored.
                purchaseCallback = null;
                callback.onResponse(false);
            }
        });
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes, and results with nothing pending, such as a second delivery, are
        // ignored.
        if (requestCode != REQUEST_PURCHASE || purchaseCallback == null) {
            return;
        }
        HuaweiPurchaseCallback callback = purchaseCallback;
        // Cleared before any callback runs, so each purchase is answered once.
        purchaseCallback = null;
        PurchaseResultInfo info = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data);
        // 0: OrderStatusCode.ORDER_STATE_SUCCESS
        if (info.getReturnCode() != 0) {
            Logger.warn(TAG, "华为支付>>未支付, returnCode: " + info.getReturnCode());
            callback.onResponse(false);
            return;
        }
        // Stays empty if the purchase data cannot be parsed, and onProductPurchased is then called
        // with an empty id.
        String productId = "";
        try {
            productId = new JSONObject(info.getInAppPurchaseData()).getString("productId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "华为支付>>支付成功: " + productId);
        // onProductPurchased always comes before onResponse(true).
        callback.onProductPurchased(productId);
        callback.onResponse(true);
    }

    public void consume(Activity activity, String purchaseToken) {
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        Iap.getIapClient(activity).consumeOwnedPurchase(req).addOnCompleteListener(new OnCompleteListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onComplete(@NonNull Task<ConsumeOwnedPurchaseResult> task) {
                // The outcome is only logged; the caller is not told whether the consume
                // succeeded.
                Logger.debug(TAG, "华为消耗购买项: " + task.isSuccessful());
            }
        });
    }
}
