/*
 * When run, it posts one notification and its group summary. It first drops its own id from the
 * plugin's pendingRunnables, then builds and posts the notification under notificationId, and then
 * posts the summary under id 0.
 */
package app.browser;

import android.app.Notification;

import com.lansavia.nomad.plugins.PushNotificationPlugin;

import app.notifications.NotificationSender;
import app.notifications.NotificationBuilder;

public final class NotificationTask implements Runnable {
    public final PushNotificationPlugin plugin;
    public final int notificationId;
    public final NotificationSender notificationManager;
    public final NotificationBuilder notificationBuilder;
    public final NotificationBuilder summaryBuilder;
    public NotificationTask(
            PushNotificationPlugin plugin,
            int notificationId,
            NotificationSender notificationManager,
            NotificationBuilder notificationBuilder,
            NotificationBuilder summaryBuilder
    ) {
        this.plugin = plugin;
        this.notificationId = notificationId;
        this.notificationManager = notificationManager;
        this.notificationBuilder = notificationBuilder;
        this.summaryBuilder = summaryBuilder;
    }

    @Override
    public final void run() {
        // Removal comes first, so once the task runs the plugin no longer lists it as pending.
        this.plugin.pendingRunnables.remove(Integer.valueOf(this.notificationId));
        // Both builders are built at run time, not in the constructor, so changes made to them
        // before the task runs still appear.
        Notification n = this.notificationBuilder.build();
        this.notificationManager.notify(this.notificationId, n);
        this.notificationManager.notify(0, this.summaryBuilder.build());
    }
}
