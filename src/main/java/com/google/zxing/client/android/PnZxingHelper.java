/*
 * Keeps one static scan listener and forwards CaptureActivity's result to it. setScanQRListener
 * replaces any earlier listener, and a null listener clears it. onResult is package-private, so
 * only scan code in this package delivers results. With no listener set, the result is only
 * logged.
 */
package com.google.zxing.client.android;

import com.pn.sdk.util.Logger;

/**
 * 保存扫码结果的监听，CaptureActivity扫码结束后经此回调
 */
public class PnZxingHelper {
    /**
     * The listener is not cleared after a result, so it also receives every later scan.
     */
    private static ScanQRListener scanQRListener;

    public static void setScanQRListener(ScanQRListener listener) {
        scanQRListener = listener;
    }

    static void onResult(String qrCode, String orderId, String errorMsg) {
        Logger.debug("PnSDK PnZxingHelper", "扫码结果: " + qrCode + " errorMsg: " + errorMsg);
        if (scanQRListener != null) {
            scanQRListener.onResult(qrCode, orderId, errorMsg);
        }
    }
}
