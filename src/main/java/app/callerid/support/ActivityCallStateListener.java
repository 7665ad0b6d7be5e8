package app.callerid.support;

import com.lansavia.nomad.BaseNomadActivity;

/**
 * A TelephonyCallback implementation to handle call state changes
 * for application usage
 */
public final class ActivityCallStateListener extends CallStateCallback
{
    public final BaseNomadActivity activity;


    /**
     * Constructor
     * @param _activity The handling activity instance
     */
    public ActivityCallStateListener (BaseNomadActivity _activity)
    {
        // CallStateCallback ignores this argument.
        super(0);
        activity = _activity;
    }


    @Override
    public final void onCallStateChanged (int status)
    {
        // Every call state change is passed, along with the activity, to handleCallState.
        BaseNomadActivity.handleCallState(activity, status);
    }

}
