package androidx.emoji2.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

/**
 * A start-up follow-up picked by kind. Kind 1 tells the user that the app closed unexpectedly
 * last time, naming the crash event id, and clears the id kept under sentryCrash/lastCrash.
 */
public final class m_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;

    public m_2(Object value, Object activity, Object preferences, int kind) {
        this.a = kind;
        this.b = value;
        this.c = activity;
        this.d = preferences;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 1:
                new AlertDialog.Builder((Activity) this.c)
                        .setTitle("The app closed unexpectedly")
                        .setMessage("The app closed unexpectedly last time. The error was reported as " + this.b + ".")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                ((SharedPreferences) this.d).edit().remove("lastCrash").apply();
                break;
            default:
                break;
        }
    }
}
