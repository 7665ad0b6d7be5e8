/*
 * Cordova plugin that queues a SplashScreenShower on the UI thread when the plugin is initialized
 * and again on the page's show action, each time with the delay read from the preferences. The
 * hide action queues a HideSplashRunnable on the UI thread instead. Both actions report success to
 * the page as soon as the work is queued, before the dialog has changed.
 */
package com.lansavia.nomad.plugins;

import android.app.Dialog;

import app.browser.SplashScreenShower;
import app.tasks.HideSplashRunnable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Shows the splash dialog when the app starts and hides it after the SplashScreenDelay preference
 * (milliseconds); the page can hide it sooner and show it again.
 */
public class SplashScreen extends CordovaPlugin {
    /** The dialog on screen; each show replaces it. */
    public static Dialog splashDialog;

    /**
     * Falls back to 3000 ms, three seconds, when SplashScreenDelay is not set; it is read again
     * for every show.
     */
    public int delayMillis() {
        return preferences.getInteger("SplashScreenDelay", 3000);
    }

    @Override
    protected void pluginInitialize() {
        cordova.getActivity().runOnUiThread(new SplashScreenShower(this, delayMillis()));
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("hide")) {
            cordova.getActivity().runOnUiThread(new HideSplashRunnable(this, 14));
        } else if (action.equals("show")) {
            cordova.getActivity().runOnUiThread(new SplashScreenShower(this, delayMillis()));
        } else {
            // Returning false lets Cordova report the action as invalid; the callback is never
            // touched on this path.
            return false;
        }
        callbackContext.success();
        return true;
    }
}
