// Stand-in for Firebase Cloud Messaging (not the real SDK): hands out one registration token per
// app run through a completed Task; no messages are received.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Completes at once with a token made on the device, not one issued by FCM.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
