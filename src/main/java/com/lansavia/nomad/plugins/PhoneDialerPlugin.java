/*
 * Places a phone call from JavaScript with ACTION_CALL once both CALL_PHONE and READ_PHONE_STATE
 * are granted. When either is missing the number is parked in pendingNumber and the permissions
 * are requested; onRequestPermissionResult then fails the callback or dials the parked number.
 * execute stores its callback in a field that the later activity and permission results answer, so
 * a new request replaces the previous one's callback.
 */
package com.lansavia.nomad.plugins;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lansavia.nomad.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/** This class performs the action of Dialing the Phone number */
public class PhoneDialerPlugin extends CordovaPlugin {

    public CallbackContext    callbackContext;
    public String             pendingNumber;

    public final String []    permissions = { Manifest.permission.CALL_PHONE,
                                              Manifest.permission.READ_PHONE_STATE };


    public void dialNumber(final String number) {
        // Null or empty numbers fail at once without starting any activity.
        if (number != null && number.length() > 0) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_CALL);
            i.setData(Uri.parse("tel:" + number));
            Logger.logInfo("PhoneDialerPlugin", "Calling " + number);
            // Started for a result so onActivityResult can report success; request code 0.
            cordova.startActivityForResult(this, i, 0);
        } else {
            callbackContext.error("Phone number can not be empty.");
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        try {
            String number = args.getString(0);

            // Both permissions must be held; a single missing one triggers a request for the whole
            // list.
            if (hasPermisssion()) {
                dialNumber(number);
            } else {
                pendingNumber = number;
                requestPermissions(0);
            }
        } catch (Exception e) {
            // Any exception, such as a missing argument or a failure while starting the call,
            // becomes one generic error; execute still returns true.
            callbackContext.error("unexpected error");
        }
        return true;
    }

    @Override
    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public boolean hasPermisssion() {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("PhoneDialerPlugin", "onActivityResult");
        // resultCode is not read, so success is reported however the call screen returns.
        callbackContext.success();
    }

    @Override
    public void onRequestPermissionResult(int requestCode,
            String[] permissions, int[] grantResults) {

        for (int r : grantResults) {
            // The first denied permission fails the request with ILLEGAL_ACCESS_EXCEPTION and
            // stops.
            if (r == PackageManager.PERMISSION_DENIED) {
                Logger.logInfo("PhoneDialerPlugin", "Permission Denied!");
                PluginResult result = new PluginResult(
                        PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                callbackContext.sendPluginResult(result);
                return;
            }
        }

        // Only request code 0, the one execute uses, leads to dialing.
        if (requestCode == 0) {
            dialNumber(pendingNumber);
        }
    }
}
