/*
 * A Runnable that, for kind 14, dismisses the static splash dialog of SplashScreen and does
 * nothing for any other kind.
 */
package app.tasks;

import com.lansavia.nomad.plugins.SplashScreen;

/**
 * A UI-thread task picked by kind. Kind 14 hides the splash dialog, if it is showing.
 */
public final class HideSplashRunnable implements Runnable {
    public final int kind;
    public final Object caller;

    public HideSplashRunnable(Object caller, int kind) {
        this.kind = kind;
        this.caller = caller;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 14:
                // The null and isShowing checks turn a second run, or a run before any splash
                // dialog exists, into a no-op; dismiss has to happen on the UI thread.
                if (SplashScreen.splashDialog != null && SplashScreen.splashDialog.isShowing()) {
                    SplashScreen.splashDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }
}
