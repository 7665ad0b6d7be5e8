/*
 * Screens each incoming call. It answers the system at once with a default response, then, unless
 * a caller-id window is showing, reduces the caller's number to normalized digits and opens the
 * caller-id database on a background thread. SQLitePlugin.dbWorkers keeps one worker per database
 * name. The open is queued only when no caller-id worker exists yet; otherwise the open callback
 * runs at once.
 */
package com.lansavia.nomad;

import app.core.AppContextHolder;

import android.content.Context;
import android.content.SharedPreferences;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.lansavia.nomad.plugins.SQLitePlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import app.callerid.support.SqlCallbackContext;

import app.browser.DatabaseWorker;
import app.browser.PhoneUtils;

public class CallerIdService extends CallScreeningService {
    public static final int DEFAULT_FLAG = 0;
    public String phoneNumber;
    public Call.Details callDetails;
    /**
     * One thread, so queued database workers run one after another.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(1);
    public SQLitePlugin plugin;

    @Override
    public final void onScreenCall(@NonNull Call.Details callDetails) {
        // Outgoing calls get neither a response nor a lookup.
        if (callDetails.getCallDirection() == Call.Details.DIRECTION_OUTGOING) {
            return;
        }

        this.callDetails = callDetails;
        // A builder with no options set allows the call as it is, so screening here does not block
        // or silence it.
        CallResponse response = new CallResponse.Builder().build();
        respondToCall(callDetails, response);


        SharedPreferences prefs = getSharedPreferences("CallerIdPref", Context.MODE_PRIVATE);
        boolean isActivityStarted = prefs.getBoolean("is_activity_started", false);


        // The flag is set by CallerIdActivity. While it is true, no new lookup is started. A
        // withheld number has no handle, and there is nothing to look up.
        if (!isActivityStarted && callDetails.getHandle() != null) {
            AppContextHolder.appContext = getApplicationContext();
            // Keeps only the digits of the handle; for example "+49 170 123" becomes "49170123".
            phoneNumber = callDetails.getHandle().getSchemeSpecificPart().replaceAll("\\D", "");

            TelephonyManager telephonyManager = (TelephonyManager) AppContextHolder.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Uses the network country ISO and falls back to the SIM's when that is null or empty.
            // Both are upper-cased before use.
            final String countryCode =
                    telephonyManager.getNetworkCountryIso() != null
                            && !telephonyManager.getNetworkCountryIso().isEmpty()
                            ? telephonyManager.getNetworkCountryIso().toUpperCase() : telephonyManager.getSimCountryIso().toUpperCase();

            phoneNumber = PhoneUtils.normalizePhoneNumber(phoneNumber, countryCode);
            // Drops any '+' from the normalized number.
            phoneNumber = phoneNumber.replace("+", "");

            plugin = new SQLitePlugin();

            //The db location is set with 'dblocation':'docs'

            SQLiteDatabase.loadLibs(AppContextHolder.appContext);

            final SqlCallbackContext openCallback = new SqlCallbackContext(this, "open", DEFAULT_FLAG);

            JSONObject openDBOptions = null;

            try {
                // Built as text so that the is_db_encrypted preference goes in as a JSON true or
                // false. It is false when nothing is stored.
                String userData = "{\"name\":\"caller-id\",\"bgType\":1,\"encrypt\":" +
                        getSharedPreferences("CallerIdPref", Context.MODE_PRIVATE).getBoolean("is_db_encrypted", false) + ",\"dblocation\":\"docs\"}";

                openDBOptions = new JSONObject(userData);
            } catch (JSONException e) {
                // If parsing fails, openDBOptions stays null and the worker gets null options.
                Logger.logError("CallerId", "JSON Exception: " + e.getMessage());
            }


            // The worker stays in the map once added, so later calls take the else branch.
            if (!SQLitePlugin.dbWorkers.containsKey("caller-id")) {
                DatabaseWorker dbWorker = new DatabaseWorker(plugin, "caller-id", openDBOptions, openCallback);
                SQLitePlugin.dbWorkers.put("caller-id", dbWorker);
                // add a new task.
                executor.execute(dbWorker);
            } else {
                // A worker for caller-id already exists, so the open callback runs right away on
                // this thread.
                openCallback.success();
            }
        }
    }
}
