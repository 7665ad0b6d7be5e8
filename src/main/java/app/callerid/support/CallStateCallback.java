/*
 * Abstract base joining TelephonyCallback with its call-state listener; subclasses supply
 * onCallStateChanged, both constructors do nothing.
 */
package app.callerid.support;

import android.telephony.TelephonyCallback;

public abstract class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener
{

    /**
     * Constructor
     * @param ignored Not used
     */
    public CallStateCallback (int ignored) {}


    public CallStateCallback () {}

}
