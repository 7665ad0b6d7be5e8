/*
 * Compares the requested state with the FLAG_SECURE bit in the window's current attributes. Only
 * on a mismatch does it add or clear the flag. If the decor view is already attached, it is then
 * taken out and put back with the updated attributes. It touches the window and its views, so it
 * has to run on the UI thread.
 */
package tasks;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

/**
 * Turns the window's secure mode on (state 1) or off (any other state), on the UI thread. Kind 8
 * is the LocalSecurity plugin's request.
 */
public final class SecureModeRunnable implements Runnable {
    public final Object plugin;
    public final int state;
    public final Activity activity;
    public final int kind;

    public SecureModeRunnable(Object plugin, int state, Activity activity, int kind) {
        this.plugin = plugin;
        this.state = state;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Only exactly 1 turns secure mode on; 0, 2 or any other value means off.
        boolean secureMode = state == 1;
        Window window = activity.getWindow();
        WindowManager windowManager = activity.getWindowManager();
        int currentFlags = window.getAttributes().flags;
        // Nothing to do when the flag already matches.
        if (secureMode == ((currentFlags & WindowManager.LayoutParams.FLAG_SECURE) != 0)) {
            return;
        }
        // Example: state 1 on a window without the flag adds it. A second request with 1 returns
        // at the check above, which is why two requests produce a single window change.
        if (secureMode) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The decor view is re-added so the change reaches a window that is already on screen.
        if (ViewCompat.isAttachedToWindow(window.getDecorView())) {
            // The removal is immediate, so the view is fully detached before addView attaches it
            // again with the new flags.
            windowManager.removeViewImmediate(window.getDecorView());
            windowManager.addView(window.getDecorView(), window.getAttributes());
        }
    }
}
