package com.pn.sdk.report;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pn.sdk.d.PnApplication;
import com.pn.sdk.util.ErrorReporter;
import com.pn.sdk.util.Logger;

public class StoreReviewHelper {
	/**
	 * Open the store page to let user to write comments.
	 */
	private static void openMarketPage(Activity activity) {
		try {
			// The rate event is logged before the store opens, whether or not the page actually
			// opens.
			FacebookHelper.getInstance().logRateEvent();
			Uri uri = Uri.parse("market://details?id=" + PnApplication.application.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			goToMarket.setPackage("com.android.vending");
			activity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Uri uri = Uri.parse("market://details?id=" + PnApplication.application.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(goToMarket);
		}
	}

	public static void requestReview(Activity activity) {
		// On API 21 and up the flow below runs and openMarketPage is never reached, so the rate
		// event is not logged there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final d.b.a.e.a.a.c_2 manager = d.b.a.e.a.a.d_2.a(PnApplication.application);
			Task<d.b.a.e.a.a.b_2> request = manager.a();
			request.addOnCompleteListener(new OnCompleteListener<d.b.a.e.a.a.b_2>() {
				@Override
				public void onComplete(@NonNull Task<d.b.a.e.a.a.b_2> task) {
					// If the first request fails, nothing is reported and there is no fallback to
					// the store page.
					if (task.isSuccessful()) {
						d.b.a.e.a.a.b_2 reviewInfo = task.getResult();
						Task<Void> flow = manager.b(activity, reviewInfo);
						flow.addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public void onComplete(@NonNull Task<Void> task) {
								if (task.isSuccessful() || task.isComplete()) {
									Logger.debug("PnSDK StoreReviewHelper", "评分结束");
									ErrorReporter.reportEvent("STOREVIEW_ALERT");
								}else if(task.getException() != null){
									Logger.error("PnSDK StoreReviewHelper", "评分异常："+task.getException().toString());
									ErrorReporter.reportError(task.getException().getMessage());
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
