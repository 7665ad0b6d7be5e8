/*
 * A single static slot for one broadcast receiver; the private constructor keeps the holder from
 * being instantiated.
 */
package adb;

import android.content.BroadcastReceiver;

/**
 * Keeps the USB-debugging receiver that LocalSecurityPlugin registered, so that enabling the
 * listener again replaces it rather than adding a second one.
 */
public final class AdbReceiverHolder {
    public static BroadcastReceiver receiver;

    private AdbReceiverHolder() {
    }
}
