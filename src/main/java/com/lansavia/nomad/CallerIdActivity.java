/*
 * Shows the caller-id banner as an overlay window over other apps during a call, and takes it down
 * when the call goes idle. onCreate registers a call-state listener: TelephonyCallback on Android
 * 12 and later, PhoneStateListener before that. It then adds the inflated view to the
 * WindowManager, sets is_activity_started in the CallerIdPref preferences that CallerIdService
 * checks, and moves the task to the background. When stopListening gets an idle state, it undoes
 * the registration and calls dismissView. dismissView clears the flag, removes the window and
 * finishes the activity.
 */
package com.lansavia.nomad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callerid.support.CallerIdClickListener;
import app.callerid.support.CallerIdStateListener;
import app.callerid.support.DragTouchListener;
import app.callerid.support.LegacyPhoneStateListener;

public class CallerIdActivity extends Activity {
    public View callerIdView;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    /**
     * Static, so it holds the preferences of whichever instance ran onCreate last. dismissView
     * reads it, so onCreate must run first.
     */
    public static SharedPreferences prefs;

    /**
     * Keeps onCreate from registering twice; stopListening resets it after unregistering.
     */
    public boolean telephonyRegistered = false;

    public TelephonyManager telephonyManager;
    /**
     * Exactly one of these two listeners is non-null, picked by SDK level. onCreate and
     * stopListening repeat the same check to choose which one to register and unregister, so all
     * three checks must stay in step.
     */
    public final CallerIdStateListener telephonyCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new CallerIdStateListener(this) : null;
    public final LegacyPhoneStateListener phoneStateListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? null : new LegacyPhoneStateListener(this, 0);

    /**
     * Stop listening for phone state changes on the configured {@link TelephonyManager}
     * and dismiss the view once the call state is idle.
     */
    public static void stopListening(CallerIdActivity activity, int callState) {
        // Any other state leaves the listener registered and the view shown.
        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.telephonyManager.unregisterTelephonyCallback(activity.telephonyCallback);
            } else {
                activity.telephonyManager.listen(activity.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            activity.telephonyRegistered = false;
            activity.dismissView();
        }
    }

    // Dismiss CallerId view
    public final void dismissView() {
        // The view has no parent if it was never added or was already removed. A second dismiss
        // therefore returns here instead of reaching removeView, which throws for a view that is
        // not attached.
        if (callerIdView.getParent() == null) {

            return;

        }

        // Clearing the flag lets CallerIdService start lookups again for later calls.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_activity_started", false);
        editor.apply();


        windowManager.removeView(callerIdView);

        finish();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!telephonyRegistered) {

            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            telephonyRegistered = true;
        }

        prefs = getSharedPreferences("CallerIdPref", Context.MODE_PRIVATE);

        Intent inputIntent = getIntent();
        String callerName = inputIntent.getStringExtra("caller");


        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with no parent because the WindowManager, not a layout, becomes its parent in
        // addView.
        callerIdView = inflater.inflate(AppResources.layout.activity_caller_id, null);


        // Set up parameters for the WindowManager
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT
        );

        // Restores a stored position; with nothing stored the window starts at 0,0.
        layoutParams.x = prefs.getInt("view_pos_X", 0);
        layoutParams.y = prefs.getInt("view_pos_Y", 0);
        layoutParams.windowAnimations = android.R.style.Animation_Toast;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A TYPE_APPLICATION_OVERLAY window needs the permission to draw over other apps. Without
        // it, addView throws and the flag below is never set.
        windowManager.addView(callerIdView, layoutParams);

        // Set only once the window is up, so a failed addView leaves lookups possible.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_activity_started", true);
        editor.apply();


        RelativeLayout layout = callerIdView.findViewById(AppResources.id.caller_id_window);
        TextView textView = callerIdView.findViewById(AppResources.id.caller_id_textview);
        Button closeBtn = callerIdView.findViewById(AppResources.id.caller_id_close);

        Context context = getApplicationContext();
        Resources resList = getResources();
        final String appPackageName = context.getPackageName();
        // getIdentifier looks the resource up by name in the app's package at run time, not
        // through AppResources.
        final String appNameString = resList.getString(resList.getIdentifier("app_name", "string", appPackageName));

        // callerid_message is formatted with the app name as its first argument and the caller
        // name as its second.
        textView.setText(resList.getString(resList.getIdentifier("callerid_message", "string", appPackageName), appNameString, callerName));


        // Dragging and the close button are handled by listener classes that receive this
        // activity.
        layout.setOnTouchListener(new DragTouchListener(this));
        closeBtn.setOnClickListener(new CallerIdClickListener(this));

        // Move this activity to the background
        moveTaskToBack(true);

    }
}
