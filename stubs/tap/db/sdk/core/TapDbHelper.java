// Stand-in for the TapDB analytics SDK (not the real SDK): keeps the client, server, user and
// level it is given and logs each call (tag "TapDB") instead of sending it.
package tap.db.sdk.core;

import android.content.Context;
import android.util.Log;

public class TapDbHelper {
    private static final String TAG = "TapDB";
    private static String host;
    private static String clientId;
    private static String user;

    public static void setHost(String tapdbHost) {
        host = tapdbHost;
    }

    public static void init(Context context, String tapdbClientId, String channel, String gameVersion) {
        clientId = tapdbClientId;
        Log.i(TAG, "init " + clientId + " " + channel + " " + gameVersion + " host=" + host);
    }

    public static void setUser(String userId) {
        user = userId;
        Log.i(TAG, "setUser " + userId);
    }

    public static void setName(String name) {
        Log.i(TAG, "setName " + name + " user=" + user);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "setLevel " + level + " user=" + user);
    }

    public static void setServer(String server) {
        Log.i(TAG, "setServer " + server + " user=" + user);
    }

    public static void clearUser() {
        Log.i(TAG, "clearUser " + user);
        user = null;
    }
}
