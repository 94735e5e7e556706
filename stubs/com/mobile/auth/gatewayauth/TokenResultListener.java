// Stand-in for the Aliyun phone-number auth SDK (not the real SDK): token results as JSON text.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
