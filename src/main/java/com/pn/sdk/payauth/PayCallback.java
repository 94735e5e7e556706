/*
 * Payment outcome; PayResultRunnable calls one of these per Alipay result.
 */
package com.pn.sdk.payauth;

public interface PayCallback {
    public void onSuccess();
    public void onCancel();
}
