/*
 * Launches the app's main activity through NomadHost under Robolectric and checks what it does at
 * start and on later intents. This covers the URL and fragment loaded into the web view, theme and
 * status bar, the WebView version check, deep links, shared-file import, the NativeMessage
 * channel, stored crash reports, the file chooser and the cache ContentProvider. The system
 * properties nomad.webview and nomad.permissions change the WebView version and permission answers
 * the host reports. tearDown clears both so they cannot leak into the next test.
 */
package com.lansavia.nomad;

import static com.lansavia.nomad.NomadHost.activity;
import static com.lansavia.nomad.NomadHost.event;
import static com.lansavia.nomad.NomadHost.exec;
import static com.lansavia.nomad.NomadHost.intent;
import static com.lansavia.nomad.NomadHost.joined;
import static com.lansavia.nomad.NomadHost.start;
import static com.lansavia.nomad.NomadHost.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import io.sentry.SentryEvent;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.protocol.Mechanism;
import io.sentry.protocol.SentryException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import support.SentryOptionsConfiguration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NomadHost.DeviceWebView.class, NomadHost.DeviceFileChooserParams.class })
public class MainActivityTest {

    @Before
    public void setUp() {
        // Only prepares the host device; each test starts the activity itself with the intent it
        // needs.
        NomadHost.device();
    }

    @After
    public void tearDown() {
        System.clearProperty("nomad.webview");
        System.clearProperty("nomad.permissions");
    }

    @Test
    public void startLoadsTheLaunchUrlWithSettingsThemeAndStatusBar() {
        start(intent("MAIN", null, null));
        // At launch the host records the index.html load and a plain Dialog being shown, in that
        // order.
        assertEquals("[webview https://localhost/index.html, dialog Dialog ]", take().toString());
        WebView webView = (WebView) NomadHost.appView().getView();
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" LansaviaNomad/61.0"));
        // With no stored style, the light no-action-bar theme is applied.
        assertEquals(AppResources.style.CustomActivityThemeNoActionBarLight, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(0xFF0078D7, activity.getWindow().getStatusBarColor());
        // a dark blue bar takes white icons
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void storedDarkStyleWinsOverTheSystemMode() {
        // A stored userInterfaceStyle of 2 selects the dark activity theme and the DeviceDefault
        // dialog style.
        NomadHost.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("userInterfaceStyle", 2).commit();
        start(intent("MAIN", null, null));
        assertEquals(AppResources.style.CustomActivityThemeNoActionBarDark, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(android.R.style.Theme_DeviceDefault_Dialog, activity.getDialogStyle());
    }

    @Test
    public void anOldWebViewShowsTheUpdateDialogWhoseYesOpensTheStore() throws Exception {
        // Reports an installed WebView of version 50, below the 60 the app's message asks for.
        System.setProperty("nomad.webview", "50");
        start(intent("MAIN", null, null));
        String dialog = joined();
        assertTrue(dialog, dialog.contains("dialog AlertDialog Android System WebView is not supported: This app needs Android System WebView version 60 or newer; version 50 is installed."));
        // Answering yes opens the store page of the WebView package through a market: URI.
        event("dialog", "yes");
        String out = joined();
        assertTrue(out, out.contains("activity started android.intent.action.VIEW market://details?id=com.google.android.webview"));
    }

    @Test
    public void deepLinksAddTheConfigureFragmentAtStartAndRedirectWhileRunning() throws Exception {
        start(intent("VIEW", "lansavianomad://Configure?url=https://s.example&username=jo&page=p&x=1&sso=1&ssl=0", null));
        // Query values become URL-encoded fragment segments in the order url, username, page, sso,
        // ssl. The stray "&x=1" ends up inside the page segment as p%26x%3D1, followed by 1 for
        // sso and 0 for ssl.
        assertEquals("[webview https://localhost/index.html#Configure/https%3A%2F%2Fs.example/jo/p%26x%3D1/1/0/, dialog Dialog ]", take().toString());
        // Opens the channel that redirects are sent on once the page is running.
        exec("NativeMessage", "startListening", "[]");
        take();
        event("newIntent", "VIEW lansavianomad://Configure?url=a&username=b");
        event("newIntent", "VIEW lansavianomad://Configure?sso=1");
        event("newIntent", "VIEW otherscheme://Configure?url=a");
        List<String> out = take();
        assertEquals(3, out.size());
        // Missing username-after values become empty segments, giving "#Configure/a/b////" with
        // slashes JSON-escaped as \/.
        assertTrue(out.get(0), out.get(0).endsWith("{\"target\":\"redirect\",\"path\":\"#Configure\\/a\\/b\\/\\/\\/\\/\"}"));
        // A link without url, and below one with another scheme, both redirect to an empty path.
        assertTrue(out.get(1), out.get(1).endsWith("{\"target\":\"redirect\",\"path\":\"\"}"));
        assertTrue(out.get(2), out.get(2).endsWith("{\"target\":\"redirect\",\"path\":\"\"}"));
    }

    @Test
    public void fileImportAsksForStorageThenStoresAtStartAndFiresWhileRunning() throws Exception {
        File file = File.createTempFile("report", ".pdf");
        Files.write(file.toPath(), "%PDF-1.4".getBytes());
        start(intent("SEND", null, file.getPath()));
        // A SEND at start first asks for READ_EXTERNAL_STORAGE, then stores the file's info
        // instead of firing it.
        assertTrue(joined().contains("permissions asked [android.permission.READ_EXTERNAL_STORAGE]"));
        JSONObject stored = new JSONObject(PreferenceManager.getDefaultSharedPreferences(activity).getString("com.nomad.file.importinfo", null));
        assertEquals(file.getName(), stored.getString("fileName"));
        assertEquals("application/pdf", stored.getString("fileMimeType"));
        // "%PDF-1.4" is 8 bytes; the MIME type follows the .pdf extension.
        assertEquals(8, stored.getLong("fileSize"));
        assertEquals("file://" + file.getPath(), stored.getString("fileUrl"));

        event("newIntent", "SEND " + file.getPath());
        String fired = joined();
        // While the activity is running, a shared file is pushed to the page as an
        // onFileImportEvent document event through a javascript: URL.
        assertTrue(fired, fired.startsWith("webview javascript:cordova.fireDocumentEvent('onFileImportEvent',{\"fileName\":\"" + file.getName()));
        File empty = File.createTempFile("empty", ".txt");
        event("newIntent", "SEND " + empty.getPath());
        // A zero-byte file produces no output at all.
        assertTrue(take().isEmpty());
    }

    /** A sharing app's provider that keeps a size but no display name. */
    public static class NamelessProvider extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            cursor.addRow(new Object[] { projection[0].equals(android.provider.OpenableColumns.SIZE) ? 8 : null });
            return cursor;
        }
        public String getType(Uri uri) { return "application/pdf"; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aSharedFileWithoutADisplayNameIsNamedFromItsType() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(NamelessProvider.class, "nameless.docs");
        start(intent("MAIN", null, null));
        take();
        android.content.Intent send = intent("SEND", null, null).putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://nameless.docs/1"));
        NomadHost.controller.newIntent(send.setType("*/*"));
        NomadHost.settle();
        String fired = joined();
        assertTrue(fired, fired.contains("webview javascript:cordova.fireDocumentEvent('onFileImportEvent',{\"fileName\":\"unknown.pdf\",\"fileMimeType\":\"application\\/pdf\",\"fileSize\":8"));
    }

    @Test
    public void nativeMessageChannelGetsCallStatesAndDarkMode() throws Exception {
        // The call-state events reach the page only when READ_PHONE_STATE is granted.
        shadowOf(NomadHost.app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        start(intent("MAIN", null, null));
        take();
        exec("NativeMessage", "startListening", "[]");
        event("callState", "IDLE");
        event("callState", "OFFHOOK");
        event("callState", "RINGING");
        event("callState", "IDLE");
        event("night", "yes");
        // Tracing IDLE, OFFHOOK, RINGING, IDLE gives just two telephony messages: OFFHOOK reports
        // call 1 as DIALING and the final IDLE reports it IDLE, while the first IDLE and RINGING
        // send nothing. Night mode is sent as darkModeState "2". Every message reuses the kept
        // callback of the one startListening call.
        assertEquals("[result NativeMessage1 OK (kept) {\"target\":\"nativemessageplugin\"}, "
                + "result NativeMessage1 OK (kept) {\"target\":\"telephony\",\"calls\":[{\"id\":\"1\",\"state\":\"DIALING\"}]}, "
                + "result NativeMessage1 OK (kept) {\"target\":\"telephony\",\"calls\":[{\"id\":\"1\",\"state\":\"IDLE\"}]}, "
                + "result NativeMessage1 OK (kept) {\"target\":\"darkModeState\",\"value\":\"2\"}]", take().toString());
    }

    @Test
    public void aStoredCrashIsShownOnceAndTheOptionsCallbackStoresCrashes() throws Exception {
        SentryAndroidOptions options = new SentryAndroidOptions();
        // Installs the app's beforeSend callback on fresh options so that it can be invoked
        // directly.
        new SentryOptionsConfiguration(NomadHost.app()).configure(options);
        SentryEvent handled = new SentryEvent(new IllegalStateException("handled"));
        options.getBeforeSend().execute(handled, new io.sentry.Hint());
        // An ordinary event with a plain exception leaves no stored crash.
        assertNull(NomadHost.app().getSharedPreferences("sentryCrash", Context.MODE_PRIVATE).getString("lastCrash", null));
        Mechanism mechanism = new Mechanism();
        // A mechanism marked not handled is what makes the event count as a crash.
        mechanism.setHandled(false);
        SentryException exception = new SentryException();
        exception.setMechanism(mechanism);
        SentryEvent crash = new SentryEvent();
        crash.setExceptions(java.util.Collections.singletonList(exception));
        options.getBeforeSend().execute(crash, new io.sentry.Hint());
        assertEquals(crash.getEventId().toString(), NomadHost.app().getSharedPreferences("sentryCrash", Context.MODE_PRIVATE).getString("lastCrash", null));

        start(intent("MAIN", null, null));
        // The next start shows the stored crash's event id.
        assertTrue(joined().contains("last time. The error was reported as " + crash.getEventId()));
        event("restart", "");
        // After restarting, the crash notice is not shown again.
        assertFalse(joined().contains("closed unexpectedly"));
    }

    @Test
    public void fileChooserOffersTheCameraOnlyWithPermissionAndAnswersThePage() throws Exception {
        File tmp = new File(NomadHost.app().getExternalFilesDir(null), "tmp");
        tmp.mkdirs();
        new File(tmp, "old.jpg").createNewFile();
        start(intent("MAIN", null, null));
        // Leftover files in tmp are deleted when the activity starts.
        assertEquals(0, tmp.list().length);
        take();
        System.setProperty("nomad.permissions", "deny");
        event("fileChooser", "");
        String out = joined();
        assertTrue(out, out.contains("activity started android.intent.action.GET_CONTENT"));
        // With camera permission denied, the chooser offers only GET_CONTENT and no capture
        // intent.
        assertFalse(out, out.contains("IMAGE_CAPTURE"));
        event("result", "CANCELED");
        // A cancelled pick answers the page's file chooser with null.
        assertEquals("[file chooser answered null]", take().toString());

        System.setProperty("nomad.permissions", "grant");
        event("fileChooser", "");
        out = joined();
        assertTrue(out, out.contains("activity started android.intent.action.CHOOSER") && out.contains("IMAGE_CAPTURE"));
        // With permission granted, one new file is created in tmp for the photo before the chooser
        // opens.
        assertEquals(1, tmp.list().length);
        event("result", "OK");
        out = joined();
        // An OK result with no data answers the photo file's FileProvider URI under tmp with a
        // JPEG_ prefix.
        assertTrue(out, out.startsWith("file chooser answered [content://com.lansavia.nomad.fileviwerplugin.provider/tmp/JPEG_"));
        event("fileChooser", "");
        take();
        event("result", "OK content://docs/3");
        // An OK result carrying a URI answers exactly that URI.
        assertEquals("[file chooser answered [content://docs/3]]", take().toString());
    }

    @Test
    public void cachedFileProviderServesCacheFilesOnlyReadOnly() throws Exception {
        start(intent("MAIN", null, null));
        Files.write(new File(activity.getCacheDir(), "note.txt").toPath(), "cached".getBytes());
        // The provider serves files at the top level of the cache directory.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse("content://com.lansavia.nomad.provider/note.txt"))) {
            assertEquals("cached", new String(in.readAllBytes()));
        }
        // An encoded "../" path and a nested path are both refused with FileNotFoundException.
        for (String uri : new String[] { "content://com.lansavia.nomad.provider/..%2Fshared_prefs%2Fa.xml", "content://com.lansavia.nomad.provider/a/b.txt" }) {
            try {
                activity.getContentResolver().openInputStream(Uri.parse(uri));
                throw new AssertionError(uri + " was served");
            } catch (FileNotFoundException expected) {
                assertNotEquals("", expected.getMessage());
            }
        }
    }
}
