// Stand-in for the Aliyun phone-number auth SDK (not the real SDK): the SDK's own logging switch.
package com.mobile.auth.gatewayauth;

public class PnsReporter {
    boolean loggerEnabled;

    public void setLoggerEnable(boolean enable) {
        loggerEnabled = enable;
    }
}
