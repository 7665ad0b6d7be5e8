/*
 * Robolectric tests that drive the plugins through the NomadHost harness. exec calls a plugin
 * action with a JSON argument string, and event injects a simulated device or page event. joined
 * returns the log lines recorded since the last read, and take drains them unread. Every test
 * starts from a fresh device and a launched main activity and asserts on the exact log text.
 * Result lines are numbered per plugin in call order, and lines marked (kept) arrive on a callback
 * left open.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;

import com.lansavia.nomad.plugins.ChildBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The in-app browser, device security and managed configuration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NomadHost.DeviceWebView.class, NomadHost.DeviceFileChooserParams.class })
public class BrowserAndSecurityTest {
    // Holds one joined() read so that several assertions can inspect it and print it on failure.
    String out;

    @Before
    public void setUp() {
        // take discards the start-up log, so each test's first assertion sees only lines caused by
        // the test itself.
        NomadHost.device();
        start(intent("MAIN", null, null));
        take();
    }

    // Looks the live plugin instance up through the WebView's plugin manager. Tests can then
    // inspect its dialog, progress bar and download maps directly.
    ChildBrowser browser() {
        return (ChildBrowser) NomadHost.appView().getPluginManager().getPlugin("ChildBrowser");
    }

    @Test
    public void theBrowserOpensShowsProgressOpensNewWindowsOutsideAndReportsItsClose() throws Exception {
        exec("ChildBrowser", "showWebPage", "[\"https://files.example/\",{\"ssoLogin\":false,\"ssoLogout\":false}]");
        assertEquals("browser webview https://files.example/\ndialog Dialog ", joined());
        assertTrue(browser().dialog.isShowing());
        assertEquals(View.INVISIBLE, browser().progressBar.getVisibility());
        // A new-window request with a URL is handed to an external VIEW activity, not the in-app
        // browser; the one without a URL just after it logs nothing.
        event("browser", "newWindow https://other.example/page");
        assertEquals("activity started android.intent.action.VIEW https://other.example/page", joined());
        event("browser", "newWindow");
        assertEquals("", joined());
        // Closing from the page reports browserClose on the first showWebPage callback, which has
        // stayed open since then, and dismisses the dialog.
        event("browser", "close");
        assertEquals("result ChildBrowser1 OK (kept) {\"type\":\"browserClose\"}\ndialog Dialog closed", joined());
        exec("ChildBrowser", "showWebPage", "[\"https://x.example/\",{\"ssoLogin\":false,\"ssoLogout\":false}]");
        take();
        // The second session answers as ChildBrowser2 and close itself is call 3. Close's own OK
        // is logged before the browserClose that goes out on callback 2.
        exec("ChildBrowser", "close", "[]");
        assertEquals("result ChildBrowser3 OK OK\nresult ChildBrowser2 OK (kept) {\"type\":\"browserClose\"}\ndialog Dialog closed", joined());
    }

    @Test
    public void ssoLoginCapturesTokensFromStorageAndFromTheHtml() throws Exception {
        // Login mode with an intercept pattern. After Java and JSON unescaping, the pattern is the
        // regex app\.js$, which is matched against request URLs.
        exec("ChildBrowser", "showWebPage", "[\"https://sso.example/login\",{\"ssoLogin\":true,\"ssoLogout\":false,\"interceptPattern\":\"app\\\\.js$\"}]");
        // Tokens found in web storage are held but not reported until a request matches the
        // pattern.
        event("browser", "storage {\"_AuthAccessToken\":\"acc-1\",\"_DownloadToken\":\"dl-9\"}");
        take();
        // A request that does not match loads normally and triggers the extractTokens script, and
        // the dialog stays up.
        event("browser", "request https://sso.example/static/other.css");
        out = joined();
        assertTrue(out, out.startsWith("browser request https://sso.example/static/other.css: loaded\nbrowser webview javascript:NativeInterface.extractTokens('<html>'"));
        assertTrue(browser().dialog.isShowing());
        // The matching request is answered with a stub application/javascript body instead of
        // loading. Then _AuthAccessToken and _DownloadToken are reported as access_token and
        // download_token, followed by browserClose and the dialog closing.
        event("browser", "request https://sso.example/static/app.js");
        out = joined();
        assertTrue(out, out.startsWith("browser request https://sso.example/static/app.js: answered with application/javascript \"$=function(){}\""));
        assertTrue(out, out.endsWith("result ChildBrowser1 OK (kept) {\"access_token\":\"acc-1\",\"download_token\":\"dl-9\",\"type\":\"externalLoginComplete\"}\n"
                + "result ChildBrowser1 OK (kept) {\"type\":\"browserClose\"}\ndialog Dialog closed"));

        // A second login with a tokenPattern instead. Its two groups take each input's name and
        // value, so the HTML yields access_token h1 and refresh_token h2, reported at the next
        // request.
        exec("ChildBrowser", "showWebPage", "[\"https://sso.example/login\",{\"ssoLogin\":true,\"ssoLogout\":false,"
                + "\"tokenPattern\":\"name=\\\"(\\\\w+)\\\" value=\\\"(\\\\w+)\\\"\"}]");
        event("browser", "html <input name=\"access_token\" value=\"h1\"><input name=\"refresh_token\" value=\"h2\">");
        take();
        event("browser", "request https://sso.example/page");
        out = joined();
        assertTrue(out, out.contains("result ChildBrowser2 OK (kept) {\"access_token\":\"h1\",\"refresh_token\":\"h2\",\"type\":\"externalLoginComplete\"}"));

        // Without ssoLogin, the same app.js path is loaded normally rather than intercepted.
        exec("ChildBrowser", "showWebPage", "[\"https://x.example/\",{\"ssoLogin\":false,\"ssoLogout\":false}]");
        event("browser", "request https://x.example/app.js");
        assertTrue(joined().contains("request https://x.example/app.js: loaded"));
    }

    @Test
    public void ssoLogoutClosesAfterThePageLoads() {
        // In logout mode the page load itself ends the session: browserClose and the dialog
        // closing follow the load with no further page event.
        exec("ChildBrowser", "showWebPage", "[\"https://sso.example/logout\",{\"ssoLogin\":false,\"ssoLogout\":true}]");
        assertEquals("browser webview https://sso.example/logout\nresult ChildBrowser1 OK (kept) {\"type\":\"browserClose\"}\n"
                + "dialog Dialog \ndialog Dialog closed", joined());
    }

    @Test
    public void downloadsInThePageReportFinishedAndFailed() throws Exception {
        exec("ChildBrowser", "showWebPage", "[\"https://files.example/\",{\"ssoLogin\":false,\"ssoLogout\":false}]");
        // The first download names its file in a Content-Disposition header, the second only in
        // its URL path.
        event("browser", "download https://files.example/get?id=1 attachment; filename=\"report.pdf\"");
        event("browser", "download https://files.example/b.pdf");
        take();
        // Completions are matched by id. Id 1 is b.pdf and fails with eventCode 4; id 0 is
        // report.pdf and finishes with eventCode 3. The repeated report for id 0 adds nothing,
        // because its entry is already gone.
        event("downloadComplete", "1 failed");
        event("downloadComplete", "0 ok");
        event("downloadComplete", "0 ok");
        assertEquals("result ChildBrowser1 OK (kept) {\"type\":\"download\",\"eventCode\":4,\"fileName\":\"b.pdf\",\"reason\":0}\n"
                + "result ChildBrowser1 OK (kept) {\"type\":\"download\",\"eventCode\":3,\"fileName\":\"report.pdf\",\"reason\":0}", joined());
        // Both maps being empty shows that each finished id was removed exactly once.
        assertTrue(browser().downloadIds.isEmpty() && browser().pendingDownloads.isEmpty());
    }

    @Test
    public void secureModeAndDownloadToken() {
        exec("LocalSecurity", "setSecureModeState", "[1]");
        // The second request for state 1 changes nothing, so only one window secure on line
        // appears between the two OKs.
        exec("LocalSecurity", "setSecureModeState", "[1]");
        assertEquals("result LocalSecurity1 OK OK\nwindow secure on\nresult LocalSecurity2 OK OK", joined());
        // Any state other than 1 turns secure mode off; here it is 2.
        exec("LocalSecurity", "setSecureModeState", "[2]");
        assertTrue(joined().endsWith("window secure off"));

        // The token becomes the download_token_mobile cookie for the given URL.
        exec("LocalSecurity", "setDownloadToken", "[\"dl-1\",\"https://files.example/\"]");
        assertEquals("result LocalSecurity4 OK OK", joined());
        assertEquals("download_token_mobile=dl-1", CookieManager.getInstance().getCookie("https://files.example/"));
        // an empty token comes already expired
        exec("LocalSecurity", "setDownloadToken", "[\"\",\"https://other.example/\"]");
        assertEquals(null, CookieManager.getInstance().getCookie("https://other.example/"));
    }

    @Test
    public void usbDebuggingWithAConnectionNotifiesAndClosesTheApp() throws Exception {
        // Notification permission is granted so that the warning can be posted and logged.
        shadowOf(NomadHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        exec("LocalSecurity", "enableAdbListener", "[]");
        // Enabling twice still leaves a single USB_STATE receiver, which the next assertion
        // counts.
        exec("LocalSecurity", "enableAdbListener", "[]");
        assertEquals(1, shadowOf(NomadHost.app()).getReceiversForIntent(new Intent("android.hardware.usb.action.USB_STATE")).size());
        // Neither a connection before ADB is on nor a disconnection logs anything. Only a
        // connection seen while debugging is on triggers the warning.
        event("usb", "connected");
        event("adb", "on");
        event("usb", "disconnected");
        assertEquals("", joined());
        // This connection arrives while ADB is on, so the notification is posted on channel_id and
        // then the activity closes.
        event("usb", "connected");
        out = joined();
        assertTrue(out, out.contains("on channel_id: USB debugging detected / USB debugging is not allowed for security."));
        assertTrue(out, out.endsWith("activity closed"));
    }

    @Test
    public void managedConfigIsWatchedStoredAndFiredOncePerChange() throws Exception {
        // A change made before watching starts logs nothing. The first watchManagedConfig call
        // then fires the current config at once, ahead of its own OK.
        event("restrictions", "{\"serverUrl\":\"https://a.example\"}");
        assertEquals("", joined());
        exec("MDM", "watchManagedConfig", "[true]");
        assertEquals("webview javascript:cordova.fireDocumentEvent('managedConfigChange',{\"serverUrl\":\"https:\\/\\/a.example\"})\n"
                + "result MDM1 OK OK", joined());
        exec("MDM", "getManagedConfig", "[]");
        assertEquals("result MDM2 OK {\"serverUrl\":\"https:\\/\\/a.example\"}", joined());

        // Two identical changes fire one event, and the stored copy matches the JSON that was
        // fired.
        event("restrictions", "{\"serverUrl\":\"https://srv.example\",\"useHttps\":true}");
        event("restrictions", "{\"serverUrl\":\"https://srv.example\",\"useHttps\":true}");
        out = joined();
        assertEquals(out, "webview javascript:cordova.fireDocumentEvent('managedConfigChange',{\"useHttps\":true,\"serverUrl\":\"https:\\/\\/srv.example\"})", out);
        assertEquals("{\"useHttps\":true,\"serverUrl\":\"https:\\/\\/srv.example\"}",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("com.nomad.mdm.appconfig", null));

        // An empty config leaves no cached configuration, and getManagedConfig then answers {}.
        event("restrictions", "{}");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("com.nomad.mdm.configuration.cache"));
        exec("MDM", "getManagedConfig", "[]");
        assertTrue(joined().endsWith("OK {}"));

        // With watching off, the b.example change fires nothing. The later call with empty
        // arguments fires the b.example config that arrived while off.
        exec("MDM", "watchManagedConfig", "[false]");
        event("restrictions", "{\"serverUrl\":\"https://b.example\"}");
        assertEquals("result MDM4 OK OK", joined());
        exec("MDM", "watchManagedConfig", "[]");
        assertTrue(joined().contains("managedConfigChange',{\"serverUrl\":\"https:\\/\\/b.example\"})"));
        // While the activity is paused, the c.example change is held. After resume and settle, it
        // is fired.
        NomadHost.controller.pause();
        event("restrictions", "{\"serverUrl\":\"https://c.example\"}");
        assertEquals("", joined());
        NomadHost.controller.resume();
        NomadHost.settle();
        assertTrue(joined().endsWith("managedConfigChange',{\"serverUrl\":\"https:\\/\\/c.example\"})"));

        // Nested arrays and objects survive unchanged in the stored JSON.
        event("restrictions", "{\"servers\":[\"a\",\"b\"],\"sso\":{\"on\":true}}");
        String saved = PreferenceManager.getDefaultSharedPreferences(activity).getString("com.nomad.mdm.appconfig", null);
        assertTrue(saved, saved.contains("\"servers\":[\"a\",\"b\"]") && saved.contains("\"sso\":{\"on\":true}"));
    }
}
