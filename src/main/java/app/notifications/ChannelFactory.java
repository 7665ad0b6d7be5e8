/*
 * Static helpers around one fixed channel id; create builds a high-importance channel that shows
 * badges, but only builds the object and does not register it with the system.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The notification channel "channel_id" that the app's notifications are posted on.
 */
public final class ChannelFactory {
    public static final String CHANNEL_ID = "channel_id";

    private ChannelFactory() {
    }

    /** Channels need no set-up before they are made; kept for the callers that ask first. */
    public static void prepare() {
    }

    /**
     * NotificationChannel exists only from API 26, so callers must be on that level or later.
     */
    public static NotificationChannel create(String name) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(true);
        return channel;
    }
}
