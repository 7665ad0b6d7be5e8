package app.callerid.support;

import android.view.View;

import com.lansavia.nomad.CallerIdActivity;

/**
 * Handle clicks on the caller identification popup
 */
public final class CallerIdClickListener implements View.OnClickListener
{

    public final CallerIdActivity activity;


    /**
     * Constructor
     * @param host The activity that we are the handler for
     */
    public CallerIdClickListener (CallerIdActivity host)
    {
        this.activity = host;
    }


    @Override
    public final void onClick (View v)
    {
        // Any click on the popup dismisses it through the activity. The clicked view is not
        // checked.
        activity.dismissView();
    }

}
