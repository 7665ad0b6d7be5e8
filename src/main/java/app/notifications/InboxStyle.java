package app.notifications;

import android.app.Notification;

/**
 * The expanded form of a notification: its lines, one under another. Kind 1 is the plain list;
 * every kind builds the same style here.
 */
public final class InboxStyle extends Notification.InboxStyle {
    public final int kind;

    public InboxStyle(int kind) {
        this.kind = kind;
    }

    @Override
    public InboxStyle addLine(CharSequence line) {
        super.addLine(line);
        return this;
    }
}
