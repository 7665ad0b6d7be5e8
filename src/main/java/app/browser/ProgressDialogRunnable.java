/*
 * Builds, shows or dismisses a download progress dialog on the host, chosen by mode. The work
 * touches views, so FileDownloadTask posts it with runOnUiThread. Mode 0 creates the dialog and
 * stores its views in host.dialogHolder. Mode 1 shows it, and any other mode dismisses it. Mode 0
 * must therefore run first, or modes 1 and 2 read a holder that was never set.
 */
package app.browser;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.lansavia.nomad.AppResources;

public final class ProgressDialogRunnable implements Runnable {

    public final int mode;
    public final support.DownloadHost host;

    public ProgressDialogRunnable(support.DownloadHost host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Context context = host.context;
                ProgressDialogHolder holder = new ProgressDialogHolder();
                Dialog dialog = new Dialog(context);
                holder.dialog = dialog;

                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(AppResources.layout.progress_dialog, null);
                dialog.setContentView(view);
                // Not cancelable, so the back key cannot close it mid-download; only a dismiss
                // call can.
                dialog.setCancelable(false);

                if (dialog.getWindow() != null) {
                    // A transparent background leaves only the inflated layout visible.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                // The bar and the text are kept in the holder so progress updates can reach them
                // without another view lookup.
                holder.progressBar = view.findViewById(AppResources.id.progressBar);
                holder.progressText = view.findViewById(AppResources.id.progressText);

                host.dialogHolder = holder;
                break;
            case 1:
                ProgressDialogHolder shownHolder = host.dialogHolder;
                shownHolder.dialog.show();
                break;
            // Any mode other than 0 or 1 dismisses the dialog; FileDownloadTask uses 2.
            default:
                ProgressDialogHolder dismissedHolder = host.dialogHolder;
                dismissedHolder.dialog.dismiss();
        }

    }
}
