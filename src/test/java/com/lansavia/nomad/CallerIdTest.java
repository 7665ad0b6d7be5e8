/*
 * Robolectric tests for the SQLite plugin, the caller-ID lookup on incoming calls, the CallerId
 * plugin and the Keychain plugin, all run through the NomadHost harness of exec, event and logged
 * lines. The network country is set to DE before start; normalization falls back to it when a
 * country code is empty. The static SQLite worker map is cleared before and after every test, so
 * open databases do not carry over between tests.
 */
package com.lansavia.nomad;

import static com.lansavia.nomad.NomadHost.event;
import static com.lansavia.nomad.NomadHost.exec;
import static com.lansavia.nomad.NomadHost.intent;
import static com.lansavia.nomad.NomadHost.joined;
import static com.lansavia.nomad.NomadHost.start;
import static com.lansavia.nomad.NomadHost.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.lansavia.nomad.plugins.SQLitePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Caller ID, the SQLite plugin and the keychain. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NomadHost.DeviceWebView.class, NomadHost.DeviceFileChooserParams.class })
public class CallerIdTest {
    String out;

    // One batch that creates the contacts and phones tables in caller-id and links contact 1 to
    // +4930123456, the number the call tests expect to match.
    static final String CONTACTS = "[{\"dbargs\":{\"dbname\":\"caller-id\"},\"executes\":["
            + "{\"qid\":1,\"sql\":\"CREATE TABLE contacts (id INTEGER PRIMARY KEY, name TEXT)\",\"params\":[]},"
            + "{\"qid\":2,\"sql\":\"CREATE TABLE phones (contact_id INTEGER, number TEXT)\",\"params\":[]},"
            + "{\"qid\":3,\"sql\":\"INSERT INTO contacts VALUES (?, ?)\",\"params\":[1,\"Ada Lovelace\"]},"
            + "{\"qid\":4,\"sql\":\"INSERT INTO phones VALUES (?, ?)\",\"params\":[1,\"+4930123456\"]}]}]";

    @Before
    public void setUp() {
        // dbWorkers is static and outlives the previous test's app. Clearing it stops a stale
        // worker from answering for a database of the same name.
        SQLitePlugin.dbWorkers.clear();
        NomadHost.device();
        shadowOf((TelephonyManager) NomadHost.app().getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        start(intent("MAIN", null, null));
        take();
    }

    @After
    public void tearDown() {
        SQLitePlugin.dbWorkers.clear();
    }

    // Builds a backgroundExecuteSqlBatch argument from alternating SQL and params pairs. qids
    // count the pairs from 0, so batch("x", "SELECT 1", "[]") gives one statement with qid 0. The
    // SQL is pasted in as is, so it must hold no double quotes, and the params must already be
    // JSON.
    static String batch(String db, String... statements) {
        StringBuilder s = new StringBuilder("[{\"dbargs\":{\"dbname\":\"" + db + "\"},\"executes\":[");
        for (int i = 0; i < statements.length; i += 2) {
            // i / 2 turns the pair index into the qid: entries 0 and 1 are qid 0, entries 2 and 3
            // are qid 1.
            s.append(i > 0 ? "," : "").append("{\"qid\":").append(i / 2).append(",\"sql\":\"").append(statements[i])
                    .append("\",\"params\":").append(statements[i + 1]).append("}");
        }
        return s.append("]}]").toString();
    }

    @Test
    public void sqliteRunsBatchesWithBoundValuesAndAnswersEachStatement() {
        exec("SQLite", "open", "[{\"name\":\"notes\"}]");
        // Four statements in one batch. The insert into nope fails as qid 2 with an error, while
        // qid 1 and qid 3 still insert rows 1 and 2.
        exec("SQLite", "backgroundExecuteSqlBatch", batch("notes",
                "CREATE TABLE note (id INTEGER PRIMARY KEY, title TEXT, stars REAL)", "[]",
                "INSERT INTO note (title, stars) VALUES (?, ?)", "[\"it's \\\"quoted\\\"\",4.5]",
                "INSERT INTO nope VALUES (1)", "[]",
                "INSERT INTO note (title, stars) VALUES (?, ?)", "[\"second\",null]"));
        // This batch numbers its qids from 0 again. The UPDATE sets row 2's null stars to 2, so
        // the SELECT for stars above 1 returns both rows.
        exec("SQLite", "backgroundExecuteSqlBatch", batch("notes",
                "UPDATE note SET stars = ? WHERE stars IS NULL", "[2]",
                "SELECT * FROM note WHERE stars > ? ORDER BY id", "[1]"));
        out = joined();
        assertTrue(out, out.startsWith("result SQLite1 OK OK\n"));
        assertTrue(out, out.contains("{\"qid\":\"1\",\"result\":{\"rowsAffected\":1,\"insertId\":1,\"rows\":[]},\"type\":\"success\"}"));
        assertTrue(out, out.contains("{\"qid\":\"2\",\"type\":\"error\",\"result\":{\"message\":\"no such table: nope"));
        assertTrue(out, out.contains("{\"qid\":\"3\",\"result\":{\"rowsAffected\":1,\"insertId\":2,\"rows\":[]},\"type\":\"success\"}"));
        // The UPDATE reports rowsAffected but no insertId; only inserts carry one.
        assertTrue(out, out.contains("{\"qid\":\"0\",\"result\":{\"rowsAffected\":1,\"rows\":[]},\"type\":\"success\"}"));
        assertTrue(out, out.contains("\"rows\":[{\"id\":1,\"title\":\"it's \\\"quoted\\\"\",\"stars\":4.5},{\"id\":2,\"title\":\"second\",\"stars\":2}]"));

        // close answers OK, and the next batch on that name fails with database not open.
        exec("SQLite", "close", "[{\"path\":\"notes\"}]");
        exec("SQLite", "backgroundExecuteSqlBatch", batch("notes", "SELECT 1", "[]"));
        assertTrue(joined().matches("(?s)result \\S+ OK OK\nresult \\S+ ERROR database not open"));
        // delete removes notes.db, so the file name gains the .db suffix.
        exec("SQLite", "delete", "[{\"path\":\"notes\"}]");
        assertTrue(joined().endsWith("OK OK"));
        assertFalse(NomadHost.app().getDatabasePath("notes.db").exists());
    }

    @Test
    public void forceEncryptionMovesAPlainDatabaseIntoItsSecureCopy() {
        exec("SQLite", "open", "[{\"name\":\"vault\"}]");
        exec("SQLite", "backgroundExecuteSqlBatch", batch("vault", "CREATE TABLE t (v TEXT)", "[]", "INSERT INTO t VALUES (?)", "[\"kept\"]"));
        exec("SQLite", "close", "[{\"path\":\"vault\"}]");
        // encrypt alone does not create vault-secure.db, so the existing plain file stays as it
        // was.
        exec("SQLite", "open", "[{\"name\":\"vault\",\"encrypt\":true}]");
        exec("SQLite", "close", "[{\"path\":\"vault\"}]");
        assertFalse(NomadHost.app().getDatabasePath("vault-secure.db").exists());
        take();

        // forceEncryption moves the plain data into vault-secure.db and removes vault.db, and the
        // old row is still readable there.
        exec("SQLite", "open", "[{\"name\":\"vault\",\"encrypt\":true,\"forceEncryption\":true}]");
        exec("SQLite", "backgroundExecuteSqlBatch", batch("vault", "SELECT v FROM t", "[]"));
        assertTrue(NomadHost.app().getDatabasePath("vault-secure.db").exists());
        assertFalse(NomadHost.app().getDatabasePath("vault.db").exists());
        assertTrue(joined().contains("\"rows\":[{\"v\":\"kept\"}]"));
        exec("SQLite", "close", "[{\"path\":\"vault\"}]");

        // After a later plain open, no vault-secure.db is left.
        exec("SQLite", "open", "[{\"name\":\"vault\"}]");
        assertFalse(NomadHost.app().getDatabasePath("vault-secure.db").exists());
    }

    @Test
    public void anIncomingCallFromAKnownNumberShowsTheOverlayThatKeepsItsPosition() throws Exception {
        shadowOf(NomadHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Caller ID is switched to the encrypted database, which is then filled through a
        // force-encrypted open, so the lookup reads the secure copy.
        exec("CallerId", "setDbEncryption", "[true]");
        exec("SQLite", "open", "[{\"name\":\"caller-id\",\"encrypt\":true,\"forceEncryption\":true}]");
        exec("SQLite", "backgroundExecuteSqlBatch", CONTACTS);
        exec("SQLite", "close", "[{\"path\":\"caller-id\"}]");
        take();

        // An outgoing call logs only call not answered: there is no lookup and no overlay.
        event("outgoingCall", "030123456");
        assertEquals("call not answered", joined());
        // With country DE, 030-123456 normalizes to +4930123456 and matches contact 1. The name
        // goes to the caller-ID activity, and the overlay opens at 0,0.
        event("incomingCall", "030-123456");
        assertEquals("call let through\nactivity started null to com.lansavia.nomad.CallerIdActivity caller=Ada Lovelace\n"
                + "overlay shows \"Nomad: Ada Lovelace\" at 0,0", joined());
        Context context = NomadHost.app();
        assertTrue(context.getSharedPreferences("CallerIdPref", 0).getBoolean("is_activity_started", false));
        // A drag of 40,-25 moves the overlay and the call going idle closes it. The next overlay
        // opens at the saved 40,-25.
        event("overlay", "drag 40 -25");
        event("callState", "IDLE");
        assertEquals("overlay at 40,-25\noverlay closed", joined());
        assertFalse(context.getSharedPreferences("CallerIdPref", 0).getBoolean("is_activity_started", true));

        // An unknown number and an empty one are both let through with no overlay.
        event("incomingCall", "0301111111");
        assertEquals("call let through", joined());
        event("incomingCall", "");
        assertEquals("call let through", joined());
        // A number already in +49 form matches directly and reuses the dragged position.
        event("incomingCall", "+4930123456");
        assertTrue(joined().endsWith("overlay shows \"Nomad: Ada Lovelace\" at 40,-25"));
        event("overlay", "close");
        assertEquals("overlay closed", joined());
    }

    @Test
    public void theDatabaseClosedAfterALookupReopensEncrypted() throws Exception {
        shadowOf(NomadHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Here the database is plain and still open when the call arrives, and the lookup reads it
        // through the same worker.
        exec("SQLite", "open", "[{\"name\":\"caller-id\"}]");
        exec("SQLite", "backgroundExecuteSqlBatch", CONTACTS);
        event("incomingCall", "030123456");
        assertTrue(joined().contains("overlay shows \"Nomad: Ada Lovelace\""));
        // the lookup's transaction is over, so this is kept
        exec("SQLite", "backgroundExecuteSqlBatch", batch("caller-id", "INSERT INTO phones VALUES (?, ?)", "[1,\"+4930999\"]"));
        take();
        // Reopening with forceEncryption moves the file. The count of 2 is the original phone plus
        // the one inserted after the lookup.
        exec("SQLite", "close", "[{\"path\":\"caller-id\"}]");
        exec("SQLite", "open", "[{\"name\":\"caller-id\",\"encrypt\":true,\"forceEncryption\":true}]");
        exec("SQLite", "backgroundExecuteSqlBatch", batch("caller-id", "SELECT count(*) AS n FROM phones", "[]"));
        out = joined();
        assertTrue(out, out.matches("(?s)result \\S+ OK OK\nresult \\S+ OK OK\nresult \\S+ OK .*\"rows\":\\[\\{\"n\":2\\}\\].*"));
    }

    @Test
    public void noLookupWhileTheOverlayIsShowing() throws Exception {
        shadowOf(NomadHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The overlay flag is set beforehand, so a known number is let through with no lookup or
        // overlay.
        NomadHost.app().getSharedPreferences("CallerIdPref", 0).edit().putBoolean("is_activity_started", true).commit();
        exec("SQLite", "open", "[{\"name\":\"caller-id\"}]");
        exec("SQLite", "backgroundExecuteSqlBatch", CONTACTS);
        take();
        event("incomingCall", "030123456");
        assertEquals("call let through", joined());
    }

    @Test
    public void callerIdPluginReportsAsksAndNormalizes() throws Exception {
        // Before the role is held, isAvailable answers 0. requestPermissions asks for
        // READ_PHONE_STATE and then starts the call-screening role request.
        exec("CallerId", "isAvailable", "[]");
        exec("CallerId", "requestPermissions", "[]");
        out = joined();
        assertTrue(out, out.startsWith("result CallerId1 OK 0\nresult CallerId2 OK OK"));
        assertTrue(out, out.contains("permissions asked [android.permission.READ_PHONE_STATE] code 111: granted"));
        assertTrue(out, out.endsWith("activity started android.app.role.action.REQUEST_ROLE package org.robolectric.permissioncontroller android.intent.extra.ROLE_NAME=android.app.role.CALL_SCREENING"));
        // The role activity's OK result makes isAvailable answer 1.
        event("result", "OK");
        exec("CallerId", "isAvailable", "[]");
        assertTrue(joined().endsWith("OK 1"));

        // US numbers come back in E.164 form, so 650 253 0000 becomes +16502530000. 12 is returned
        // unchanged. The empty countryCode falls back to DE, turning 030 123456 into +4930123456.
        exec("CallerId", "normalizePhoneNumbers", "[[{\"countryCode\":\"US\",\"phoneNumbers\":[\"650 253 0000\",\"12\"]},{\"countryCode\":\"\",\"phoneNumbers\":[\"030 123456\"]}]]");
        exec("CallerId", "getDefaultCountryCode", "[]");
        // An entry without phoneNumbers fails the whole call with the JSON library's error text.
        exec("CallerId", "normalizePhoneNumbers", "[[{\"countryCode\":\"US\"}]]");
        out = joined();
        assertTrue(out, out.contains("OK [{\"countryCode\":\"US\",\"phoneNumbers\":[\"+16502530000\",\"12\"]},{\"countryCode\":\"DE\",\"phoneNumbers\":[\"+4930123456\"]}]\n"));
        assertTrue(out, out.contains("OK DE\n"));
        assertTrue(out, out.endsWith("ERROR Error normalizing phone numbers: No value for phoneNumbers"));
    }

    @Test
    public void keychainKeepsValuesEncryptedAndRemovesPlainOnes() {
        // The value reads back as stored, yet the raw preferences file never holds the plain
        // s3cret.
        exec("Keychain", "setForKey", "[\"token\",\"s3cret\",\"vault\"]");
        exec("Keychain", "getForKey", "[\"token\",\"vault\"]");
        out = joined();
        assertTrue(out, out.endsWith("OK s3cret"));
        assertFalse(NomadHost.app().getSharedPreferences("vault", 0).getAll().toString().contains("s3cret"));
        // After removal the key reads as an empty string. A call without the preferences-file name
        // is rejected with Invalid parameters.
        exec("Keychain", "removeForKey", "[\"token\",\"vault\"]");
        exec("Keychain", "getForKey", "[\"token\",\"vault\"]");
        exec("Keychain", "getForKey", "[\"token\"]");
        assertTrue(joined().matches("(?s)result \\S+ OK OK\nresult \\S+ OK \nresult \\S+ ERROR Invalid parameters."));

        NomadHost.app().getSharedPreferences("legacy", 0).edit().putString("a", "1").putString("c", "3").commit();
        // Only listed keys present in the file are removed; the absent b is ignored and the
        // unlisted c stays.
        exec("Keychain", "removeNotEncryptedPreferences", "[[\"a\",\"b\"],\"legacy\"]");
        assertEquals("{c=3}", NomadHost.app().getSharedPreferences("legacy", 0).getAll().toString());
    }
}
