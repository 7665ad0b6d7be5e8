/*
 * Opens an SMS composer prefilled from the JavaScript options object (toRecipients and body),
 * aimed at the default SMS app when one is set. Success is reported as soon as the activity
 * starts, and ActivityNotFoundException becomes an error callback.
 */
package com.lansavia.nomad.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSComposerPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("showSMSComposer".equals(action)) {
            JSONObject jsonObject = args.getJSONObject(0);
            // A missing toRecipients gives an empty recipient list; the string is percent-encoded
            // into the smsto URI.
            String toRecipients = jsonObject.has("toRecipients") ? jsonObject.getString("toRecipients") : "";
            String body = jsonObject.has("body") ? jsonObject.getString("body") : null;
            Activity activity = cordova.getActivity();
            String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(activity);

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(toRecipients)));
            if (body != null) {
                // sms_body is the extra key that SMS apps read to prefill the message text.
                intent.putExtra("sms_body", body);
            }
            if (defaultSmsApp != null) {
                // Targeting the default SMS package skips the app chooser; with none set, any
                // matching app may handle it.
                intent.setPackage(defaultSmsApp);
            }

            try {
                activity.startActivity(intent);
                callbackContext.success();
            } catch (ActivityNotFoundException e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        }
        return false;
    }
}
