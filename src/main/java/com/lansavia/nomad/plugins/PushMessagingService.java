/*
 * Receives Firebase messages and token refreshes and hands them to the running
 * PushNotificationPlugin through its static instance. Messages with only a notification payload
 * are shown as local notifications. Data messages are shown locally only when the app is in the
 * foreground with displayMode 0 and a notification payload is present; otherwise their data is
 * forwarded to JavaScript as a notificationclick event. A new token is sent as a tokenreceive
 * event.
 */
package com.lansavia.nomad.plugins;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lansavia.nomad.Logger;

import java.util.Map;

import org.json.JSONObject;

public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // instance is assigned in the plugin's initialize, which this service relies on.
        PushNotificationPlugin notificationPlugin = PushNotificationPlugin.instance;
        if (message.getData().size() > 0 || message.getNotification() == null) {
            // In the foreground with displayMode 0, a local notification is built from the
            // message's own title and body; a message without them goes to JavaScript.
            if (notificationPlugin.inForeground && notificationPlugin.displayMode == 0
                    && message.getNotification() != null) {
                try {
                    RemoteMessage.Notification notification = message.getNotification();
                    JSONObject data = new JSONObject(message.getData());
                    notificationPlugin.showNotification(notification.getTitle(), notification.getBody(),
                                                        data, -1, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Example: data {sp_title:"Hi", sp_id:"7"} becomes
                // {"notification":{"title":"Hi"},"data":{"id":"7"}}; keys without the sp_ prefix
                // are dropped.
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> e : message.getData().entrySet()) {
                    bundle.putString(e.getKey(), e.getValue());
                }
                JSONObject details = PushNotificationPlugin.bundleToJson(bundle);
                // Data without any sp_ key yields null, so no event is fired.
                if (details != null && details.length() > 0) {
                    PushNotificationPlugin.fireEvent("notificationclick", details);
                }
            }
        } else {
            notificationPlugin.showNotification(message.getNotification().getTitle(),
                                                message.getNotification().getBody(), null, -1, 0);
        }

    }

    @Override
        public void onNewToken(@NonNull String  token) {
        Logger.logInfo("NomadFirebaseMsgService", "Refreshed token: " + token);
        PushNotificationPlugin notificationPlugin = PushNotificationPlugin.instance;
        // Passing null makes putJsonValue create the object, and the next call adds to it, giving
        // {"token":..., "error":false}.
        final JSONObject data = PushNotificationPlugin.putJsonValue("token", token, null);
        PushNotificationPlugin.putJsonValue("error", false, data);
        notificationPlugin.fireEvent("tokenreceive", data);

        }
}
