// Stand-in for Huawei IAP kit (not the real SDK): a finished consumption.
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
