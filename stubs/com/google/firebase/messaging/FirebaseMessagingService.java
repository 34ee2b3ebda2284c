// Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessagingService: the
// Service that receives push messages and token changes. Nothing delivers messages here; a test
// or host calls onMessageReceived(new RemoteMessage(bundle)) on the service itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
