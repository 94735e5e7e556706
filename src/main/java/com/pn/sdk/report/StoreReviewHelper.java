/*
 * Asks the user to rate the app. On Android 5.0 and later it requests the Play in-app review flow
 * and then launches it. When the flow completes it shows a translated message, and when it fails
 * it shows the exception's message; if the first request fails, nothing is shown. On older
 * versions it opens the app's store page instead.
 */
package com.pn.sdk.report;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.util.ErrorReporter;
import com.pn.sdk.util.Logger;

public class StoreReviewHelper {
	/**
	 * Open the store page to let user to write comments.
	 */
	private static void openMarketPage(Activity activity) {
		try {
			// The Facebook rate event is logged only on this path, and EventHelper limits it to
			// the first call.
			FacebookHelper.getInstance().logRateEvent();
			Uri uri = Uri.parse("market://details?id=" + PnApplication.application.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			// Pinning the Play Store package makes startActivity throw ActivityNotFoundException
			// when that app is missing, which triggers the web address fallback below.
			goToMarket.setPackage("com.android.vending");
			activity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + PnApplication.application.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(goToMarket);
		}
	}

	public static void requestReview(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final ReviewManager manager = ReviewManagerFactory.create(PnApplication.application);
			Task<ReviewInfo> request = manager.requestReviewFlow();
			request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
				@Override
				public void onComplete(@NonNull Task<ReviewInfo> task) {
					if (task.isSuccessful()) {
						ReviewInfo reviewInfo = task.getResult();
						// The review flow needs the activity that was passed in, while the manager
						// is created from the application context.
						Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
						flow.addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public void onComplete(@NonNull Task<Void> task) {
								if (task.isSuccessful()) {
									Logger.debug("PnSDK StoreReviewHelper", "评分结束");
									ErrorReporter.showTranslatedMessage("STOREVIEW_ALERT");
								}else if(task.getException() != null){
									Logger.error("PnSDK StoreReviewHelper", "评分异常："+task.getException().toString());
									ErrorReporter.showMessage(task.getException().getMessage());
								}
							}
						});
					}
				}
			});
		} else {
			openMarketPage(activity);
		}
	}
}
