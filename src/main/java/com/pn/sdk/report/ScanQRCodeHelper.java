/*
 * Opens the QR code scanner screen once camera permission is held, and passes its result on to the
 * caller. The listener is registered with PnZxingHelper before the screen starts, so scan results
 * reach the caller's listener when that listener is non-null. On Android 6.0 and later, a missing
 * camera permission is requested first; if it is denied, only a warning is logged and the listener
 * is not called.
 */
package com.pn.sdk.report;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.PnZxingHelper;
import com.google.zxing.client.android.ScanQRListener;
import com.pn.sdk.PnSdk;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.permission.PermissionListener;
import com.pn.sdk.util.Logger;

public class ScanQRCodeHelper {
	public static void openScanner(Activity activity,PnSdk.ScanQRListener2 listener) {
		Logger.debug("PnSDK ScanQRCodeHelper", "openScanQRCode");
		PnZxingHelper.setScanQRListener(new ScanQRListener() {
			@Override
			public void onResult(String qrCode, String orderId, String errorMsg) {
				//将结果转发给用户API监听
				if(listener != null){
					listener.onResult(qrCode,orderId,errorMsg);
				}
			}
		});

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				/*
				 * 首先判断当前系统中有没有被授予某个权限，如果没有申请授权的话，返回值为PackageManager.PERMISSION_DENIED
				 */
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					startCaptureActivity(activity);
				} else {
					PnSdk.requestPermissions(activity, new PermissionListener() {
						@Override
						public void onSuccess() {
							Logger.debug("PnSDK ScanQRCodeHelper", "相机授权成功～");
							// After permission is granted, the scanner opens only while the app is
							// in the foreground; otherwise nothing happens and listener is not
							// called.
							if(PnApplication.inForeground) {
								startCaptureActivity(activity);
							}
						}

						@Override
						public void onDenied() {
							Logger.warn("PnSDK ScanQRCodeHelper","相机授权失败～");
						}
					},false, Manifest.permission.CAMERA);
				}
			} else {
				// Before Android 6.0, permissions are granted at install time, so the scanner
				// starts directly.
				startCaptureActivity(activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void startCaptureActivity(Context context) {
		Logger.verbose("PnSDK ScanQRCodeHelper","start scan QR code Activty....");
		Intent intent = new Intent(context,CaptureActivity.class);
		// NEW_TASK is set because the parameter is only a Context, which may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
