// Stand-in for Huawei IAP kit (not the real SDK): a store with an empty catalogue and the owned purchases.
// The cashier answers cancelled; only a test's own call adds products or approves the next purchase.
package com.huawei.hms.iap;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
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
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IapClient {
    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
    }

    // productId -> product of the catalogue
    private static final Map<String, ProductInfo> catalogue = new LinkedHashMap<>();
    // purchaseToken -> purchase data of paid, unconsumed purchases
    private static final Map<String, String> owned = new LinkedHashMap<>();
    private static String cashierProductId;
    private static boolean approveNext;

    /** Test hook: the cashier pays the next purchase. */
    public static void approveNextPurchase() {
        approveNext = true;
    }

    /** Test hook: puts a product in the catalogue. */
    public static void addProduct(String productId, String name, long priceMicros, String currency) {
        catalogue.put(productId, new ProductInfo(productId, name, priceMicros, currency));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> list = new ArrayList<>();
        // Unknown ids are silently left out, and the request's price type is ignored.
        for (String productId : req.getProductIds()) {
            if (catalogue.containsKey(productId)) list.add(catalogue.get(productId));
        }
        return Tasks.forResult(new ProductInfoResult(list));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        if (!catalogue.containsKey(req.getProductId())) {
            // A plain Exception carries the code in its message here, where the real kit fails
            // with an IapApiException holding a status code.
            return Tasks.forException(new Exception("60001: product not exist " + req.getProductId()));
        }
        cashierProductId = req.getProductId();
        Intent cashier = new Intent("com.huawei.hms.iap.cashier").putExtra("productId", cashierProductId);
        return Tasks.forResult(new PurchaseIntentResult(new Status(cashier)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        // The intent is ignored: the outcome rests only on the test hook, and no data signature is
        // produced.
        boolean paid = approveNext && cashierProductId != null;
        approveNext = false;
        if (!paid) return new PurchaseResultInfo(60000, null);
        String token = UUID.randomUUID().toString();
        String purchaseData;
        try {
            purchaseData = new JSONObject().put("orderId", "hw" + System.nanoTime()).put("productId", cashierProductId)
                    .put("purchaseToken", token).put("purchaseState", 0).toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        cashierProductId = null;
        owned.put(token, purchaseData);
        return new PurchaseResultInfo(0, purchaseData);
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        if (owned.remove(req.getPurchaseToken()) == null) {
            return Tasks.forException(new Exception("60051: not owned"));
        }
        return Tasks.forResult(new ConsumeOwnedPurchaseResult());
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        // The price type is ignored, and every owned purchase is returned at once, with no paging.
        return Tasks.forResult(new OwnedPurchasesResult(new ArrayList<>(owned.values())));
    }
}
