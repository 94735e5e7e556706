// Stand-in for Huawei IAP kit (not the real SDK): the kind of owned purchases asked for.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int priceType;

    /**
     * Stored but never read in this stub.
     */
    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
