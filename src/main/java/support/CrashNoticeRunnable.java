/*
 * Runnable whose run branches on kind. For kind 1 it shows an alert naming the event id it was
 * given, then deletes lastCrash from the given preferences, so each recorded crash is announced
 * once. Any other kind does nothing. It shows a dialog, so it has to run on the activity's UI
 * thread.
 */
package support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

/**
 * A start-up follow-up picked by kind. Kind 1 tells the user that the app closed unexpectedly
 * last time, naming the crash event id, and clears the id kept under sentryCrash/lastCrash.
 */
public final class CrashNoticeRunnable implements Runnable {
    public final int kind;
    public final String eventId;
    public final Activity activity;
    /**
     * Must be the sentryCrash preferences file for the removal in run to clear the saved id.
     */
    public final SharedPreferences preferences;

    public CrashNoticeRunnable(String eventId, Activity activity, SharedPreferences preferences, int kind) {
        this.kind = kind;
        this.eventId = eventId;
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                // The OK button has no listener, so tapping it only dismisses the dialog.
                new AlertDialog.Builder(this.activity)
                        .setTitle("The app closed unexpectedly")
                        .setMessage("The app closed unexpectedly last time. The error was reported as " + this.eventId + ".")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                // The entry is removed as soon as the dialog is shown, not when OK is tapped. The
                // notice therefore does not come back on the next start even if the user never
                // answers.
                this.preferences.edit().remove("lastCrash").apply();
                break;
            default:
                break;
        }
    }
}
