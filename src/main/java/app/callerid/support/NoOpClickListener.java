package app.callerid.support;

import android.content.DialogInterface;

/**
 * A dialog click listener that takes no action
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener
{

    /**
     * Does nothing with the click. Any dismissal is left to the dialog itself.
     */
    @Override
    public final void onClick (DialogInterface dialog, int which)
    {
    }

}
