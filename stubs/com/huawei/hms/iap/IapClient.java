// Stand-in for Huawei IAP kit (not the real SDK): a store with a fixed catalogue and the owned purchases.
// The cashier answers cancelled unless a test approves the next purchase.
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

    // productId, name, price in micros (CNY)
    private static final String[][] CATALOGUE = {{"coins_60", "60 Coins", "6000000"}, {"coins_300", "300 Coins", "30000000"}};
    // purchaseToken -> purchase data of paid, unconsumed purchases
    private static final Map<String, String> owned = new LinkedHashMap<>();
    private static String cashierProductId;
    private static boolean approveNext;

    /** Test hook: the cashier pays the next purchase. */
    public static void approveNextPurchase() {
        approveNext = true;
    }

    private static String[] find(String productId) {
        for (String[] product : CATALOGUE) {
            if (product[0].equals(productId)) return product;
        }
        return null;
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> list = new ArrayList<>();
        for (String productId : req.getProductIds()) {
            String[] p = find(productId);
            if (p != null) list.add(new ProductInfo(p[0], p[1], Long.parseLong(p[2]), "CNY"));
        }
        return Tasks.forResult(new ProductInfoResult(list));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        if (find(req.getProductId()) == null) {
            return Tasks.forException(new Exception("60001: product not exist " + req.getProductId()));
        }
        cashierProductId = req.getProductId();
        Intent cashier = new Intent("com.huawei.hms.iap.cashier").putExtra("productId", cashierProductId);
        return Tasks.forResult(new PurchaseIntentResult(new Status(cashier)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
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
        return Tasks.forResult(new OwnedPurchasesResult(new ArrayList<>(owned.values())));
    }
}
