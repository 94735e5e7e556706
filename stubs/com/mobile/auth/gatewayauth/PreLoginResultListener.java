// Stand-in for the Aliyun phone-number auth SDK (not the real SDK): the number pre-fetch result.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String result);
}
