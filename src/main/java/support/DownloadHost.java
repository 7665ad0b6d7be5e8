/*
 * Mutable holder passed to both the download task and the dialog runnables, so that they all reach
 * the same dialog. dialogHolder starts out null and is filled in only when the dialog is built.
 */
package support;

import android.app.Activity;

import app.browser.DownloadListener;
import app.browser.ProgressDialogHolder;

/**
 * What one download shares between its task and its dialog runnables: the activity, the listener
 * and, once built, the ProgressDialogHolder.
 */
public final class DownloadHost {
    public final Activity context;
    public final DownloadListener listener;
    /**
     * Not final, because it is null until the dialog exists; ProgressUpdateRunnable dereferences
     * it, so it must not run before then.
     */
    public ProgressDialogHolder dialogHolder;

    public DownloadHost(Activity context, DownloadListener listener, ProgressDialogHolder dialogHolder) {
        this.context = context;
        this.listener = listener;
        this.dialogHolder = dialogHolder;
    }
}
