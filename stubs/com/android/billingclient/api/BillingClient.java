// Stand-in for Google Play Billing Library (not the real SDK): a store with an empty catalogue that
// answers unpaid. A purchase flow ends USER_CANCELED (1) and nothing is owned, unless a test calls
// addProduct / approveNextPurchase. Every answer comes on the main looper, as the library's do,
// with the library's response codes; failNextCall makes the next one fail.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8, SERVICE_DISCONNECTED = -1;
    /**
     * This state is static and shared by every client until reset; the real store keeps its state
     * in Play.
     */
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    /** Owned purchases and their product type. */
    private static final Map<Purchase, String> owned = new LinkedHashMap<>();
    private static boolean approveNext;
    private static Integer nextCode;
    private static int orderCount;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    /** Test hook: the store sells this product ("inapp" or "subs"). */
    public static void addProduct(String productId, String productType, long priceMicros, String currencyCode) {
        catalogue.put(productId, new ProductDetails(productId, productType, priceMicros, currencyCode));
    }

    /** Test hook: the player pays for the next purchase flow. */
    public static void approveNextPurchase() {
        approveNext = true;
    }

    /** Test hook: the next connection, query, acknowledge or consume answers this response code. */
    public static void failNextCall(int responseCode) {
        nextCode = responseCode;
    }

    /** Test hook: empty catalogue, nothing owned, nothing approved, no failure waiting. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        approveNext = false;
        nextCode = null;
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing is checked here; the real build throws when no purchases-updated listener was
         * set.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == OK ? "" : "response code " + code);
    }

    /** The code a call answers: a failure a test asked for, else SERVICE_DISCONNECTED or the given one. */
    private int answer(int code) {
        int forced = nextCode != null ? nextCode : !ready ? SERVICE_DISCONNECTED : code;
        nextCode = null;
        return forced;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This posts success unless failNextCall is set. The real client binds to the Play Store
     * service and may later call onBillingServiceDisconnected, which this stub never does.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            int code = answer(OK);
            ready = code == OK;
            listener.onBillingSetupFinished(result(code));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        mainHandler.post(() -> {
            int code = answer(OK);
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = catalogue.get(product.productId);
                if (code == OK && details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
            listener.onProductDetailsResponse(result(code), found);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        mainHandler.post(() -> {
            int code = answer(OK);
            List<Purchase> found = new ArrayList<>();
            for (Map.Entry<Purchase, String> entry : owned.entrySet()) {
                if (code == OK && entry.getValue().equals(params.productType)) {
                    found.add(entry.getKey());
                }
            }
            listener.onQueryPurchasesResponse(result(code), found);
        });
    }

    private static Purchase findOwned(String purchaseToken) {
        for (Purchase purchase : owned.keySet()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> {
            Purchase purchase = findOwned(params.purchaseToken);
            int code = answer(purchase == null ? ITEM_NOT_OWNED : OK);
            if (code == OK && !purchase.isAcknowledged()) {
                try {
                    String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                    owned.put(new Purchase(json, purchase.getSignature()), owned.remove(purchase));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            listener.onAcknowledgePurchaseResponse(result(code));
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        mainHandler.post(() -> {
            Purchase purchase = findOwned(params.purchaseToken);
            int code = answer(purchase == null || !"inapp".equals(owned.get(purchase)) ? ITEM_NOT_OWNED : OK);
            if (code == OK) {
                owned.remove(purchase);
            }
            listener.onConsumeResponse(result(code), params.purchaseToken);
        });
    }

    /**
     * No purchase screen opens here, and only the first product is read; the real flow shows
     * Play's purchase dialog over the activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(SERVICE_DISCONNECTED);
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        boolean paid = approveNext;
        approveNext = false;
        mainHandler.post(() -> {
            if (!paid) {
                purchasesUpdatedListener.onPurchasesUpdated(result(USER_CANCELED), null);
                return;
            }
            try {
                // Order ids and tokens are built from a counter that reset leaves alone, so the
                // third purchase of "gem" gets token "token.3.gem" and an orderId ending in -0003;
                // real tokens are opaque strings from Play.
                orderCount++;
                JSONObject json = new JSONObject().put("orderId", String.format("GPA.3300-0000-0000-%04d", orderCount))
                        .put("packageName", packageName).put("productId", details.getProductId())
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", "token." + orderCount + "." + details.getProductId())
                        .put("quantity", 1).put("acknowledged", false);
                Purchase purchase = new Purchase(json.toString(), "signature-" + orderCount);
                owned.put(purchase, details.getProductType());
                purchasesUpdatedListener.onPurchasesUpdated(result(OK), Collections.singletonList(purchase));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return result(OK);
    }
}
