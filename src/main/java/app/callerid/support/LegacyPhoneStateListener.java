/*
 * Forwards each call-state change from the telephony system to a host activity, where mode chooses
 * which static handler receives the state and how host is cast.
 */
package app.callerid.support;

import android.telephony.PhoneStateListener;

import com.lansavia.nomad.BaseNomadActivity;
import com.lansavia.nomad.CallerIdActivity;

/**
 * The PhoneStateListener used before API 31, where TelephonyCallback does not exist
 */
@SuppressWarnings("deprecation")
public final class LegacyPhoneStateListener extends PhoneStateListener
{
    public final Object host;
    public final int mode;

    /**
     * Constructor
     * @param host The activity that handles the call states
     * @param mode 0 = the host is a CallerIdActivity, 1 = the host is a BaseNomadActivity
     */
    public LegacyPhoneStateListener (Object host, int mode)
    {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public final void onCallStateChanged (int state, String phoneNumber)
    {
        // Any mode other than 0 takes the default branch, so host must then be a BaseNomadActivity
        // or the cast throws ClassCastException; the phone number is never passed on.
        switch (mode) {
            case 0:
                CallerIdActivity.stopListening((CallerIdActivity) host, state);
                break;
            default:
                BaseNomadActivity.handleCallState((BaseNomadActivity) host, state);
        }
    }
}
