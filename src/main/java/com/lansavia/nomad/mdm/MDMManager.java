package com.lansavia.nomad.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that caches managed app restrictions and mirrors them into default shared preferences
 * as JSON.
 */
public class MDMManager {

    private static final String TAG = "Nomad";
    private static final String kNomadAppConfigKey = "com.nomad.mdm.appconfig";
    protected static MDMManager mInstance;
    protected static final Object LOCK = new Object();

    public Context applicationContext;
    protected RestrictionsManager restrictionsManager;
    // Cached Restrictions from the restrictionsManager
    protected Bundle appRestrictions = null;
    // Cached Restrictions Receiver
    public BroadcastReceiver restrictionsReceiver = null;

    protected MDMManager(Context aContext) {
        applicationContext = aContext;
    }

    /**
     * The first caller's context is kept and later ones are ignored; LOCK makes sure only one
     * instance is created across threads.
     */
    public static MDMManager getInstance(Context aContext) {
        synchronized (LOCK) {
            if (mInstance == null) {
                mInstance = new MDMManager(aContext);
                mInstance.init();
            }
            return mInstance;
        }
    }

    private void init() {
        // Get a handle to the restrictionsManager to read the restrictions
        // for the application
        restrictionsManager = (RestrictionsManager) applicationContext
                .getSystemService(Context.RESTRICTIONS_SERVICE);
    }

    /**
     * A multi-select restriction is a String[], a bundle one a Bundle and a bundle_array one an
     * array of Bundles; they are saved as JSON arrays and objects, not as identity strings.
     */
    private static Object toJson(Object val) throws JSONException {
        if (val instanceof Bundle) {
            JSONObject obj = new JSONObject();
            for (String key : ((Bundle) val).keySet()) {
                obj.put(key, toJson(((Bundle) val).get(key)));
            }
            return obj;
        }
        if (val instanceof Parcelable[]) {
            JSONArray array = new JSONArray();
            for (Parcelable item : (Parcelable[]) val) {
                array.put(toJson(item));
            }
            return array;
        }
        return JSONObject.wrap(val);
    }

    public void registerService() {
        // make sure we are registered only once
        if (restrictionsReceiver != null) {
            return;
        }

        // create the restriction received receiver and request the initial
        // config
        IntentFilter restrictionsFilter = new IntentFilter(
                Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // Re-reads the config each time the restrictions change.
        restrictionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MDMManager mdmManager = MDMManager.getInstance(context);
                mdmManager.requestConfig();
            }
        };
        applicationContext.registerReceiver(restrictionsReceiver,
                restrictionsFilter);

        // Reads the current config at once, because the broadcast fires only on later changes.
        requestConfig();
    }

    public void unregisterService() {
        if (restrictionsReceiver != null) {
            applicationContext.unregisterReceiver(restrictionsReceiver);
            // Reset to null so registerService can register again.
            restrictionsReceiver = null;
        }
    }

    /**
     * A null or empty restrictions bundle removes the saved config.
     */
    public void requestConfig() {
        // Get the current config
        appRestrictions = restrictionsManager.getApplicationRestrictions();

        // If there is something there then process the config
        if ((appRestrictions != null) && !appRestrictions.isEmpty()) {

            // If we have restrictions, put them into JSON format
            JSONObject obj = new JSONObject();
            Set <String> keys = appRestrictions.keySet();
            String key = null;
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                key = iter.next();
                Object val = appRestrictions.get(key);
                try {
                    // A value JSONObject rejects is logged and skipped; the other keys are still
                    // saved.
                    obj.put(key, toJson(val));
                } catch (Exception e) {
                    Log.e(TAG, "Exception" + e);
                }
            }

            // Get a shared prefs editor
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            SharedPreferences.Editor sharedPrefsEditor = prefs.edit();

            // Either save off the config as JSON or clear it if it's empty
            if (obj.length() > 0) {
                try {
                    sharedPrefsEditor.putString(kNomadAppConfigKey, obj.toString());
                    Log.v(TAG, "Placing MDM config parameters under " + kNomadAppConfigKey + " " + obj.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Exception" + e);
                }
            } else {
                // clear removes every key in the default preferences, not only the config key.
                sharedPrefsEditor.clear();
            }

            // Commit the changes
            sharedPrefsEditor.apply();
        } else {
            // Removed restrictions remove the saved config; MDMPlugin then clears its cached copy.
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().remove(kNomadAppConfigKey).apply();
        }
    }
}
