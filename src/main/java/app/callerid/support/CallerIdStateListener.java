package app.callerid.support;

import com.lansavia.nomad.CallerIdActivity;

/**
 * A TelephonyCallback implementation to handle call state changes 
 * for caller identification purposes
 */
public final class CallerIdStateListener extends CallStateCallback
{
    public final CallerIdActivity activity;


    /**
     * Constructor
     * @param _activity The handling activity instance
     */
    public CallerIdStateListener (CallerIdActivity _activity)
    {
        activity = _activity;
    }


    /**
     * Every call state change, whatever its value, goes to the static stopListening together with
     * this activity.
     */
    @Override
    public final void onCallStateChanged (int status)
    {
        CallerIdActivity.stopListening(activity, status);
    }

}
