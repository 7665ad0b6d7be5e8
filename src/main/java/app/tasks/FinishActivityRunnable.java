/*
 * A UI-thread Runnable whose kind selects the action: only kind 7 does anything, finishing the
 * held activity, and any other kind makes run do nothing.
 */
package app.tasks;

import android.app.Activity;

/**
 * A UI-thread task picked by kind. Kind 7 closes the activity.
 */
public final class FinishActivityRunnable implements Runnable {
    public final int kind;
    public final Activity activity;

    public FinishActivityRunnable(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 7:
                this.activity.finish();
                break;
            default:
                break;
        }
    }
}
