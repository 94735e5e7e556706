// Stand-in for the Tencent QQ open SDK (not the real SDK): login starts the QQ app for a result
// (request code 11101), which onActivityResultData reads back. QQ answers cancelled unless a test approves.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /**
     * Empty here, whereas the QQ SDK records whether the user granted permission.
     */
    public static void setIsPermissionGranted(boolean granted, String model) {
    }

    /**
     * Context and authorities are ignored here, unlike the QQ SDK.
     */
    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    public int login(Activity activity, IUiListener listener, Map<String, Object> params) {
        Intent intent = new Intent("com.tencent.open.agent.AgentActivity").setPackage("com.tencent.mobileqq")
                .putExtra("client_id", appId).putExtra("scope", String.valueOf(params.get(Constants.KEY_SCOPE)));
        activity.startActivityForResult(intent, Constants.REQUEST_LOGIN);
        return 0;
    }

    /**
     * Empty here; the QQ SDK clears its stored login session.
     */
    public void logout(Context context) {
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != Constants.REQUEST_LOGIN || listener == null) return false;
        String response = data == null ? null : data.getStringExtra("key_response");
        if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "response is not JSON", response));
        }
        return true;
    }

    /** Test hook: the user approves the QQ login that login() started. */
    public static Intent approve(String openId) {
        return new Intent().putExtra("key_response", "{\"ret\":0,\"openid\":\"" + openId
                + "\",\"access_token\":\"qqtoken." + openId + "\",\"expires_in\":7776000}");
    }
}
