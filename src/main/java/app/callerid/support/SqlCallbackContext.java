package app.callerid.support;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.Call;

import com.lansavia.nomad.CallerIdActivity;
import com.lansavia.nomad.CallerIdService;
import com.lansavia.nomad.Logger;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CallbackContext implementation to process results from a
 * database query within a service
 */
public final class SqlCallbackContext extends CallbackContext
{
    public final CallerIdService service;

    public final int mode;


    /**
     * Constructor
     * @param host The service handling the query
     * @param callbackId The name that identifies the query
     * @param mode The callback mode
     */
    public SqlCallbackContext (CallerIdService host, String callbackId, int mode)
    {
        // No web view is given. Modes 0 and 1 handle the results here instead of passing them on.
        super(callbackId, null);

        this.mode = mode;
        service = host;
    }


    @Override
    public final void success (JSONArray results)
    {
        // Mode 1 receives the batch result. Index 0 belongs to BEGIN, index 1 to the SELECT and
        // index 2 to COMMIT, in the order built in success().
        switch (mode) {
            case 1:
                try {
                    JSONObject data = results.getJSONObject(1).getJSONObject("result");
                    // Only the first matching row's name is used. With no rows this throws a
                    // JSONException, which is logged, and no popup is shown.
                    String name = data.getJSONArray("rows").getJSONObject(0).getString("name");

                    // Before API 31 the call state is not checked. From 31 on, the popup is
                    // skipped once the call is disconnected. READ_PHONE_STATE must be granted
                    // either way.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S || service.callDetails.getState() != Call.STATE_DISCONNECTED)
                            && ContextCompat.checkSelfPermission(service, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(service.getApplicationContext(), CallerIdActivity.class);
                        intent.putExtra("caller", name);
                        // NEW_TASK is required when starting from a service context. CLEAR_TOP
                        // brings an existing CallerIdActivity forward instead of stacking another.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        service.startActivity(intent);
                    }
                } catch (JSONException e) {
                    Logger.logError("CallerId", "JSON Exception: " + e.getMessage());
                }
                // The executor is shut down after every mode-1 result, whether the lookup
                // succeeded or hit a JSON error.
                service.executor.shutdown();
                break;
            default:
                super.success(results);
        }
    }


    @Override
    public final void success()
    {
        switch (mode) {
            // Mode 0 answers a bare success by sending the lookup batch. Its rows arrive at a new
            // mode-1 context.
            case 0:
                String sql = "SELECT contacts.name FROM contacts JOIN phones ON phones.contact_id = contacts.id " +
                        "WHERE phones.number LIKE ?";
                JSONArray queries = new JSONArray();

                try {
                    JSONObject openAndSetOptions = new JSONObject();
                    openAndSetOptions.put("dbname", "caller-id");

                    JSONObject transactionBegin = new JSONObject();
                    transactionBegin.put("qid", 1111);
                    transactionBegin.put("sql", "BEGIN");
                    transactionBegin.put("params", new JSONArray());

                    // the phone number is bound as a parameter instead of being written into the SQL
                    JSONArray queryParams = new JSONArray();
                    // Wrapping the number in % matches it anywhere in the stored value, e.g.
                    // %5551234% matches +15551234.
                    queryParams.put("%" + service.phoneNumber + "%");

                    JSONObject query = new JSONObject();
                    query.put("qid", 1111);
                    query.put("sql", sql);
                    query.put("params", queryParams);

                    // Ending the transaction lets go of its lock for the next lookup.
                    JSONObject transactionEnd = new JSONObject();
                    transactionEnd.put("qid", 1111);
                    transactionEnd.put("sql", "COMMIT");
                    transactionEnd.put("params", new JSONArray());

                    JSONArray queriesInsideTransaction = new JSONArray();
                    queriesInsideTransaction.put(transactionBegin);
                    queriesInsideTransaction.put(query);
                    queriesInsideTransaction.put(transactionEnd);

                    JSONObject batchSqlExecutionQueries = new JSONObject();
                    batchSqlExecutionQueries.put("dbargs", openAndSetOptions);
                    batchSqlExecutionQueries.put("executes", queriesInsideTransaction);

                    queries.put(batchSqlExecutionQueries);
                } catch (JSONException e) {
                    Logger.logError("CallerId", "JSON Exception: " + e.getMessage());
                }

                SqlCallbackContext callback = new SqlCallbackContext(service, "backgroundExecuteSqlBatch", 1);
                service.plugin.execute("backgroundExecuteSqlBatch", queries, callback);
                break;
            default:
                super.success();
        }
    }

}
