/*
 * Keeps the callback from the latest startListening call and pushes JSON events through it with
 * keep-callback set, so one JavaScript callback receives a stream of events. onNewIntent turns an
 * incoming intent's data URI into a path through the activity's buildConfigureSuffix and sends it
 * as a 'redirect' event.
 */
package com.lansavia.nomad.plugins;

import android.content.Intent;
import android.net.Uri;

import com.lansavia.nomad.SugarNomadActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sends native events, such as redirects from incoming intents, to the registered JavaScript listener. */
public class NativeMessagePlugin extends CordovaPlugin {

    /**
     * Null until startListening runs; each later call replaces it, so only the newest listener
     * gets events.
     */
    public CallbackContext callbackContext;

    public boolean sendEvent(JSONObject data) {
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
            // Keep-callback leaves the JavaScript callback open for later results instead of
            // finishing it after one.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }

        // With no listener yet the event is dropped, so redirects arriving before startListening
        // are lost.
        return false;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws
            JSONException {
        if (action.equals("startListening")) {
            this.callbackContext = callbackContext;
            JSONObject ev = new JSONObject();
            ev.put("target", "nativemessageplugin");
            // The first event confirms the listener; the result is true because the callback was
            // just set.
            return sendEvent(ev);
        }

        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            // Only intents carrying a data URI produce a redirect; the cast relies on the host
            // activity being a SugarNomadActivity.
            String url = ((SugarNomadActivity)cordova.getActivity()).buildConfigureSuffix(data);
            JSONObject obj = new JSONObject();
            try {
                obj.put("target", "redirect");
                obj.put("path", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendEvent(obj);
        }
    }
}
