/*
 * Keeps string values in named EncryptedSharedPreferences files for script. The get, set and
 * remove actions each take the key first and the preferences file name last. Every call opens the
 * file again through createEncryptedPreferences, which builds an AES256-GCM master key, encrypts
 * keys with AES256-SIV and encrypts values with AES256-GCM. A fourth action deletes listed keys
 * from a plain SharedPreferences file of the given name. A wrong argument count is answered with
 * an error but still counts as handled.
 */
package com.lansavia.nomad.plugins;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.lansavia.nomad.Logger;


import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class KeychainPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
        throws JSONException {
        if ("getForKey".equals(action)) {
            Logger.logInfo("Nomad", "Initiating keychain getForKey.");
            // args are [key, fileName]; an absent key is sent to success as null.
            if (args != null && args.length() == 2) {
                String key = args.getString(0);

                EncryptedSharedPreferences preferences = createEncryptedPreferences(
                    args.getString(1)
                );
                String result = preferences.getString(key, null);
                callbackContext.success(result);

            } else {
                Logger.logInfo("Nomad", "Invalid parameters.");
                callbackContext.error("Invalid parameters.");
            }
            return true;
        } else if ("setForKey".equals(action)) {
            Logger.logInfo("Nomad", "Initiating keychain setForKey.");
            // args are [key, value, fileName]. apply writes to disk in the background, so success
            // is sent before the write completes.
            if (args != null && args.length() == 3) {
                String key = args.getString(0);

                EncryptedSharedPreferences preferences = createEncryptedPreferences(
                    args.getString(2)
                );
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, args.getString(1));
                editor.apply();

                callbackContext.success();
            } else {
                Logger.logInfo("Nomad", "Invalid parameters.");
                callbackContext.error("Invalid parameters.");
            }
            return true;
        } else if ("removeForKey".equals(action)) {
            Logger.logInfo("Nomad", "Initiating keychain removeForKey.");
            // args are [key, fileName]; removing an absent key still succeeds.
            if (args != null && args.length() == 2) {
                String key = args.getString(0);

                EncryptedSharedPreferences preferences = createEncryptedPreferences(
                    args.getString(1)
                );
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(key);
                editor.apply();

                callbackContext.success();
            } else {
                Logger.logInfo("Nomad", "Invalid parameters.");
                callbackContext.error("Invalid parameters.");
            }
            return true;
        } else if ("removeNotEncryptedPreferences".equals(action)) {
            Logger.logInfo("Nomad", "Migrate from SharedPreferences to EncryptedSharedPreferences");
            // args are [array of keys, fileName]. Only keys that hold a string value are removed,
            // and the encrypted store is not touched.
            if (args != null && args.length() == 2) {
                JSONArray keys = args.getJSONArray(0);
                String preferencesName = args.getString(1);

                SharedPreferences preferences = cordova
                    .getActivity()
                    .getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);
                    String value = preferences.getString(key, null);
                    if(value != null){
                        preferences.edit().remove(key).apply();
                    }
                }
                callbackContext.success();
            } else {
                Logger.logInfo("Nomad", "Invalid parameters.");
                callbackContext.error("Invalid parameters.");
            }
            return true;
        }

        // Unknown actions return false so that Cordova reports them as invalid.
        return false;
    }

    /**
     * Creates or opens the encrypted file name. A key or I/O failure becomes a RuntimeException,
     * which execute does not catch.
     */
    public final EncryptedSharedPreferences createEncryptedPreferences(@NonNull String name) {
        try {
            MasterKey.Builder keyBuilder = new MasterKey.Builder(cordova.getActivity());
            keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            MasterKey mainKey = keyBuilder.build();
            return (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                cordova.getActivity(),
                name,
                mainKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(
                "Failed to create or access encrypted shared preferences",
                e
            );
        }
    }
}
