// Stand-in for SQLCipher (net.sqlcipher.database), whose native library does not load on a desktop
// JVM: only the members SQLitePlugin and CallerIdService call, handing on to android.database.sqlite.
// Keys are accepted and not applied, so a "-secure" database is a plain SQLite file here. Of
// SQLCipher's SQL it knows the two pieces that convert a plain database: ATTACH ... KEY and
// sqlcipher_export().
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hands each call to a wrapped android.database.sqlite database, dropping an ATTACH statement's
 * trailing KEY clause and its last argument, and turning sqlcipher_export into a copy of main's
 * tables.
 */
public class SQLiteDatabase {
    private static final Pattern EXPORT = Pattern.compile("(?i)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*$");

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** SQLCipher loads its native library here; android.database.sqlite needs nothing. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
    }

    public void execSQL(String sql, Object[] args) {
        if (sql.matches("(?is)^\\s*ATTACH\\s+.*\\s+KEY\\s+\\?\\s*$")) {
            sql = sql.replaceFirst("(?is)\\s+KEY\\s+\\?\\s*$", "");
            args = Arrays.copyOf(args, args.length - 1);
        }
        database.execSQL(sql, args);
    }

    public Cursor rawQuery(String sql, Object[] args) {
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            exportTo(export.group(1));
            sql = "SELECT NULL";
        }
        String[] selectionArgs = new String[args == null ? 0 : args.length];
        for (int i = 0; i < selectionArgs.length; i++) {
            selectionArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
        }
        return database.rawQuery(sql, selectionArgs);
    }

    /** Copies the tables of main, with their rows, into an attached database. */
    private void exportTo(String schema) {
        // Only tables and their rows are copied, whereas SQLCipher's sqlcipher_export also carries
        // indexes, triggers, views and user_version.
        List<String[]> tables = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT name, sql FROM main.sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name != 'android_metadata'", null)) {
            while (cursor.moveToNext()) {
                tables.add(new String[] { cursor.getString(0), cursor.getString(1) });
            }
        }
        for (String[] table : tables) {
            database.execSQL(table[1].replaceFirst("(?i)^CREATE\\s+TABLE\\s+", "CREATE TABLE " + schema + "."));
            database.execSQL("INSERT INTO " + schema + ".\"" + table[0] + "\" SELECT * FROM main.\"" + table[0] + "\"");
        }
    }

    /** As SQLCipher's close: a transaction still open (a batch's BEGIN) is dropped uncommitted. */
    public void close() {
        while (database.inTransaction()) {
            database.endTransaction();
        }
        database.close();
    }
}
