// Stand-in for the Facebook SDK (not the real SDK): version and state. The real SDK initializes
// itself at app start from its own content provider, so it counts as initialized here.
package com.facebook;

public final class FacebookSdk {
    public static String getSdkVersion() {
        return "16.0.0";
    }

    public static boolean isInitialized() {
        return true;
    }
}
