// Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessaging: the
// device's push token. The token is a random UUID made once per process. A test may set the
// public static field tokenFailure to an exception: while it is non-null, getToken() gives a
// failed task carrying it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    public static volatile Exception tokenFailure;

    /**
     * A random UUID per process, whereas FCM issues a registration token that lasts across
     * restarts.
     */
    private static final String TOKEN = UUID.randomUUID().toString();
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        Exception failure = tokenFailure;
        if (failure != null) {
            return CompletedTask.failure(failure);
        }
        return CompletedTask.success(TOKEN);
    }
}
