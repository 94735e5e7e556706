// Stand-in for the TapTap login SDK (not the real SDK): the signed-in TapTap user.
package com.taptap.sdk;

public class Profile {
    private final String openid;

    Profile(String openid) {
        this.openid = openid;
    }

    public String getOpenid() {
        return openid;
    }
}
