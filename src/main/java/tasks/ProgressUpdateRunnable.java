/*
 * Runnable holding a shared DownloadHost and a percent. run writes the percent to the bar and as
 * text, so 42 shows as "42%". It reads host.dialogHolder when it runs, so it must run on the UI
 * thread and after the dialog is built.
 */
package tasks;

import app.browser.ProgressDialogHolder;

import support.DownloadHost;

/**
 * Moves the download dialog's progress bar and its percentage text. Kind 1 is the download
 * progress; every kind does the same here.
 */
public final class ProgressUpdateRunnable implements Runnable {
    public final DownloadHost host;
    public final int percent;
    public final int kind;

    public ProgressUpdateRunnable(DownloadHost host, int percent, int kind) {
        this.host = host;
        this.percent = percent;
        this.kind = kind;
    }

    @Override
    public void run() {
        ProgressDialogHolder holder = host.dialogHolder;
        // percent is used as given; no clamping to 0–100 happens here.
        holder.progressBar.setProgress(percent);
        holder.progressText.setText(percent + "%");
    }
}
