/*
 * Drives the FileViewer plugin through NomadHost's exec, settle, joined and take helpers. Each
 * test runs against an in-process HttpServer on a free loopback port, then checks three things:
 * the files left in the app's file-viewer-cache directory, the requests the server logged, and the
 * results or intents the host recorded. setUp starts the server and the main activity before every
 * test, and tearDown stops the server. Result lines are numbered per plugin in call order
 * (FileViewer1, FileViewer2, …), so the exact-match assertions depend on how many exec calls came
 * earlier in the same test.
 */
package com.lansavia.nomad;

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
import android.app.Dialog;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The FileViewer plugin and its downloads, from an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NomadHost.DeviceWebView.class, NomadHost.DeviceFileChooserParams.class })
public class FilesTest {
    // Holds the last joined output so that failing assertTrue calls print it as their message.
    String out;
    HttpServer server;
    String base;
    // One entry per request: the path plus the OAuth-Token and Cookie headers, which appear as
    // "null" through string concatenation when absent. JUnit builds a new instance per test, so
    // the list starts empty each time.
    final List<String> requests = new ArrayList<>();
    // Directory the plugin downloads into, reads from and deletes in; it is looked up only after
    // the activity has started.
    File cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back in base below; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " token=" + exchange.getRequestHeaders().getFirst("OAuth-Token") + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
            // "%PDF " is 5 bytes plus 9000 'x' bytes, giving the 9005-byte length that the
            // download assertions compare file sizes against.
            byte[] body = ("%PDF " + "x".repeat(9000)).getBytes();
            if (path.equals("/quoted")) {
                exchange.getResponseHeaders().add("Content-Type", "application/pdf");
                // The quoted name carries a "../dir/" prefix and a space; the xhr test expects the
                // file saved as "Q3 report.pdf" directly inside the cache.
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"../dir/Q3 report.pdf\"");
            } else if (path.equals("/plain")) {
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=notes.txt");
            }
            // Every path except /missing answers 200 with the same body, so /report.pdf, /x and
            // /a.pdf all succeed with no headers of their own.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        NomadHost.device();
        // WAKE_LOCK is granted up front so downloads run without a permission request; the
        // permission test denies it again to force one.
        shadowOf(NomadHost.app()).grantPermissions(Manifest.permission.WAKE_LOCK);
        start(intent("MAIN", null, null));
        // Drains the startup output so later joined calls see only the plugin's own lines.
        take();
        cache = NomadHost.app().getExternalFilesDir("file-viewer-cache");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once rather than waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadFileFetchesOnceWithTokenAndCookiesBehindTheProgressDialog() throws Exception {
        // A cookie stored for base is expected to be forwarded, which the request log shows as
        // cookie=session=abc.
        CookieManager.getInstance().setCookie(base, "session=abc");
        exec("FileViewer", "downloadFile", "[{\"filename\":\"report.pdf\",\"url\":\"" + base + "/report.pdf\",\"oauthToken\":\"tok\"}]");
        // The download runs in the background, so the host must settle before the result and file
        // can be read.
        NomadHost.settle();
        out = joined();
        assertTrue(out, out.contains("result FileViewer1 OK OK"));
        assertEquals("[/report.pdf token=tok cookie=session=abc]", requests.toString());
        assertEquals(9005, new File(cache, "report.pdf").length());
        // The most recent dialog is the download's progress dialog; it is expected dismissed yet
        // left at 100 and "100%".
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(AppResources.id.progressBar)).getProgress());
        assertEquals("100%", ((TextView) progress.findViewById(AppResources.id.progressText)).getText().toString());

        // Same filename again with an empty token: the answer comes back OK with no settle, and
        // the request count stays at 1, so the cached file is reused rather than fetched again.
        exec("FileViewer", "downloadFile", "[{\"filename\":\"report.pdf\",\"url\":\"" + base + "/report.pdf\",\"oauthToken\":\"\"}]");
        assertEquals("result FileViewer2 OK OK", joined());
        assertEquals(1, requests.size());
    }

    @Test
    public void downloadErrorsAnswerTheirCodes() throws Exception {
        exec("FileViewer", "downloadFile", "[{\"filename\":\"gone.pdf\",\"url\":\"" + base + "/missing\",\"oauthToken\":\"\"}]");
        NomadHost.settle();
        // A 404 is answered as errorCode 1 with the HTTP status code and reason phrase.
        assertTrue(joined().contains("ERROR {\"errorCode\":1,\"httpErrorCode\":404,\"httpErrorMessage\":\"Not Found\"}"));
        List<String> answers = new ArrayList<>();
        // Calls the plugin directly with a CallbackContext that only counts sendPluginResult
        // calls, proving that the failed download answers exactly once.
        NomadHost.appView().getPluginManager().getPlugin("FileViewer").execute("downloadFile",
                new org.json.JSONArray("[{\"filename\":\"gone.pdf\",\"url\":\"" + base + "/missing\",\"oauthToken\":\"\"}]"),
                new org.apache.cordova.CallbackContext("counted", NomadHost.appView()) {
                    public void sendPluginResult(org.apache.cordova.PluginResult result) {
                        answers.add(result.getMessage());
                    }
                });
        NomadHost.settle();
        assertEquals(1, answers.size());
        // Port 9 on loopback has no server from this test, so the connection fails and the answer
        // is errorCode 4.
        exec("FileViewer", "downloadFile", "[{\"filename\":\"x.pdf\",\"url\":\"http://127.0.0.1:9/x\",\"oauthToken\":\"\"}]");
        NomadHost.settle();
        assertTrue(joined().contains("ERROR {\"errorCode\":4}"));
        // A filename climbing out of the cache is refused synchronously; no settle is needed and
        // no request reaches the server.
        exec("FileViewer", "downloadFile", "[{\"filename\":\"../../x.pdf\",\"url\":\"" + base + "/x\",\"oauthToken\":\"\"}]");
        assertEquals("result FileViewer3 ERROR Error.", joined());
    }

    @Test
    public void xhrDownloadNamesTheFileFromTheHeaderAndOpensIt() throws Exception {
        // xhrDownloadFile takes no filename, so the name must come from the Content-Disposition
        // header.
        exec("FileViewer", "xhrDownloadFile", "[{\"url\":\"" + base + "/quoted\",\"oauthToken\":\"t2\"}]");
        NomadHost.settle();
        out = joined();
        assertTrue(new File(cache, "Q3 report.pdf").exists());
        // After saving, the plugin opens a chooser that excludes the app's own activity and wraps
        // a VIEW of the file's FileProvider URI. The space is encoded as %20, and the MIME type is
        // taken from Content-Type.
        assertTrue(out, out.contains("activity started android.intent.action.CHOOSER android.intent.extra.EXCLUDE_COMPONENTS=[ComponentInfo{com.lansavia.nomad/com.lansavia.nomad.SugarNomadActivity}]"
                + " android.intent.extra.INTENT={android.intent.action.VIEW content://com.lansavia.nomad.fileviwerplugin.provider/file_viewer_cache/Q3%20report.pdf type application/pdf}"));
        exec("FileViewer", "xhrDownloadFile", "[{\"url\":\"" + base + "/plain\",\"oauthToken\":\"\"}]");
        NomadHost.settle();
        // An unquoted filename and a text/plain type are honoured the same way.
        assertTrue(joined().contains("file_viewer_cache/notes.txt type text/plain"));
        // a server that sends no Content-Disposition
        exec("FileViewer", "xhrDownloadFile", "[{\"url\":\"" + base + "/report.pdf\",\"oauthToken\":\"\"}]");
        NomadHost.settle();
        // With no header name, the file is stored as unnamed.pdf with the full body.
        assertEquals(9005, new File(cache, "unnamed.pdf").length());
    }

    @Test
    public void viewAndShareOfferTheFileThroughTheFileProvider() throws Exception {
        // The name has no extension, so the MIME type seen in the intents can only come from the
        // file_mime_type argument.
        Files.write(new File(cache, "memo").toPath(), "memo".getBytes());
        exec("FileViewer", "view", "[{\"filename\":\"memo\",\"file_mime_type\":\"text/markdown\"}]");
        out = joined();
        assertTrue(out, out.contains("{android.intent.action.VIEW content://com.lansavia.nomad.fileviwerplugin.provider/file_viewer_cache/memo type text/markdown}"));
        // view wraps its intent in a chooser titled "Open " plus the filename.
        assertTrue(out, out.contains("android.intent.extra.TITLE=Open memo"));
        exec("FileViewer", "share", "[{\"filename\":\"memo\",\"file_mime_type\":\"text/markdown\"}]");
        out = joined();
        // share sends the same content URI twice, as data and as EXTRA_STREAM, with the filename
        // as subject.
        assertTrue(out, out.contains("{android.intent.action.SEND content://com.lansavia.nomad.fileviwerplugin.provider/file_viewer_cache/memo type text/markdown"
                + " android.intent.extra.SUBJECT=memo android.intent.extra.STREAM=content://com.lansavia.nomad.fileviwerplugin.provider/file_viewer_cache/memo}"));
        exec("FileViewer", "view", "[{\"filename\":\"nothere.pdf\"}]");
        exec("FileViewer", "share", "[{\"filename\":\"nothere.pdf\"}]");
        // view and share answer a missing file with different error texts; the regex fixes their
        // order.
        assertTrue(joined().matches("(?s)result \\S+ ERROR File doesn't exist.\nresult \\S+ ERROR File doesnot exists."));
    }

    @Test
    public void deletingStaysInsideTheCacheAndOldFilesAreCleared() throws Exception {
        // The file sits in the cache's parent, exactly where "../outside.txt" resolved from the
        // cache would point.
        File outside = new File(cache.getParentFile(), "outside.txt");
        Files.write(outside.toPath(), "keep".getBytes());
        File fresh = new File(cache, "fresh.txt");
        Files.write(fresh.toPath(), "fresh".getBytes());
        File old = new File(cache, "old.txt");
        Files.write(old.toPath(), "old".getBytes());
        // Back-dated by 3 × 60 × 1000 = 180000 ms, so it counts as old at the next sweep.
        old.setLastModified(System.currentTimeMillis() - 3 * 60 * 1000);
        // The escaping name is not deleted, yet the call still sweeps old files out of the cache,
        // as the next two assertions show.
        exec("FileViewer", "deleteFile", "[{\"filename\":\"../outside.txt\"}]");
        assertTrue(outside.exists());
        assertFalse(old.exists());
        exec("FileViewer", "deleteFile", "[{\"filename\":\"fresh.txt\"}]");
        assertFalse(fresh.exists());
        Files.write(old.toPath(), "old".getBytes());
        old.setLastModified(System.currentTimeMillis() - 3 * 60 * 1000);
        // Pausing the activity runs the same old-file sweep.
        NomadHost.controller.pause();
        assertFalse(old.exists());
    }

    @Test
    public void convertHeicWritesAJpegAndDeletesTheSourceIfAsked() throws Exception {
        // The source is the app's launcher PNG, copied into the cache under the name passed as
        // fileName.
        Files.copy(new File("src/main/res/mipmap/ic_launcher.png").toPath(), new File(cache, "photo.png").toPath());
        File jpeg = new File(cache, "photo.jpg");
        // outputFileName is an absolute path, and the OK result echoes it back.
        exec("FileViewer", "convertHeic", "[{\"fileName\":\"photo.png\",\"outputFileName\":\"" + jpeg + "\",\"quality\":0.8,\"deleteAfterConvert\":true}]");
        assertEquals("result FileViewer1 OK " + jpeg, joined());
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, which shows that the output was encoded as
        // JPEG.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertFalse(new File(cache, "photo.png").exists());
        // deleteAfterConvert removed the source, so a repeat finds no input file.
        exec("FileViewer", "convertHeic", "[{\"fileName\":\"photo.png\",\"outputFileName\":\"" + jpeg + "\",\"quality\":0.8,\"deleteAfterConvert\":true}]");
        assertEquals("result FileViewer2 ERROR File doesn't exist.", joined());
    }

    @Test
    public void importedFileInfoIsAnsweredOnceThenEmpty() throws Exception {
        File file = File.createTempFile("import", ".txt");
        Files.write(file.toPath(), "hi".getBytes());
        // Reading the shared file needs READ_EXTERNAL_STORAGE; granting it lets the SEND intent be
        // stored without a request.
        shadowOf(NomadHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start(intent("SEND", null, file.getPath()));
        take();
        exec("FileViewer", "getImportedFileInfo", "[]");
        exec("FileViewer", "getImportedFileInfo", "[]");
        out = joined();
        // The first call answers the stored info ("hi" is 2 bytes; org.json escapes the slash as
        // \/), and the second answers {}, so the info is consumed by being read.
        assertTrue(out, out.matches("(?s)result \\S+ OK \\{\"fileName\":\"" + file.getName() + "\",\"fileMimeType\":\"text\\\\/plain\",\"fileSize\":2,.*\nresult \\S+ OK \\{\\}"));
    }

    @Test
    public void downloadsAskForPermissionsAndADenialAnswersIllegalAccess() {
        shadowOf(NomadHost.app()).denyPermissions(Manifest.permission.WAKE_LOCK);
        // The property makes the host deny the permission dialog; it is cleared in finally so that
        // later tests are unaffected.
        System.setProperty("nomad.permissions", "deny");
        try {
            exec("FileViewer", "downloadFile", "[{\"filename\":\"a.pdf\",\"url\":\"" + base + "/a.pdf\",\"oauthToken\":\"\"}]");
        } finally {
            System.clearProperty("nomad.permissions");
        }
        out = joined();
        // The request uses code 0, and the denial is answered as ILLEGAL_ACCESS_EXCEPTION before
        // any HTTP request is made.
        assertTrue(out, out.contains("permissions asked [android.permission.WAKE_LOCK] code 0: denied"));
        assertTrue(out, out.endsWith("ILLEGAL_ACCESS_EXCEPTION Illegal access"));
        assertTrue(requests.isEmpty());
    }
}
