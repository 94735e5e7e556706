// Stand-in for the WeChat open SDK (not the real SDK): no WeChat app is installed unless a test sets one
// and the answer it gives; that answer reaches the handler of the next handleIntent (the entry activity's).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {
    private static BaseResp installedAppAnswer;
    private static BaseResp pending;

    /** Test hook: an installed WeChat app that answers each request with answer; null uninstalls it. */
    public static void setInstalledApp(BaseResp answer) {
        installedAppAnswer = answer;
        pending = null;
    }

    /**
     * Context and checkSignature are ignored; the SDK checks the WeChat app's signature when
     * checkSignature is true.
     */
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private boolean registered;

            @Override
            public boolean registerApp(String id) {
                registered = !TextUtils.isEmpty(id) && id.equals(appId);
                return registered;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installedAppAnswer != null;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!registered || installedAppAnswer == null || req == null) {
                    return false;
                }
                pending = installedAppAnswer;
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // The intent is ignored; the SDK reads the answer from its extras.
                BaseResp resp = pending;
                pending = null;
                if (resp == null || handler == null) {
                    return false;
                }
                handler.onResp(resp);
                return true;
            }
        };
    }
}
