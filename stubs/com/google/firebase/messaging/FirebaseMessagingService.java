// Stand-in for Firebase Cloud Messaging's service (see FirebaseMessaging.java): the messages and
// tokens that the messaging server delivers arrive at these two methods.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; the library's service returns a binder.
        return null;
    }
}
