// Stand-in for Huawei IAP kit (not the real SDK): the product to buy.
package com.huawei.hms.iap.entity;

public class PurchaseIntentReq {
    private String productId;
    private int priceType;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Stored but never read in this stub.
     */
    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
