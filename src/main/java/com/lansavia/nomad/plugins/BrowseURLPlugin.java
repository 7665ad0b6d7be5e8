package com.lansavia.nomad.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.lansavia.nomad.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>
 * This plugin allows for the user to open up a URL outside of the app to any device apps or a browser such as
 * Safari or Chrome.
 * </p>
 *
 */
public class BrowseURLPlugin extends CordovaPlugin {

	// Plugin Constants
	private static final String LOG_TAG = "Nomad";

	/**
	 * <p>Main handling of the javascript to native call.</p>
	 *
	 * @param action {@link String} - What Javascript is currently identified by.
	 * @param jsonArray {@link JSONArray} -  All the data passed from JavaScript.
	 * @param cbContext {@link CallbackContext} - The callback method associated back to the Web Layer. (Success/Failure)
	 *
	 * @return {@link boolean} - True if methods work otherwise false
	 */
	@Override
	public final boolean execute(final String action, final JSONArray jsonArray, final CallbackContext cbContext) throws JSONException {
        // Stays false for any action other than "browse", so Cordova treats that action as
        // unknown.
        boolean isValidAction = false;
        Logger.logInfo(LOG_TAG, "Enter BrowseURLPlugin execute");
        try {
            if (action.equals("browse")) {
                try {
                    String url = jsonArray.getString(0);

                    // Validate the URL path is not null and there is actually a URL there
                    if (url == null || url.length() == 0) {
                        cbContext.error("Invalid arguments.");
                    } else {
                        // If there is no protocol, add on default and open to default browser (Chrome or Safari)
                        if (!url.contains("://")) {
                            url = "http://".concat(url);
                        }

                        // Create an intent to pass to the app (E.g. Chrome or Safari)
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        // If no installed app can handle the URL, JavaScript gets an error
                        // callback and nothing is thrown.
                        try {
                            cordova.getActivity().startActivity(intent);
                            cbContext.success();
                        } catch (ActivityNotFoundException e) {
                            cbContext.error(e.getMessage());
                        }
                    }
                    // This is true even when the URL was rejected, because that error has already
                    // gone through the callback.
                    isValidAction = true;
                } catch (JSONException e) {
                    Logger.logInfo(LOG_TAG, "JSONException in BrowseURLPlugin class");
                    // Rethrown so that a missing first argument reaches Cordova as an exception
                    // after the exit log.
                    throw e;
                }
            }
        } finally {
            Logger.logInfo(LOG_TAG, "Exit BrowseURLPlugin execute");
        }
        return isValidAction;
    }
}
