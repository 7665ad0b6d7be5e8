/*
 * Watches a managed-configuration entry in the app's shared preferences and the system's
 * application-restrictions broadcast, and reports changed configuration to JavaScript as a
 * 'managedConfigChange' document event. The watchManagedConfig action sets watchEnabled and then
 * calls onResume or onPause directly, and those lifecycle methods register or unregister both the
 * preference listener and a DispatchingReceiver. The receiver is stored on the shared MDMManager
 * rather than in this plugin, and its null check keeps a second one from being registered.
 * onSharedPreferenceChanged compares the configuration with a cached copy under another key, and
 * fires the event and refreshes the cache only when they differ.
 */
package com.lansavia.nomad.plugins;

import app.core.AppContextHolder;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import app.dispatch.DispatchingReceiver;
import app.fonts.ManagedConfigTask;

import com.lansavia.nomad.Logger;

import app.tasks.EventRunnable;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import com.lansavia.nomad.mdm.MDMManager;

public class MDMPlugin extends CordovaPlugin implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Starts false, so the lifecycle callbacks below register nothing until JavaScript asks to
     * watch.
     */
    public boolean watchEnabled = false;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        if (action.equals("watchManagedConfig")) {
            // Exactly one argument picks on or off; any other count turns watching on, so [false]
            // stops watching while [] or [true, x] start it.
            if (args.length() == 1) {
                watchEnabled = args.getBoolean(0);
            } else {
                watchEnabled = true;
            }

            if (watchEnabled) {
                // Registers at once instead of waiting for the next resume; the multitasking
                // argument is not read by onResume.
                onResume(false);
            } else {
                // onPause unregisters only while watching, so the flag is cleared after it.
                watchEnabled = true;
                onPause(false);
                watchEnabled = false;
            }

            callbackContext.success();
            return true;
        } else if (action.equals("getManagedConfig")) {
            // The configuration is read off the UI thread; the task receives the callback and
            // answers it, so this branch returns without replying.
            cordova.getThreadPool().execute(
                    new ManagedConfigTask(
                            this, "com.nomad.mdm.appconfig", callbackContext, 8));

            return true;
        }
        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
        return false;
    }

    @Override
    public void onPause(boolean multitasking) {
        // Guarded by the flag so that a pause while not watching leaves any registration in place.
        if (watchEnabled) {
            try {
                AppContextHolder.getPreferences(cordova.getActivity())
                        .unregisterOnSharedPreferenceChangeListener(this);

                MDMManager mdmManager = MDMManager.getInstance(cordova.getActivity());
                // The receiver lives in the shared MDMManager, and a null field there means
                // nothing is registered.
                if (mdmManager.restrictionsReceiver != null) {
                    mdmManager.applicationContext.unregisterReceiver(mdmManager.restrictionsReceiver);
                    mdmManager.restrictionsReceiver = null;
                }
            } catch (IllegalArgumentException e) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is printed so the pause continues.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        if (watchEnabled) {
            try {
                AppContextHolder.getPreferences(cordova.getActivity())
                        .registerOnSharedPreferenceChangeListener(this);

                MDMManager mdmManager = MDMManager.getInstance(cordova.getActivity());
                // requestConfig runs only when a new receiver is registered, not on every resume.
                if (mdmManager.restrictionsReceiver == null) {
                    IntentFilter filter =
                            new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
                    mdmManager.restrictionsReceiver = new DispatchingReceiver(mdmManager, 3);
                    mdmManager.applicationContext.registerReceiver(mdmManager.restrictionsReceiver, filter);
                    mdmManager.requestConfig();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    // OnSharedPreferenceChangeListener implementation
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Logger.logInfo("Nomad", "PREFERENCE CHANGE DETECTED FOR " + key);

        // Writing the cache key further down fires this listener again with that key, which this
        // check ignores, so the cache write cannot loop.
        if (key.equals("com.nomad.mdm.appconfig")) {
            String appConfigValue = null;
            String appConfigCacheValue = null;
            SharedPreferences mdmNotifications =
                    AppContextHolder.getPreferences(cordova.getActivity());
            Map<String, ?> prefs = mdmNotifications.getAll();
            // Values are read through toString, so a non-string preference is compared and sent in
            // its string form.
            for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                if (entry.getKey().equals("com.nomad.mdm.appconfig")) {
                    appConfigValue = entry.getValue().toString();
                }
                if (entry.getKey().equals("com.nomad.mdm.configuration.cache")) {
                    appConfigCacheValue = entry.getValue().toString();
                }
                Logger.logDebug(
                        "Nomad", "Configuration entry - " + entry.getKey() + ": " + entry.getValue().toString());
            }

            // Fires an event if the configuration stored has changed
            if (appConfigValue != null && !appConfigValue.equals(appConfigCacheValue)) {
                String appConfigEvent =
                        "javascript:cordova.fireDocumentEvent('managedConfigChange'," + appConfigValue + ")";
                Logger.logDebug("Nomad", "managedConfigChange event: " + appConfigEvent);
                // The script runs on the UI thread through EventRunnable; the cache is updated
                // right after it is queued.
                cordova.getActivity().runOnUiThread(new EventRunnable(this, appConfigEvent, 11));

                try {
                    SharedPreferences.Editor editor = mdmNotifications.edit();
                    editor.putString("com.nomad.mdm.configuration.cache", appConfigValue);
                    editor.apply();
                } catch (Exception e) {
                    Logger.logError("Nomad", "Exception" + e);
                }
            } else if (appConfigValue == null && appConfigCacheValue != null) {
                try {
                    SharedPreferences.Editor editor = mdmNotifications.edit();
                    editor.remove("com.nomad.mdm.configuration.cache");
                    editor.apply();
                } catch (Exception e) {
                    Logger.logError("Nomad", "Exception" + e);
                }
            }
        }
    }
}
