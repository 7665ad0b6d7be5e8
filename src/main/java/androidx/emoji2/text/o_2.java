package androidx.emoji2.text;

import android.content.BroadcastReceiver;

/**
 * Keeps the USB-debugging receiver that LocalSecurityPlugin registered, so that enabling the
 * listener again replaces it rather than adding a second one.
 */
public final class o_2 {
    public static BroadcastReceiver d;

    private o_2() {
    }
}
