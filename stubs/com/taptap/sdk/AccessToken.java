// Stand-in for the TapTap login SDK (not the real SDK): the token of a TapTap login.
package com.taptap.sdk;

public class AccessToken {
    public String access_token;

    AccessToken(String accessToken) {
        access_token = accessToken;
    }
}
