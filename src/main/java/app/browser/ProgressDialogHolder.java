/*
 * Views of one progress dialog, filled by ProgressDialogRunnable mode 0 and kept so later calls
 * can show or dismiss it.
 */
package app.browser;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressDialogHolder {
    public Dialog dialog;
    public ProgressBar progressBar;
    public TextView progressText;
}
