package com.lansavia.nomad.plugins;

import app.core.AppContextHolder;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lansavia.nomad.BaseNomadActivity;
import com.lansavia.nomad.Logger;

import roles.RoleHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.browser.PhoneUtils;

/**
 * <p>
 * Manages the extensions usage
 * </p>
 *
 */
public class CallerId extends CordovaPlugin {
    // Plugin constants
    private static final String LOG_TAG = "Nomad";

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
        boolean isValidAction = false;
        Logger.logInfo(LOG_TAG, "Enter CallerId execute action: " + action);

        try {

            // Handle the case where we want to check if all the required permissions have been allowed.
            if (action.equals("isAvailable")) {
                Context context = this.cordova.getActivity();
                boolean isCallRedirectionAllowed = false;
                boolean isPhoneStateAllowed = false;
                // Roles exist only from API 29. On older releases isCallRedirectionAllowed stays
                // false, so "isAvailable" always reports 0 there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Check if the required role is held
                    RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                    isCallRedirectionAllowed = RoleHelper.isRoleHeld(roleManager);
                }

                // Check if phone state is allowed
                isPhoneStateAllowed = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
                // Reports 1 only when both the role and READ_PHONE_STATE are held, and 0
                // otherwise.
                cbContext.success((isCallRedirectionAllowed && isPhoneStateAllowed) ? 1 : 0);
                isValidAction = true;

            // Acknowledge an extension reload request
            } else if (action.equals("reloadExtension")) {
                // No native work is done here. The request is only acknowledged.
                isValidAction = true;
                cbContext.success();

            // If not all the permissions allowed, redirect to the settings to provide them
            } else if (action.equals("openSettings")) {
                BaseNomadActivity activityContext = (BaseNomadActivity) this.cordova.getActivity();
                boolean isPhoneStateAllowed = ContextCompat.checkSelfPermission(activityContext, Manifest.permission.READ_PHONE_STATE)  == PackageManager.PERMISSION_GRANTED;

                // When READ_PHONE_STATE is missing, shouldShowRequestPermissionRationale decides between opening this app's
                // details page in system settings and asking for the permission with request code
                // 111.
                if (!isPhoneStateAllowed) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activityContext, Manifest.permission.READ_PHONE_STATE)) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activityContext.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activityContext.startActivityForResult(intent, 1);

                    } else {
                        ActivityCompat.requestPermissions(activityContext,
                                new String[] {Manifest.permission.READ_PHONE_STATE}, 111);
                    }
                }

                // The role request runs on every call, whether or not the permission branch above
                // ran.
                activityContext.requestRoleIfNeeded();
                isValidAction = true;
                cbContext.success();

            // Request if not all the permissions allowed
            } else if (action.equals("requestPermissions")) {
                BaseNomadActivity activityContext = (BaseNomadActivity) this.cordova.getActivity();
                boolean isPhoneStateAllowed = ContextCompat.checkSelfPermission(activityContext, Manifest.permission.READ_PHONE_STATE)  == PackageManager.PERMISSION_GRANTED;
                if (!isPhoneStateAllowed) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activityContext, Manifest.permission.READ_PHONE_STATE)) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activityContext.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activityContext.startActivityForResult(intent, 1);
                        // The role is requested when the settings page opens or the permission is
                        // already held. It is not requested after the runtime permission request
                        // below.
                        activityContext.requestRoleIfNeeded();
                    } else {
                        ActivityCompat.requestPermissions(activityContext,
                                new String[] {Manifest.permission.READ_PHONE_STATE}, 111);
                    }

                } else {
                    activityContext.requestRoleIfNeeded();
                }

                isValidAction = true;
                cbContext.success();

                // Save the decision if DB is going to be encrypted
            } else if (action.equals("setDbEncryption")) {
                // Throws JSONException when the first argument is missing or not convertible to a
                // boolean. The exception leaves execute after the exit log.
                boolean encrypt = json.getBoolean(0);
                SharedPreferences sharedPref = AppContextHolder.appContext.getSharedPreferences(
                    "CallerIdPref", Context.MODE_PRIVATE
                );
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("is_db_encrypted", encrypt);
                // apply() writes to disk asynchronously, so success is sent before the write
                // finishes. Readers in this process see the new value at once.
                editor.apply();

                isValidAction = true;
                cbContext.success();
            } else if (action.equals("normalizePhoneNumbers")) {
                // normalizePhoneNumbers answers the callback itself, on failure as well as
                // success.
                normalizePhoneNumbers(json.getJSONArray(0), cbContext);
                isValidAction = true;
            } else if (action.equals("getDefaultCountryCode")) {
                retrieveCountryCode(cbContext);
                isValidAction = true;
            }

        } finally {
            Logger.logInfo(LOG_TAG, "Exit CallerId execute");
        }

        return isValidAction;
    }

    /**
     * <p>Try to find the country code using the telephony manager</p>
     *
     * @param cbContext {@link CallbackContext} - The callback method associated back to the Web/JS Layer.
     */
    public final void retrieveCountryCode(CallbackContext cbContext) {
        try {
            BaseNomadActivity context = (BaseNomadActivity) cordova.getActivity();
            TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            // The network country comes first. The SIM country is used only when the network gives
            // null or an empty value.
            String countryCode = telephonyManager.getNetworkCountryIso();

            if (countryCode == null || countryCode.isEmpty()) {
                countryCode = telephonyManager.getSimCountryIso();
            }
            // A null value here throws, and the catch below turns that into an error callback.
            cbContext.success(countryCode.toUpperCase());
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Error retrieving country code: " + e.getMessage());
            cbContext.error("Error retrieving country code: " + e.getMessage());
        }
    }

    /**
     * <p>Prepare phone numbers to be used by the caller id services</p>
     *
     * @param phoneNumbers {@link JSONArray} - raw set of phone numbers provided for normalization
     * @param cbContext {@link CallbackContext} - The callback method associated back to the Web/JS Layer.
     */
    public final void normalizePhoneNumbers(JSONArray phoneNumbers, CallbackContext cbContext) {
        try {
            BaseNomadActivity activity = (BaseNomadActivity) cordova.getActivity();
            // Any exception from normalization is caught below and sent as an error with its
            // message.
            JSONArray normalizedPhones = PhoneUtils.normalizePhoneNumbers(phoneNumbers, activity);
            cbContext.success(normalizedPhones);
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Error normalizing phone numbers: " + e.getMessage());
            cbContext.error("Error normalizing phone numbers: " + e.getMessage());
        }
    }
}
