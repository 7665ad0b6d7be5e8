/*
 * Returns the builder rather than a dialog, so nothing appears until the caller calls show. A
 * second button or cancel behavior can be added before that. Passing a null listener makes the
 * positive button only dismiss.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Builds the app's confirmation dialogs.
 */
public final class DialogUtils {
    private DialogUtils() {
    }

    /** A dialog with a title, a text and a positive button; the caller adds the rest. */
    public static AlertDialog.Builder buildDialog(Activity activity, String title, String text, String yesLabel, DialogInterface.OnClickListener yesListener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(yesLabel, yesListener);
    }
}
