package com.pn.sdk.report;

/**
 * On failure, userId, accessToken and email are empty, and errorMsg holds message text rather
 * than a numeric code.
 */
public interface LoginCallback {
	/**
	 * @param errorMsg 错误信息
	 */
	void onResult(boolean success, String userId, String accessToken, String email,
				  String errorMsg);
}
