/*
 * Wraps Context.registerReceiver so that callers need not check the API level. From API 33 the
 * exported flag is passed; below that the two-argument form is used. In both cases the returned
 * Intent is the current sticky broadcast matching the filter, or null when there is none.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers receivers for system broadcasts: from API 33 a receiver must say whether it is
 * exported, and one for the system's broadcasts is.
 */
public final class ReceiverCompat {
    /**
     * Static helpers only; no instances are made.
     */
    private ReceiverCompat() {
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    /** Reads the last sticky broadcast that matches, without subscribing. */
    public static Intent registerReceiver(Context context, IntentFilter filter) {
        // A null receiver subscribes to nothing, so only the matching sticky Intent comes back, or
        // null when none exists.
        return registerReceiver(context, null, filter);
    }
}
