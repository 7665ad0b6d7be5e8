package com.lansavia.nomad.plugins;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Maps extends CordovaPlugin {

    @Override
    public final boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any other action or argument shape returns false, which Cordova reports as an invalid
        // action.
        if ("openWithBaidu".equals(action) && (args.length() == 1) && (args.opt(0) instanceof String)) {
            final String uri = args.getString(0);
            try {
                // Parse intent from given URI.
                final Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                // Resolve only by package so that Baidu Maps handles the intent.
                intent.setComponent(null);
                // A selector would be resolved in place of this intent, so it is cleared too.
                intent.setSelector(null);
                // Change the package name to open Baidu Maps.
                intent.setPackage("com.baidu.BaiduMap");

                // Start the intent within the Cordova activity.
                this.cordova.getActivity().startActivity(intent);
                callbackContext.success();
            } catch (Exception exception) {
                // Also catches ActivityNotFoundException when Baidu Maps is not installed.
                callbackContext.error("Failed to open Baidu Maps: " + exception.getMessage());
            }
            return true;
        }
        return false;
    }

}
