/*
 * A Cordova plugin that keeps one DatabaseWorker per database name in a static map: open registers
 * a worker and starts its thread, while the batch, close and delete actions only parse arguments
 * and queue a DbRequest for that worker, so each database's requests run in arrival order on its
 * own thread. The instance methods work on the files themselves (key, encryption of a plain file,
 * opening, deleting), and executeSqlBatch with executeSql turns queued statements into the JSON
 * answer the page receives.
 */
package com.lansavia.nomad.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.browser.DatabaseWorker;
import app.browser.DbRequest;
import app.core.AppContextHolder;

import com.lansavia.nomad.Logger;

import java.io.File;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite databases for the page and for CallerIdService. Each open database has one
 * DatabaseWorker on its own thread that runs the queued batches in order. A database opened with
 * encrypt lives in "<name>-secure.db", keyed with getEncryptionKey.
 */
public class SQLitePlugin extends CordovaPlugin {
    /** The worker of each open database, by name. */
    public static final Map<String, DatabaseWorker> dbWorkers = new ConcurrentHashMap<>();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            switch (action) {
                case "open": {
                    JSONObject options = args.getJSONObject(0);
                    String name = options.getString("name");
                    // A second open of a name that is already open is answered with success at
                    // once and keeps the existing worker, so the new options are not applied.
                    if (dbWorkers.containsKey(name)) {
                        callbackContext.success();
                    } else {
                        // The worker receives the open callback instead of this method answering
                        // it; it is put into the map before its thread starts, so a batch sent
                        // right after open finds it.
                        DatabaseWorker worker = new DatabaseWorker(this, name, options, callbackContext);
                        dbWorkers.put(name, worker);
                        new Thread(worker, "sqlite-" + name).start();
                    }
                    return true;
                }
                case "backgroundExecuteSqlBatch": {
                    JSONObject batch = args.getJSONObject(0);
                    // Batches are routed by dbargs.dbname; an unknown name is answered with an
                    // error and nothing is queued.
                    DatabaseWorker worker = dbWorkers.get(batch.getJSONObject("dbargs").getString("dbname"));
                    if (worker == null) {
                        callbackContext.error("database not open");
                        return true;
                    }
                    JSONArray executes = batch.getJSONArray("executes");
                    // The three arrays share one index per statement, and a missing params entry
                    // leaves a null binding: executes [{sql:"SELECT 1", qid:"a"}] gives statements
                    // ["SELECT 1"], queryIds ["a"] and bindings [null].
                    String[] statements = new String[executes.length()];
                    String[] queryIds = new String[executes.length()];
                    JSONArray[] bindings = new JSONArray[executes.length()];
                    for (int i = 0; i < executes.length(); i++) {
                        JSONObject execute = executes.getJSONObject(i);
                        statements[i] = execute.getString("sql");
                        queryIds[i] = execute.getString("qid");
                        bindings[i] = execute.optJSONArray("params");
                    }
                    // put can wait and throw InterruptedException, which the catch below handles;
                    // the callback travels with the request, so nothing is answered here.
                    worker.requestQueue.put(new DbRequest(statements, queryIds, bindings, callbackContext));
                    return true;
                }
                case "close":
                case "delete": {
                    String name = args.getJSONObject(0).getString("path");
                    DatabaseWorker worker = dbWorkers.get(name);
                    if (worker != null) {
                        // These requests are queued like a batch, so the close or delete happens
                        // after every batch already queued for that database.
                        worker.requestQueue.put(new DbRequest(action.equals("delete"), callbackContext));
                    } else if (action.equals("close")) {
                        callbackContext.error("database not open");
                    } else if (deleteDatabase(name)) {
                        callbackContext.success();
                    } else {
                        callbackContext.error("couldn't delete database");
                    }
                    return true;
                }
                default:
                    return false;
            }
        } catch (JSONException | InterruptedException e) {
            Logger.logPluginError("SQLitePlugin " + action, e);
            callbackContext.error(e.getMessage());
            return true;
        }
    }

    /** The app context, also when CallerIdService made the plugin without Cordova. */
    public Context getContext() {
        // When cordova is null, AppContextHolder.appContext must already be set, or every file
        // helper gets a null context.
        return cordova != null ? cordova.getActivity().getApplicationContext() : AppContextHolder.appContext;
    }

    /** The key of the encrypted databases: made once, then kept in the app's encrypted preferences. */
    public String getEncryptionKey() {
        try {
            Context context = getContext();
            // MasterKey holds its key in the Android Keystore, and the preferences file
            // sqlite_keys stores the database key encrypted with it.
            MasterKey masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            SharedPreferences preferences = EncryptedSharedPreferences.create(context, "sqlite_keys", masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            String key = preferences.getString("database_key", null);
            if (key == null) {
                // 32 random bytes make a 44-character Base64 string (11 groups of 4 characters,
                // the last padded), and that string is the password returned.
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                key = Base64.encodeToString(bytes, Base64.NO_WRAP);
                // commit writes synchronously, so the key is on disk before any database is
                // encrypted with it; losing it would leave the encrypted files unreadable.
                preferences.edit().putString("database_key", key).commit();
            }
            return key;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create or read the database key", e);
        }
    }

    public boolean isDatabaseEncrypted(String name) {
        // Only the presence of the -secure file decides: name "notes" checks notes-secure.db, and
        // the plain file is not looked at.
        return getContext().getDatabasePath(name + "-secure.db").exists();
    }

    /** Writes the plain database, if there is one, into its encrypted copy and deletes it. */
    public void encryptDatabase(String name, String password) {
        File plain = getContext().getDatabasePath(name + ".db");
        File secure = getContext().getDatabasePath(name + "-secure.db");
        // The databases directory may not exist yet on a fresh install, so it is created before
        // any file is opened in it.
        secure.getParentFile().mkdirs();
        if (!plain.exists()) {
            // With no plain file there is nothing to copy, so an empty encrypted database is
            // created with the password and closed, and the secure file exists from then on.
            SQLiteDatabase.openOrCreateDatabase(secure, password, null).close();
            return;
        }
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(plain, "", null);
        try {
            // The secure file is attached under the alias encrypted with password as its key;
            // sqlcipher_export then copies the plain schema and rows into it, and only that side
            // effect is wanted, so the cursor is closed at once.
            database.execSQL("ATTACH DATABASE ? AS encrypted KEY ?", new Object[] { secure.getPath(), password });
            database.rawQuery("SELECT sqlcipher_export('encrypted')", new Object[0]).close();
            database.execSQL("DETACH DATABASE encrypted", new Object[0]);
        } finally {
            database.close();
        }
        // The plain file is deleted only after the export has returned; an exception above skips
        // this line and leaves the plain data in place.
        getContext().deleteDatabase(name + ".db");
    }

    /** Opens (or creates) "<fileName>.db" and answers the open callback. */
    public SQLiteDatabase openDatabase(String fileName, String password, CallbackContext callbackContext) throws Exception {
        try {
            File file = getContext().getDatabasePath(fileName + ".db");
            file.getParentFile().mkdirs();
            // fileName is used as given with ".db" appended, so "notes-secure" opens
            // notes-secure.db.
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, password, null);
            callbackContext.success();
            return database;
        } catch (Exception e) {
            // The open callback is answered with the error and the exception is rethrown, so the
            // caller also learns that no database was opened.
            callbackContext.error("can't open database " + fileName + ": " + e.getMessage());
            throw e;
        }
    }

    public boolean deleteDatabase(String name) {
        // Both deletions run before the results are combined, so a database with both files loses
        // both; only the secure file existing gives false || true, which is true.
        boolean plain = getContext().deleteDatabase(name + ".db");
        boolean secure = getContext().deleteDatabase(name + "-secure.db");
        return plain || secure;
    }

    /**
     * Runs a batch on the database of dbName and answers one array: an entry per statement, in
     * order, with its rows, rowsAffected and insertId, or its error. A failing statement does not
     * stop the others.
     */
    public static void executeSqlBatch(SQLitePlugin plugin, String dbName, String[] statements, JSONArray[] bindings, String[] queryIds, CallbackContext callbackContext) {
        // dbName must still be in dbWorkers when this runs, since the database is taken from its
        // worker.
        SQLiteDatabase database = dbWorkers.get(dbName).database;
        JSONArray answers = new JSONArray();
        for (int i = 0; i < statements.length; i++) {
            JSONObject answer = new JSONObject();
            try {
                // qid goes in first, so even a failed statement's answer tells the page which
                // query it belongs to.
                answer.put("qid", queryIds[i]);
                try {
                    answer.put("result", executeSql(database, statements[i], bindings[i]));
                    answer.put("type", "success");
                } catch (Exception e) {
                    Logger.logPluginError("SQLitePlugin " + statements[i], e);
                    answer.put("type", "error");
                    answer.put("result", new JSONObject().put("message", e.getMessage()));
                }
            } catch (JSONException e) {
                Logger.logPluginError("SQLitePlugin", e);
            }
            answers.put(answer);
        }
        // A single success carries the whole array, even when every statement failed.
        callbackContext.success(answers);
    }

    static JSONObject executeSql(SQLiteDatabase database, String sql, JSONArray params) throws JSONException {
        Object[] args = new Object[params == null ? 0 : params.length()];
        for (int i = 0; i < args.length; i++) {
            // JSON null binds as SQL NULL, an Integer is widened to Long, and other parsed values
            // such as String, Double or Boolean pass through unchanged.
            args[i] = params.isNull(i) ? null : params.get(i) instanceof Integer ? Long.valueOf(params.getInt(i)) : params.get(i);
        }
        JSONObject result = new JSONObject();
        JSONArray rows = new JSONArray();
        // The verb is the first word of the trimmed SQL, upper-cased, so "  select * from t" gives
        // SELECT.
        String verb = sql.trim().split("\\s+", 2)[0].toUpperCase();
        if (verb.equals("SELECT") || verb.equals("PRAGMA") || verb.equals("WITH") || verb.equals("EXPLAIN")) {
            try (Cursor cursor = database.rawQuery(sql, args)) {
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int c = 0; c < cursor.getColumnCount(); c++) {
                        switch (cursor.getType(c)) {
                            case Cursor.FIELD_TYPE_NULL:
                                // JSONObject.NULL keeps the column as a key with a null value
                                // instead of dropping it; blobs become Base64 text because JSON
                                // has no binary type.
                                row.put(cursor.getColumnName(c), JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row.put(cursor.getColumnName(c), cursor.getLong(c));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                row.put(cursor.getColumnName(c), cursor.getDouble(c));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                row.put(cursor.getColumnName(c), Base64.encodeToString(cursor.getBlob(c), Base64.NO_WRAP));
                                break;
                            default:
                                row.put(cursor.getColumnName(c), cursor.getString(c));
                        }
                    }
                    rows.put(row);
                }
            }
            result.put("rowsAffected", 0);
        } else {
            database.execSQL(sql, args);
            // SQLite's changes() keeps the count of the last INSERT, UPDATE or DELETE, so for
            // verbs such as CREATE it could report an older statement's count, and those get 0; an
            // UPDATE that touches 3 rows gives rowsAffected 3 and no insertId.
            boolean changes = verb.equals("INSERT") || verb.equals("UPDATE") || verb.equals("DELETE") || verb.equals("REPLACE");
            try (Cursor cursor = database.rawQuery("SELECT changes(), last_insert_rowid()", new Object[0])) {
                cursor.moveToFirst();
                result.put("rowsAffected", changes ? cursor.getLong(0) : 0);
                if (verb.equals("INSERT") || verb.equals("REPLACE")) {
                    result.put("insertId", cursor.getLong(1));
                }
            }
        }
        // rows is always present, and it stays empty for statements that went through execSQL.
        result.put("rows", rows);
        return result;
    }
}
