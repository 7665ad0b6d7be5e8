package com.lansavia.nomad.plugins;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.lansavia.nomad.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>This plugin checks whether a third-party app is installed and opens the app settings.</p>
 *
 */
public class CanOpenApplication extends CordovaPlugin {

    /**
     * <p>Main handling of the javascript to native call.</p>
     *
     * @param action {@link String} - What Javascript is currently identified by.
     * @param json {@link JSONArray} - All the data passed from JavaScript.
     * @param cbContext {@link CallbackContext} - The callback method associated back to the Web Layer. (Success/Failure)
     *
     * @return {@link boolean} - True if methods work otherwise false
     */
    @Override
    public final boolean execute(final String action, final JSONArray json, final CallbackContext cbContext) throws JSONException {

        // The argument is used as a package name and looked up in the PackageManager.
        if (action.equals("checkURL")) {
            String packageId = json.getString(0);

            PackageManager p = cordova.getActivity().getApplicationContext().getPackageManager();
            PackageInfo info = null;
            try {
                // A package that is not installed throws NameNotFoundException, which is mapped to
                // the "unavailable" result and not to an error.
                info = p.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                info = null;
            }

            if (info != null) {
                Logger.logInfo("CanOpenApplicationPlugin", "Application is available: " + packageId);
                // Both outcomes use the success callback: 1 means installed, 0 means not
                // installed.
                cbContext.success(1);

            } else {
                Logger.logInfo("CanOpenApplicationPlugin", "Application is unavailable: " + packageId);
                cbContext.success(0);
            }
            return true;
        } else if (action.equals("openApp")) {
            String platformScheme = null;
            String platformAppName = json.getString(0);

            // "AppSettings" is the only name that maps to a screen. Any other name gets the error
            // "application is not supported".
            if (platformAppName.equals("AppSettings")) {
                platformScheme = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
            }

            if (platformScheme == null) {
                cbContext.error("application is not supported");
            } else {
                Intent appSettings = new Intent(platformScheme);
                // This opens this app's own details page, whatever name was passed.
                appSettings.setData(Uri.fromParts("package", cordova.getActivity().getPackageName(), null));
                cordova.getActivity().startActivity(appSettings);
                cbContext.success();
            }
            return true;
        }
        return false;
    }
}
