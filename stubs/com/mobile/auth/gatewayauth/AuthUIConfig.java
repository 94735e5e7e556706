// Stand-in for the Aliyun phone-number auth SDK (not the real SDK): the auth page's look. The stand-in
// shows no page, so only the orientation is kept.
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
    final int screenOrientation;

    private AuthUIConfig(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public static class Builder {
        private int screenOrientation;

        public Builder setScreenOrientation(int orientation) { screenOrientation = orientation; return this; }
        /**
         * This setter and every one after it ignore their arguments and return the builder
         * unchanged, whereas the SDK's builder applies each to the auth page, so only the
         * orientation reaches the built config.
         */
        public Builder setAppPrivacyColor(int base, int color) { return this; }
        public Builder setPrivacyState(boolean checked) { return this; }
        public Builder setPrivacyBefore(String text) { return this; }
        public Builder setCheckboxHidden(boolean hidden) { return this; }
        public Builder setStatusBarColor(int color) { return this; }
        public Builder setStatusBarUIFlag(int flag) { return this; }
        public Builder setLightColor(boolean light) { return this; }
        public Builder setNavHidden(boolean hidden) { return this; }
        public Builder setNavColor(int color) { return this; }
        public Builder setStatusBarHidden(boolean hidden) { return this; }
        public Builder setAuthPageActIn(String in, String out) { return this; }
        public Builder setAuthPageActOut(String in, String out) { return this; }
        public Builder setSloganTextColor(int color) { return this; }
        public Builder setSloganTextSize(int size) { return this; }
        public Builder setSloganOffsetY(int offset) { return this; }
        public Builder setNumberSize(int size) { return this; }
        public Builder setNumFieldOffsetY(int offset) { return this; }
        public Builder setLogBtnText(String text) { return this; }
        public Builder setLogBtnTextColor(int color) { return this; }
        public Builder setLogBtnBackgroundPath(String path) { return this; }
        public Builder setLogBtnOffsetY(int offset) { return this; }
        public Builder setLogBtnWidth(int width) { return this; }
        public Builder setSwitchAccText(String text) { return this; }
        public Builder setSwitchOffsetY_B(int offset) { return this; }
        public Builder setPrivacyOffsetY_B(int offset) { return this; }
        public Builder setVendorPrivacyPrefix(String prefix) { return this; }
        public Builder setVendorPrivacySuffix(String suffix) { return this; }

        public AuthUIConfig create() {
            return new AuthUIConfig(screenOrientation);
        }
    }
}
