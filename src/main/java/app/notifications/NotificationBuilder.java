/*
 * A thin wrapper over Notification.Builder: each setter forwards to the wrapped builder at once,
 * except the clear-all flag, which is only recorded here and applied to the finished Notification
 * in build.
 */
package app.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Builds one notification on a channel. A notification that does not allow "clear all" is
 * marked FLAG_NO_CLEAR.
 */
public final class NotificationBuilder {
    public final Notification.Builder builder;
    /**
     * Defaults to true, so a notification can be cleared unless setFlagAllowClearAll(false) is
     * called before build.
     */
    public boolean allowClearAll = true;

    public NotificationBuilder(Context context, String channelId) {
        builder = new Notification.Builder(context, channelId);
    }

    public void setGroupKey(String groupKey) {
        builder.setGroup(groupKey);
    }

    public void setGroupSummary(boolean isSummary) {
        builder.setGroupSummary(isSummary);
    }

    public void setContentTitle(String title) {
        builder.setContentTitle(title);
    }

    public void setContentText(String text) {
        builder.setContentText(text);
    }

    public void setSmallIcon(int icon) {
        builder.setSmallIcon(icon);
    }

    public void setFlagAllowClearAll(boolean allow) {
        allowClearAll = allow;
    }

    public void setContentIntent(PendingIntent intent) {
        builder.setContentIntent(intent);
    }

    /**
     * Builder.setSound is deprecated from API 26, where the channel decides the sound, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    public void setSoundEventUri(Uri sound) {
        builder.setSound(sound);
    }

    public void setStyle(Notification.Style style) {
        builder.setStyle(style);
    }

    public Notification build() {
        Notification notification = builder.build();
        // The flag lives on the Notification rather than on the builder, so it is ORed in after
        // builder.build; every build call applies it again.
        if (!allowClearAll) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        return notification;
    }
}
