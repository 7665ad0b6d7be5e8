/*
 * Looks up the system NotificationManager once in the constructor and forwards notify calls to it;
 * posting with an id that is already shown replaces that notification.
 */
package app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts the app's notifications through the system's NotificationManager.
 */
public final class NotificationSender {
    public final NotificationManager manager;

    public NotificationSender(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
