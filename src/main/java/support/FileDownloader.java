/*
 * Packs the request into a DownloadParams and a shared DownloadHost. On the UI thread it first
 * builds the progress dialog with ProgressDialogRunnable kind 0, then starts FileDownloadTask with
 * those params. download returns at once, and all the work happens later.
 */
package support;

import android.app.Activity;

import app.browser.DownloadListener;
import app.browser.DownloadParams;
import app.browser.FileDownloadTask;
import app.browser.ProgressDialogRunnable;

/**
 * Starts a download behind the progress dialog; the listener gets the outcome.
 */
public final class FileDownloader {
    public final int kind;

    public FileDownloader(int kind) {
        this.kind = kind;
    }

    /**
     * @param path the file to write, or with useHeaderName the folder that the name from
     *             Content-Disposition is put in
     */
    public void download(Activity activity, String url, String path, boolean useHeaderName, String authToken, DownloadListener listener) {
        DownloadParams params = new DownloadParams();
        params.url = url;
        params.filePath = path;
        params.useHeaderName = useHeaderName;
        params.authToken = authToken;
        // The holder slot starts out null; building the dialog below is what gives the task a
        // dialog to drive.
        DownloadHost host = new DownloadHost(activity, listener, null);
        // The dialog is built first: the task shows it, moves it and dismisses it.
        activity.runOnUiThread(() -> {
            // run is called directly rather than posted, because this lambda already runs on the
            // UI thread. The dialog therefore exists before execute starts the task.
            new ProgressDialogRunnable(host, 0).run();
            new FileDownloadTask(host).execute(params);
        });
    }
}
