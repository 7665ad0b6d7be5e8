/*
 * Opens one SQLCipher database on a dedicated worker thread, choosing the file name and password
 * from the encrypt and forceEncryption options. It then takes DbRequest objects from requestQueue
 * in arrival order and runs each batch through SQLitePlugin.executeSqlBatch. A sentinel request
 * ends the loop. If that request is a close request, the worker closes the database, removes its
 * name from SQLitePlugin.dbWorkers, optionally deletes the database, and answers on the request's
 * callback.
 */
package app.browser;

import com.lansavia.nomad.Logger;
import com.lansavia.nomad.plugins.SQLitePlugin;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one database on its own thread and executes queued requests one at a time, in order, until
 * a sentinel arrives. On failure or close it removes its name from SQLitePlugin.dbWorkers.
 */
public final class DatabaseWorker implements Runnable {
    public final SQLitePlugin plugin;
    public final String dbName;
    public final CallbackContext openCallback;
    /**
     * Set by run on the worker thread once the open succeeds, and stays null if opening throws.
     */
    public SQLiteDatabase database;
    /**
     * Reflects the file that was actually opened: true for the -secure file, false for the plain
     * one.
     */
    public Boolean isEncrypted = false;
    public Boolean encryptRequested = false;
    public Boolean forceEncryption = false;
    public String password;
    public final LinkedBlockingQueue<DbRequest> requestQueue;

    public DatabaseWorker(
            SQLitePlugin plugin,
            String dbName,
            JSONObject openOptions,
            CallbackContext cbc
    ) {
        this.plugin = plugin;
        this.dbName = dbName;
        if (openOptions.has("encrypt")) {
            try {
                this.encryptRequested = openOptions.getBoolean("encrypt");
            } catch (JSONException jsonEx) {
                Logger.logPluginError("unexpected JSON error getting encrypt key, ignored", jsonEx);
            }
        }
        // encryptRequested has to be parsed before this line, because it decides between the
        // plugin's key and an empty password.
        this.password = this.encryptRequested ? this.plugin.getEncryptionKey() : "";
        if (openOptions.has("forceEncryption")) {
            try {
                this.forceEncryption = openOptions.getBoolean("forceEncryption");
            } catch (JSONException jsonEx) {
                Logger.logPluginError("unexpected JSON error getting forceEncryption key, ignored", jsonEx);
            }
        }

        // The queue is unbounded, so producers never block; run consumes it with take.
        this.requestQueue = new LinkedBlockingQueue<DbRequest>();
        this.openCallback = cbc;
    }

    @Override
    public void run() {
        final String threadDbName = this.dbName;
        String password;
        final boolean thisEncrypt;
        final SQLitePlugin threadPlugin;

        try {
            password = this.password;
            thisEncrypt = this.encryptRequested;
            threadPlugin = this.plugin;
        } catch (Exception dbMapEx) {
            Logger.logPluginError("unexpected error, stopping db thread", dbMapEx);
            SQLitePlugin.dbWorkers.remove(threadDbName);
            return;
        }

        final String threadDbFileName;
        try {
            // With encryption requested there are three cases. An already encrypted database opens
            // its -secure file. Otherwise forceEncryption first converts the plain database.
            // Otherwise the plain file opens with an empty password, even though a key was loaded.
            if (thisEncrypt) {
                this.isEncrypted = threadPlugin.isDatabaseEncrypted(threadDbName);
                if (this.isEncrypted) {
                    threadDbFileName = threadDbName + "-secure";
                } else if (this.forceEncryption) {
                    threadPlugin.encryptDatabase(threadDbName, this.password);
                    this.isEncrypted = true;
                    threadDbFileName = threadDbName + "-secure";
                } else {
                    password = "";
                    threadDbFileName = threadDbName;
                }
            } else {
                threadDbFileName = threadDbName;
                // Without encryption the plain file is used, and any leftover -secure.db file for
                // this name is deleted; the result of delete is not checked.
                final File fileToDelete = threadPlugin.getContext().getDatabasePath(threadDbName + "-secure.db");
                if (fileToDelete.exists()) {
                    fileToDelete.delete();
                }
            }
            // The open callback is passed to openDatabase rather than answered here. If opening
            // throws, the name is unregistered and the thread ends without serving any requests.
            this.database = threadPlugin.openDatabase(threadDbFileName, password, this.openCallback);
        } catch (Exception unlockCipherEx) {
            Logger.logPluginError("unexpected error, stopping db thread", unlockCipherEx);
            SQLitePlugin.dbWorkers.remove(threadDbName);
            return;
        }

        DbRequest dbq = null;

        try {
            // take blocks until a request arrives, so the thread idles between batches. Each batch
            // finishes before the next is taken, which keeps requests strictly ordered.
            dbq = this.requestQueue.take();

            while (!dbq.sentinel) {
               // Batches are run under dbName, the registered name, not the -secure file name that
               // was opened.
               SQLitePlugin.executeSqlBatch(this.plugin, this.dbName, dbq.sqlStatements, dbq.sqlBindings, dbq.queryIds, dbq.callbackContext);

                dbq = this.requestQueue.take();
            }
        } catch (Exception e) {
            // If take or a batch throws, the loop ends and dbq still holds the last request taken.
            // That request is handled below only if it is a close request.
            Logger.logPluginError("unexpected error", e);
        }


        if (dbq != null) {
            final CallbackContext cbc = dbq.callbackContext;

            if (dbq.closeRequest) {
                try {
                    // The database to close is found through the dbWorkers entry for this name,
                    // not through this.database.
                    DatabaseWorker actualDbRunner = SQLitePlugin.dbWorkers.get(threadDbName);
                    SQLiteDatabase actualDb = actualDbRunner != null ? actualDbRunner.database : null;
                    if (actualDb != null) {
                        actualDb.close();
                    }
                    // The name is unregistered before the optional delete, whatever the delete's
                    // outcome.
                    SQLitePlugin.dbWorkers.remove(threadDbName);

                    if (dbq.deleteDatabase) {
                        try {
                            boolean result = threadPlugin.deleteDatabase(threadDbName);
                            if (result) {
                                cbc.success();
                            } else {
                                cbc.error("couldn't delete database");
                            }
                        } catch (Exception e) {
                            Logger.logPluginError("couldn't delete database", e);
                            cbc.error("couldn't delete database: " + e);
                        }
                    } else {
                        cbc.success();
                    }
                } catch (Exception e) {
                    Logger.logPluginError("couldn't close database", e);
                    if (cbc != null) {
                        cbc.error("couldn't close database: " + e);
                    }
                }
            }
        }
    }
}
