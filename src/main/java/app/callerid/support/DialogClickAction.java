package app.callerid.support;

import android.content.DialogInterface;

/**
 * Passes a dialog click on to a delegate listener and, in mode 0,
 * dismisses the dialog afterwards
 */
public final class DialogClickAction implements DialogInterface.OnClickListener
{

    public final DialogInterface.OnClickListener listener;
    public final int mode;


    /**
     * Constructor
     * @param listener The listener to call, may be null
     * @param mode The invocation mode: 0 = call the listener and dismiss the dialog, any other value = only call the listener
     */
    public DialogClickAction (DialogInterface.OnClickListener listener, int mode)
    {
        this.mode = mode;
        this.listener = listener;
    }


    @Override
    public final void onClick (DialogInterface dialog, int which)
    {
        // In mode 0 the delegate runs before the dismiss, so it still sees an open dialog. A null
        // listener only dismisses.
        switch (mode) {
            case 0:
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
                dialog.dismiss();
                break;
            default:
                // Any mode other than 0 leaves the dialog open, and a null listener makes the
                // click do nothing.
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
        }
    }

}
