/*
 * Receives a scan result: the code or an empty string, plus an error message.
 */
package com.google.zxing.client.android;

/**
 * 扫码结果回调
 */
public interface ScanQRListener {
    void onResult(String qrCode, String orderId, String errorMsg);
}
