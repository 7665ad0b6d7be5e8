/*
 * A Runnable that reads a JSON string from the app's default preferences under key and answers the
 * Cordova callback with the parsed object.
 */
package app.fonts;

import app.core.AppContextHolder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers getManagedConfig with the managed configuration stored under key, or an empty object
 * when none is stored. Kind 8 is the MDM plugin's read.
 */
public final class ManagedConfigTask implements Runnable {
    public final CordovaPlugin plugin;
    public final String key;
    public final CallbackContext callbackContext;
    public final int kind;

    public ManagedConfigTask(CordovaPlugin plugin, String key, CallbackContext callbackContext, int kind) {
        this.plugin = plugin;
        this.key = key;
        this.callbackContext = callbackContext;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The read goes through the plugin's activity, so the plugin must be attached to Cordova;
        // the null default tells a missing entry apart from a stored one.
        String stored = AppContextHolder.getPreferences(plugin.cordova.getActivity()).getString(key, null);
        try {
            callbackContext.success(stored == null ? new JSONObject() : new JSONObject(stored));
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }
}
