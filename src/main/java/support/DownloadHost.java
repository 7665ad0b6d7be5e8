package support;

import app.browser.DownloadListener;

/**
 * What one download shares between its task and its dialog runnables: the activity, the listener
 * and, once built, the ProgressDialogHolder.
 */
public final class DownloadHost {
    public final Object context;
    public final DownloadListener listener;
    public Object dialogHolder;

    public DownloadHost(Object context, DownloadListener listener, Object dialogHolder) {
        this.context = context;
        this.listener = listener;
        this.dialogHolder = dialogHolder;
    }
}
