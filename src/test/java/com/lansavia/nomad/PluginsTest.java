/*
 * Drives each Cordova plugin the way the page does, through exec with a service, an action and a
 * JSON argument array, then checks the text NomadHost records. The asserts read joined() as the
 * lines recorded since the last read, such as "result <callback> OK 1" or "activity started
 * <action> <data> ...", one per line in call order. event() feeds back what the user or system
 * does next: a dialog answer, a returned call, a new intent or a resume. setUp boots the device
 * and main activity and clears the start lines with take(), so each test sees only its own output.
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

import android.app.DatePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The plugins that answer the page through Cordova, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NomadHost.DeviceWebView.class, NomadHost.DeviceFileChooserParams.class })
public class PluginsTest {
    // Shared by the tests that call joined() more than once; tests that read it only once declare
    // a local of the same name instead.
    String out;

    // device() must run before start, and take() drops the lines start records (the webview load
    // and the splash dialog, as SplashScreenTest shows), so every assert below sees only plugin
    // output.
    @Before
    public void setUp() {
        NomadHost.device();
        start(intent("MAIN", null, null));
        take();
    }

    // Removes the deny setting that phoneDialerDenialAnswersIllegalAccess puts in place, so later
    // tests get the default answer, under which the dialer's permission request succeeds.
    @After
    public void tearDown() {
        System.clearProperty("nomad.permissions");
    }

    @Test
    public void browseUrlOpensOutsideAddingAScheme() {
        exec("BrowseURL", "browse", "[\"example.com/a\"]");
        out = joined();
        assertTrue(out, out.contains("activity started android.intent.action.VIEW http://example.com/a"));
        exec("BrowseURL", "browse", "[\"\"]");
        out = joined();
        assertTrue(out, out.endsWith("ERROR Invalid arguments."));
    }

    // checkURL answers 1 for an installed package and 0 for one that is not. openApp knows
    // AppSettings, which opens this app's details page, and rejects other names such as Mail. The
    // regex fixes the order: the OK for AppSettings is recorded before its activity line.
    @Test
    public void canOpenApplicationChecksPackagesAndOpensSettings() {
        exec("CanOpenApplication", "checkURL", "[\"com.android.camera\"]");
        exec("CanOpenApplication", "checkURL", "[\"com.not.installed\"]");
        exec("CanOpenApplication", "openApp", "[\"AppSettings\"]");
        exec("CanOpenApplication", "openApp", "[\"Mail\"]");
        String out = joined();
        assertTrue(out, out.matches("(?s)result \\S+ OK 1\nresult \\S+ OK 0\nresult \\S+ OK OK\n"
                + "activity started android.settings.APPLICATION_DETAILS_SETTINGS package:com.lansavia.nomad\n"
                + "result \\S+ ERROR application is not supported"));
    }

    // The attachment must lie in the cache directory, which the provider serves by file name. The
    // comma-separated recipients become an array, and the HTML body arrives as plain text
    // ("<b>bold</b>" as "bold"). The SEND intent reaches the system wrapped in a chooser.
    @Test
    public void emailComposerAttachesACachedFileThatTheProviderServes() throws Exception {
        File attachment = new File(activity.getCacheDir(), "invoice.txt");
        Files.write(attachment.toPath(), "total 42".getBytes());
        exec("EmailComposer", "showEmailComposer", "[{\"toRecipients\":\"a@x.example,b@x.example\",\"bccRecipients\":\"c@x.example\","
                + "\"subject\":\"Hi\",\"body\":\"<b>bold</b>\",\"bIsHTML\":\"true\",\"fileAttachment\":\"" + attachment + "\"}]");
        String out = joined();
        assertTrue(out, out.contains("android.intent.action.CHOOSER android.intent.extra.INTENT={android.intent.action.SEND type message/rfc822"));
        assertTrue(out, out.contains("android.intent.extra.EMAIL=[a@x.example, b@x.example]"));
        assertTrue(out, out.contains("android.intent.extra.BCC=[c@x.example]"));
        assertTrue(out, out.contains("android.intent.extra.TEXT=bold "));
        assertTrue(out, out.contains("android.intent.extra.STREAM=content://com.lansavia.nomad.provider/invoice.txt"));
        // Reading the URI back through the content resolver shows that the link put in the intent
        // yields the file's bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse("content://com.lansavia.nomad.provider/invoice.txt"))) {
            assertEquals("total 42", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // Recipients separated by ';' go into one smsto URI, percent-encoded ('+' as %2B, ';' as %3B),
    // and the intent targets the package set as default SMS app; with no recipients the URI is a
    // bare "smsto:".
    @Test
    public void smsComposerTargetsTheDefaultSmsApp() {
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        exec("SMSComposer", "showSMSComposer", "[{\"toRecipients\":\"+4930123;+4930456\",\"body\":\"hello\"}]");
        String out = joined();
        assertTrue(out, out.contains("activity started android.intent.action.SENDTO smsto:%2B4930123%3B%2B4930456 package com.android.messaging sms_body=hello"));
        exec("SMSComposer", "showSMSComposer", "[{\"body\":\"no one yet\"}]");
        out = joined();
        assertTrue(out, out.contains("activity started android.intent.action.SENDTO smsto: package com.android.messaging sms_body=no one yet"));
    }

    // The dial first asks for CALL_PHONE and READ_PHONE_STATE with request code 0, then starts the
    // call once they are granted. The page gets no answer until event("result") reports the call
    // activity back, and then it gets OK. An empty number gets the error answer.
    @Test
    public void phoneDialerAsksThenDialsAndAnswersWhenTheCallReturns() throws Exception {
        exec("PhoneDialer", "dial", "[\"+4930123\"]");
        String out = joined();
        assertTrue(out, out.contains("permissions asked [android.permission.CALL_PHONE, android.permission.READ_PHONE_STATE] code 0"));
        assertTrue(out, out.endsWith("activity started android.intent.action.CALL tel:+4930123"));
        event("result", "OK");
        out = joined();
        assertTrue(out, out.endsWith("OK OK"));
        exec("PhoneDialer", "dial", "[\"\"]");
        out = joined();
        assertTrue(out, out.endsWith("ERROR Phone number can not be empty."));
    }

    // With nomad.permissions set to deny, the request fails: the page gets
    // ILLEGAL_ACCESS_EXCEPTION and no tel: intent is started.
    @Test
    public void phoneDialerDenialAnswersIllegalAccess() {
        System.setProperty("nomad.permissions", "deny");
        exec("PhoneDialer", "dial", "[\"+4930123\"]");
        String out = joined();
        assertTrue(out, out.endsWith("ILLEGAL_ACCESS_EXCEPTION Illegal access"));
        assertFalse(out, out.contains("tel:"));
    }

    // A baidumap URI is opened with the Baidu Maps package as its target; a string that starts as
    // an intent: URI but cannot be parsed gets the ERROR answer.
    @Test
    public void mapsOpensBaiduOrAnswersTheParseError() {
        exec("Maps", "openWithBaidu", "[\"baidumap://map/marker?location=40,116\"]");
        out = joined();
        assertTrue(out, out.endsWith("activity started android.intent.action.VIEW baidumap://map/marker?location=40,116 package com.baidu.BaiduMap"));
        exec("Maps", "openWithBaidu", "[\"intent:#Intent;broken\"]");
        out = joined();
        assertTrue(out, out.contains("ERROR Failed to open Baidu Maps"));
    }

    // The date dialog opens on the date in the argument and must use the activity's dialog theme;
    // a yes with a picked date answers in yyyy-MM-dd form.
    @Test
    public void dateTimePickerOpensOnTheValueInTheDialogStyleAndFormatsThePick() throws Exception {
        exec("DateTimePicker", "showDatePicker", "[\"2024-02-28\"]");
        assertEquals("[dialog DatePickerDialog on 2024-2-28]", take().toString());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // getThemeResId is not public API, so it is called through reflection on the dialog's
        // context.
        assertEquals(activity.getDialogStyle(), (int) ReflectionHelpers.callInstanceMethod(ContextThemeWrapper.class, dialog.getContext(), "getThemeResId"));
        event("dialog", "yes 2024-03-01");
        out = joined();
        assertTrue(out, out.contains("OK 2024-03-01"));

        // showDateTimePicker uses two dialogs. A plain yes on the date keeps 2024-02-28 and opens
        // a time dialog on 10:15, taken from the argument. Picking 11:45 then answers the combined
        // value with zero seconds, milliseconds and the Z suffix.
        exec("DateTimePicker", "showDateTimePicker", "[\"2024-02-28T10:15:00.000Z\"]");
        event("dialog", "yes");
        out = joined();
        assertTrue(out, out.contains("dialog TimePickerDialog on 10:15"));
        event("dialog", "yes 11:45");
        out = joined();
        assertTrue(out, out.contains("OK 2024-02-28T11:45:00.000Z"));

        // Cancelling with no answers the generic "Error"; a date not in yyyy-MM-dd form answers
        // with the parse exception's message.
        exec("DateTimePicker", "showTimePicker", "[\"14:30:00\"]");
        event("dialog", "no");
        out = joined();
        assertTrue(out, out.contains("ERROR Error"));
        exec("DateTimePicker", "showDatePicker", "[\"28.02.2024\"]");
        out = joined();
        assertTrue(out, out.contains("ERROR Unparseable date: \"28.02.2024\""));
    }

    @Test
    public void customTabsKeepsTheCallbackForTheRedirect() throws Exception {
        exec("CustomTabs", "open", "[\"https://login.example/auth\",true]");
        String out = joined();
        assertTrue(out, out.contains("activity started android.intent.action.VIEW https://login.example/auth android.support.customtabs.extra.SESSION=null"
                + " android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS=true androidx.browser.customtabs.extra.SHARE_STATE=0"
                + " com.android.browser.headers=Bundle[{Accept-Language=en-US}]"));
        assertFalse(out, out.contains("result"));
        event("newIntent", "VIEW lansavianomad://oauth?code=abc123");
        out = joined();
        assertTrue(out, out.endsWith("OK abc123"));
        exec("CustomTabs", "open", "[\"https://login.example/auth\",true]");
        event("newIntent", "VIEW lansavianomad://oauth?error=denied&code=x");
        out = joined();
        assertTrue(out, out.endsWith("ERROR denied"));
        exec("CustomTabs", "open", "[\"https://login.example/auth\",true]");
        event("resume", "");
        out = joined();
        assertTrue(out, out.endsWith("ERROR Authentication error or the user aborted the process"));
        exec("CustomTabs", "open", "[]");
        out = joined();
        assertTrue(out, out.endsWith("ERROR URL parameter is missing."));
    }

    // The default time zone is swapped only around getDeviceInfo and restored in finally, so later
    // code keeps the JVM's zone; GMT+02:00 must come back with offset 120, counted in minutes. The
    // page's own uuid and osVersion come first, with the device fields appended after them.
    @Test
    public void deviceInfoAnswersInfoParamsColorSchemeAndCountryNames() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+02:00"));
        try {
            exec("DeviceInfo", "getDeviceInfo", "[{\"uuid\":\"u-1\",\"osVersion\":\"15\"}]");
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        String out = joined();
        assertTrue(out, out.contains("\"code\":\"GMT+02:00\",\"offset\":120}"));
        assertTrue(out, out.contains("{\"uuid\":\"u-1\",\"osVersion\":\"15\",\"model\":"));
        assertTrue(out, out.contains("\"platform\":\"android\"") && out.contains("\"bundleId\":\"com.lansavia.nomad\"") && out.contains("\"appBuild\":\"736\""));
        // darkModeState answers 1 here, and cameraAccess answers 2 while USER_ASKED_CAMERA_ACCESS
        // is unset; the next test covers the other two camera answers.
        exec("DeviceInfo", "getNativeParam", "[\"darkModeState\"]");
        exec("DeviceInfo", "getNativeParam", "[\"cameraAccess\"]");
        exec("DeviceInfo", "getNativeParam", "[\"scheme.prefix\"]");
        out = joined();
        assertTrue(out, out.matches("(?s)result \\S+ OK 1\nresult \\S+ OK 2\nresult \\S+ OK lansavianomad"));

        // Style 2 is stored as userInterfaceStyle in the settings preferences and switches the
        // activity to the dark no-action-bar theme.
        exec("DeviceInfo", "forceColorScheme", "[2]");
        out = joined();
        assertTrue(out, out.endsWith("OK done"));
        assertEquals(2, activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("userInterfaceStyle", 0));
        assertEquals(AppResources.style.CustomActivityThemeNoActionBarDark, (int) shadowOf(activity).callGetThemeResId());

        // The map names every country in each language listed, not only the listed countries:
        // German gives Deutschland and Österreich, French gives Allemagne. The malformed xx_Y$ and
        // the bare en must not stop the answer.
        exec("DeviceInfo", "localizationGetCountryName2CodeMapping", "[[\"de_DE\",\"fr_FR\",\"xx_Y$\",\"en\"]]");
        out = joined();
        assertTrue(out, out.contains("\"Deutschland\":\"DE\"") && out.contains("\"Allemagne\":\"DE\"") && out.contains("\"Österreich\":\"AT\""));
    }

    // With the asked flag set and the permission not granted the answer is 1; granting CAMERA on
    // the application's shadow turns it into 0.
    @Test
    public void cameraAccessIsDeniedOnlyAfterTheUserWasAsked() {
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("USER_ASKED_CAMERA_ACCESS", true).commit();
        exec("DeviceInfo", "getNativeParam", "[\"cameraAccess\"]");
        shadowOf(NomadHost.app()).grantPermissions(android.Manifest.permission.CAMERA);
        exec("DeviceInfo", "getNativeParam", "[\"cameraAccess\"]");
        out = joined();
        assertTrue(out, out.matches("(?s)result \\S+ OK 1\nresult \\S+ OK 0"));
    }

    // Level 3 is kept in the logger preferences, so the level-0 write is dropped. The level-3 text
    // is HTML-escaped in the exported page, and the page's {{LOG_DATA}} placeholder must be gone.
    // makeLogFile false answers the plain-text nomad_log.txt, an unknown action answers an error,
    // and the test ends by setting the level back to 1.
    @Test
    public void nomadLoggerWritesFiltersKeepsItsLevelAndExportsHtml() throws Exception {
        exec("NomadLogger", "setLogLevel", "[3]");
        assertEquals(3, activity.getSharedPreferences("logger", 0).getInt("currentLogLevel", -1));
        exec("NomadLogger", "write", "[0,\"Page\",\"debug is dropped\"]");
        exec("NomadLogger", "write", "[3,\"Page\",\"<b>an error</b>\"]");
        exec("NomadLogger", "makeLogFile", "[true]");
        String out = joined();
        // The exported file's path is the last space-separated word of the output.
        String html = new String(Files.readAllBytes(new File(out.substring(out.lastIndexOf(' ') + 1)).toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("[Page]&lt;b&gt;an error&lt;/b&gt;"));
        assertFalse(html, html.contains("debug is dropped") || html.contains("{{LOG_DATA}}"));
        exec("NomadLogger", "makeLogFile", "[false]");
        out = joined();
        assertTrue(out, out.endsWith("nomad_log.txt"));
        exec("NomadLogger", "nope", "[]");
        out = joined();
        assertTrue(out, out.endsWith("ERROR Unknown action name"));
        exec("NomadLogger", "setLogLevel", "[1]");
    }

    // The log is filled until it is just over SIZE_LIMIT and written straight to disk, then
    // rotated. What is kept must be a suffix of the old log, between 69 and 70 percent of the
    // limit, and must start on a whole entry.
    @Test
    public void loggerRotatesPastOneMebibyteKeepingTheNewestSeventyPercent() throws Exception {
        // The writer is closed before the file is replaced and reopened afterwards, so rotation
        // works on the content written here.
        Logger.closeWriter();
        StringBuilder log = new StringBuilder();
        // The length is checked before each append, so the loop stops at the first length past
        // SIZE_LIMIT; each entry is about 28 characters, as "[2][00:00:00][T]entry 0[nl]\n" is
        // exactly 28.
        for (int i = 0; log.length() <= Logger.SIZE_LIMIT; i++) {
            log.append("[2][00:00:00][T]entry ").append(i).append("[nl]\n");
        }
        Files.write(new File(Logger.logPath).toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        Logger.openWriter();
        Logger.rotateIfTooLarge();
        String kept = Logger.readLog();
        // Lengths are compared in chars, which here equal bytes because every entry is ASCII.
        assertTrue(kept.length() <= Logger.SIZE_LIMIT * 0.7 && kept.length() > Logger.SIZE_LIMIT * 0.69);
        assertTrue(kept.startsWith("[2][00:00:00][T]entry "));
        assertTrue(log.toString().endsWith(kept));
    }

    // A directory put at the log path makes opening the file fail; the write must still answer OK
    // with the entry lost, and finally removes the directory.
    @Test
    public void anEntryIsDroppedWhenTheLogFileCannotBeOpened() throws Exception {
        Logger.closeWriter();
        File log = new File(Logger.logPath);
        log.delete();
        log.mkdir();
        try {
            exec("NomadLogger", "write", "[3,\"Page\",\"lost\"]");
            // The callback id is the service name followed by a call count, 1 for this test's only
            // call.
            assertEquals("result NomadLogger1 OK OK", joined());
        } finally {
            log.delete();
        }
    }

    // startTracker and the first four calls each answer OK; the trackEvent without an action
    // answers a JSON error. Page view, event, dimension and metric each send one hit, four in all.
    @Test
    public void googleAnalyticsKeepsTheHitsBuiltFromThePluginValues() throws Exception {
        exec("GoogleAnalyticsTracker", "startTracker", "[\"UA-1\",{\"appName\":\"Nomad\",\"dryRun\":true,\"debug\":false,\"optOut\":false,"
                + "\"anonymize\":true,\"useHttps\":true,\"dispatchInterval\":30,\"sampleRate\":50}]");
        exec("GoogleAnalyticsTracker", "trackPageView", "[{\"view\":\"home\"}]");
        exec("GoogleAnalyticsTracker", "trackEvent", "[{\"category\":\"c\",\"action\":\"a\",\"label\":\"l\",\"value\":3}]");
        exec("GoogleAnalyticsTracker", "setDimension", "[{\"index\":2,\"value\":\"blue\"}]");
        exec("GoogleAnalyticsTracker", "setMetric", "[{\"index\":1,\"value\":7}]");
        exec("GoogleAnalyticsTracker", "trackEvent", "[{\"category\":\"c\"}]");
        out = joined();
        assertTrue(out, out.matches("(?s)(result \\S+ OK OK\n){5}result \\S+ JSON_EXCEPTION JSON error"));
        // The plugin keeps its tracker in the private field _tracker, so it is read by reflection
        // to reach the recorded hits.
        com.google.android.gms.analytics.Tracker tracker = ReflectionHelpers.getField(
                NomadHost.appView().getPluginManager().getPlugin("GoogleAnalyticsTracker"), "_tracker");
        assertEquals(4, tracker.hits.size());
        // Hit 0 is the screen view, with its name in &cd. Hit 1 merges the tracker's &tid with the
        // event fields. The metric 7 is stored as a float, hence "7.0".
        assertEquals("screenview", tracker.hits.get(0).get("&t"));
        assertEquals("home", tracker.hits.get(0).get("&cd"));
        assertEquals("UA-1", tracker.hits.get(1).get("&tid"));
        assertEquals("l", tracker.hits.get(1).get("&el"));
        assertEquals("3", tracker.hits.get(1).get("&ev"));
        assertEquals("blue", tracker.hits.get(2).get("&cd2"));
        assertEquals("7.0", tracker.hits.get(3).get("&cm1"));
    }
}
