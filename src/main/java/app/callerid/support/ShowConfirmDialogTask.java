package app.callerid.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;

import com.lansavia.nomad.BaseNomadActivity;

import util.DialogUtils;

/**
 * Worker implementation to show a yes/no confirmation dialog to the user
 * on behalf of an activity.
 */
public final class ShowConfirmDialogTask implements Runnable
{

    public final Context context;
    public final String packageName;
    public final String title;
    public final BaseNomadActivity host;
    public final BaseNomadActivity activity;
    public final SpannableString message;


    /**
     * Constructor
     * @param activity The activity handling the confirmation
     * @param parent The activity the dialog is built for
     * @param _title The dialog title
     * @param text The dialog text
     * @param _context The activity context
     * @param packageName The package whose store page the confirm action opens
     */
    public ShowConfirmDialogTask (
            final BaseNomadActivity activity, 
            final BaseNomadActivity parent, 
            final String _title, 
            final SpannableString text, 
            final Context _context, 
            final String packageName)
    {
        this.activity = activity;
        host = parent;
        title = _title;
        message = text;
        context = _context;
        this.packageName = packageName;
    }


    @Override
    public final void run ()
    {
        // Only the plain text of the spannable reaches the dialog, so styling spans are dropped.
        String text = message.toString();
        String action = context.getString(android.R.string.yes);
        // Yes passes the stored package name to StorePageClickListener on activity, while the
        // dialog itself is built on host. The two may be the same instance.
        DialogInterface.OnClickListener okay = new StorePageClickListener(activity, packageName);
        DialogInterface.OnClickListener noOp = new NoOpClickListener();
        AlertDialog.Builder dialog = DialogUtils.buildDialog(host, title, text, action, okay);
        // Mode 1 only calls the no-op listener, so pressing No runs nothing beyond the dialog's
        // own handling of the button.
        dialog.setNegativeButton(android.R.string.no, new DialogClickAction(noOp, 1));
        dialog.show();
    }

}
