/*
 * Opens a URL as an ACTION_VIEW intent carrying Custom Tabs extras, and can wait for the app to be
 * reopened by a redirect whose query holds a code or an error. When waiting, execute parks the
 * JavaScript callback in the shared static AppContextHolder.pendingCallback. onNewIntent or
 * onResume later resolves that callback once and sets it back to null. Only one waiting open is
 * tracked at a time, because a second one overwrites the stored callback.
 */
package com.lansavia.nomad.plugins;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.Browser;
import android.text.TextUtils;


import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.BundleCompat;
import androidx.core.content.ContextCompat;

import app.core.AppContextHolder;


import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;



public class CustomTabs extends CordovaPlugin {
    @Override
    public final boolean execute(String action, JSONArray args, CallbackContext callbackContext)
        throws JSONException {
        boolean result = false;

        if ("open".equals(action)) {
            if (args.length() > 0) {
                String url = args.getString(0);
                // Both elements are required: the length check only covers the URL, so a missing
                // second element makes getBoolean throw JSONException, which execute passes on to
                // Cordova.
                boolean waitForResult = args.getBoolean(1);

                Intent customTabsIntent = new Intent(Intent.ACTION_VIEW);

                //CustomTabs with nomad activity part start
                if (!customTabsIntent.hasExtra("android.support.customtabs.extra.SESSION")) {
                    // No session exists in the intent. Add one.
                    Bundle bundle = new Bundle();
                    // The session key with a null binder marks the intent as a Custom Tabs request
                    // without tying it to a browser session.
                    BundleCompat.putBinder(bundle, "android.support.customtabs.extra.SESSION", null);
                    customTabsIntent.putExtras(bundle);
                }
                customTabsIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                //CustomTabs with nomad activity part end

                customTabsIntent.putExtras(new Bundle());
                customTabsIntent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);

                // Sends the first locale of the adjusted default list, e.g. "en-US", as an
                // Accept-Language header unless the EXTRA_HEADERS bundle already has one.
                String acceptLanguage = LocaleList.getAdjustedDefault().get(0).toLanguageTag();
                if (!TextUtils.isEmpty(acceptLanguage)) {
                    Bundle headers;

                    if (customTabsIntent.hasExtra(Browser.EXTRA_HEADERS)) {
                        headers = customTabsIntent.getBundleExtra(Browser.EXTRA_HEADERS);
                    } else {
                        headers = new Bundle();
                    }

                    if (!headers.containsKey("Accept-Language")) {
                        headers.putString("Accept-Language", acceptLanguage);
                        customTabsIntent.putExtra(Browser.EXTRA_HEADERS, headers);
                    }
                }

                //Nomad activity start
                AppCompatActivity activity = cordova.getActivity();
                customTabsIntent.setData(Uri.parse(url));
                ContextCompat.startActivity(activity, customTabsIntent, null);
                //Nomad activity end

                if (waitForResult) {
                    // The callback stays open until onNewIntent sees the redirect or onResume sees
                    // the user come back without one.
                    AppContextHolder.pendingCallback = callbackContext;
                } else {
                    callbackContext.success();
                }

                result = true;
            } else {
                callbackContext.error("URL parameter is missing.");
            }
        }

        return result;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String code = null;

        Uri callbackURL = intent.getData();
        if (callbackURL != null) {
            // An error parameter wins over code: e.g. ?error=access_denied fails the callback with
            // "access_denied" and returns before code is read.
            String error = callbackURL.getQueryParameter("error");
            if (error != null) {
                if (AppContextHolder.pendingCallback != null) {
                    AppContextHolder.pendingCallback.error(error);
                }
                AppContextHolder.pendingCallback = null;
                return;
            }

            code = callbackURL.getQueryParameter("code");
        }

        // A new intent with no data, or data without a code parameter, is reported as a failed or
        // aborted login.
        if(AppContextHolder.pendingCallback != null){
            if (code != null) {
                AppContextHolder.pendingCallback.success(code);
            } else {
                AppContextHolder.pendingCallback.error("Authentication error or the user aborted the process");
            }

            AppContextHolder.pendingCallback = null;
        }
    }

    @Override
    public final void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // Android calls onNewIntent before onResume when a new intent brings the activity back, so
        // a redirect has already cleared this; a callback still set means no redirect arrived.
        if (AppContextHolder.pendingCallback != null) {
            AppContextHolder.pendingCallback.error("Authentication error or the user aborted the process");
            AppContextHolder.pendingCallback = null;
        }
    }
}
