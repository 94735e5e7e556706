// Stand-in for Huawei IAP kit (not the real SDK): one product of the catalogue.
package com.huawei.hms.iap.entity;

/**
 * Keeps only these four fields and lacks the kit's getPrice display string and getPriceType.
 */
public class ProductInfo {
    private final String productId;
    private final String productName;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, String productName, long microsPrice, String currency) {
        this.productId = productId;
        this.productName = productName;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
