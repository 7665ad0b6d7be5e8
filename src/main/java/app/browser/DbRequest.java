/*
 * Carries one unit of work for a database worker. It is either an SQL batch whose arrays are
 * passed together to SQLitePlugin.executeSqlBatch, a bare sentinel that stops the worker loop, or
 * a close request.
 */
package app.browser;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class DbRequest {
    public final boolean sentinel;
    public final boolean closeRequest;
    public final boolean deleteDatabase;
    public final String[] sqlStatements;
    public final String[] queryIds;
    public final JSONArray[] sqlBindings;
    public final CallbackContext callbackContext;

    public DbRequest(String[] statements, String[] queryIds, JSONArray[] sqlBindings, CallbackContext callbackContext) {
        this.sentinel = false;
        this.closeRequest = false;
        this.deleteDatabase = false;
        this.sqlStatements = statements;
        this.queryIds = queryIds;
        this.sqlBindings = sqlBindings;
        this.callbackContext = callbackContext;
    }

    // abort thread
    public DbRequest() {
        this.sentinel = true;
        this.closeRequest = false;
        this.deleteDatabase = false;
        this.sqlStatements = null;
        this.queryIds = null;
        this.sqlBindings = null;
        this.callbackContext = null;
    }

    /**
     * Sets sentinel as well as closeRequest, so the worker leaves its loop before closing.
     * deleteDatabase then decides whether the database is also deleted.
     */
    public DbRequest(boolean deleteDatabase, CallbackContext callbackContext) {
        this.sentinel = true;
        this.closeRequest = true;
        this.deleteDatabase = deleteDatabase;
        this.sqlStatements = null;
        this.queryIds = null;
        this.sqlBindings = null;
        this.callbackContext = callbackContext;
    }
}
