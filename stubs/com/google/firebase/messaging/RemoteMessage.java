// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessaging.java). A message arrives
// as a Bundle: "gcm.notification.title" and "gcm.notification.body" make its notification part,
// every other key is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Data keeps every key except the gcm.notification. ones in this stub, while Firebase's getData
 * also leaves out its other reserved gcm. and google. keys.
 */
public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (!key.startsWith("gcm.notification.")) {
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        boolean hasNotification = bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body");
        notification = hasNotification ? new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body")) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
