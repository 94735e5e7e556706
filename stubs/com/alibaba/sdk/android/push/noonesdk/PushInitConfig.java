// Stand-in for Alibaba Cloud push (not the real SDK): the app key and secret push starts with.
package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;

public class PushInitConfig {
    final String appKey;

    PushInitConfig(String appKey) {
        this.appKey = appKey;
    }

    public static class Builder {
        private String appKey;

        /**
         * This setter and appSecret are ignored here; the real builder keeps both.
         */
        public Builder application(Application application) {
            return this;
        }

        public Builder appKey(String key) {
            appKey = key;
            return this;
        }

        public Builder appSecret(String secret) {
            return this;
        }

        public PushInitConfig build() {
            return new PushInitConfig(appKey);
        }
    }
}
