/*
 * Drives SugarNomadActivity inside Robolectric from system properties and prints, line by line,
 * everything that comes back towards its page. run() sets up the device state, starts the
 * activity, then works through nomad.call.1, nomad.call.2 and so on in order, sending each either
 * to a Cordova plugin through the activity's PluginManager or to a host event that plays a system
 * or user action. After every step, settle() lets the main looper and worker threads run.
 * collect() then turns the native-to-JS queue, dialogs, started activities, the caller-ID overlay,
 * notifications, finishing, FLAG_SECURE and permission requests into lines in the shared page
 * list. State lives in static fields, so device() must run before start(), and each report
 * compares against the values last seen so that only changes are printed.
 */
package com.lansavia.nomad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telecom.Call;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.lansavia.nomad.plugins.ChildBrowser;
import com.lansavia.nomad.plugins.PushMessagingService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command. Robolectric is the app's host here: this class does the device's part and no
 * more. It starts SugarNomadActivity from an intent, passes each plugin call through the
 * activity's own Cordova PluginManager, as the page does, and prints what comes back towards the
 * page: plugin results with their status, the URLs and javascript: calls the WebView was given,
 * dialogs shown, activities started and permissions asked for (answered as nomad.permissions says).
 *
 * <pre>
 * mvn -q test -Dtest=NomadHost [-Dnomad.action=VIEW|SEND] [-Dnomad.data=URI] [-Dnomad.send=FILE]
 *     [-Dnomad.grant=CAMERA,READ_PHONE_STATE] [-Dnomad.permissions=grant|deny]
 *     [-Dnomad.webview=119] [-Dnomad.sentryDsn=http://key@127.0.0.1:9/1]
 *     -Dnomad.call.1='Service action [json args]' -Dnomad.call.2='@hostEvent args' ...
 * </pre>
 * Host events: @newIntent VIEW uri | SEND file; @callState OFFHOOK|IDLE|RINGING; @night yes|no;
 * @fileChooser; @result OK|CANCELED [uri ...]; @dialog yes|no [picked date or time]; @open uri (as another app reads it);
 * @resume (the user leaves and comes back); @incomingCall [number]; @outgoingCall number;
 * @overlay drag dx dy | close; @push {"data":{..},"notification":{"title":..,"body":..}};
 * @token t (the messaging server's new token); @tap id [closed]; @wait seconds;
 * @browser storage {json} | html text | request url | newWindow [url] | download url [disposition] | close;
 * @downloadComplete id ok|failed; @adb on|off; @usb connected|disconnected; @restrictions {json};
 * @crash; @restart. -Dnomad.country=de is the network's country.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NomadHost.DeviceWebView.class, NomadHost.DeviceFileChooserParams.class })
public class NomadHost {
    // Where run() and report() print; it is public and not final, so a caller can point it at
    // another stream before running.
    public static PrintStream out = System.out;

    /** What came back towards the page since the last {@link #take()}. */
    public static final List<String> page = new ArrayList<>();

    // Replaced by every start(), so after @tap closed or @restart these point at the fresh
    // activity; collect() reads activity for finishing, window flags and permission requests.
    public static ActivityController<SugarNomadActivity> controller;
    public static SugarNomadActivity activity;
    // How many entries of ShadowDialog's shown list collect() has already reported; entries below
    // this index are only checked for closing.
    static int shownDialogs;
    // Dialogs reported as shown and not yet as closed; a dialog is removed the first time it is
    // seen closed, so each dialog prints "closed" once.
    static final java.util.Set<Dialog> openDialogs = new java.util.HashSet<>();
    // The permission request collect() last answered, compared by identity, so the same request
    // object is never answered twice.
    static ShadowActivity.PermissionsRequest lastRequest;
    // Counter behind exec()'s callback ids; device() resets it, so the first call to a service
    // named Camera gets the id Camera1.
    static int callbacks;
    // Set by collect() when it sees the caller-ID activity started; it stays null until then, and
    // @overlay reads it.
    public static ActivityController<CallerIdActivity> overlay;
    // Whether the overlay view was last reported as detached; it starts true, so the first
    // attachment prints "overlay shows".
    static boolean overlayGone = true;
    // Last reported finishing state; start() sets it to false, so a new activity is not announced
    // as open.
    static boolean closed;
    // Last reported FLAG_SECURE state; start() sets it to off, so only a window that turns secure
    // prints a line.
    static boolean secure;
    // Notifications seen at the last collect(), by id, used to print new, replaced and cleared
    // ones.
    static Map<Integer, Notification> notifications = new java.util.HashMap<>();

    /** The device's WebView: records what it is given and reports the installed version. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        /**
         * Robolectric sets this to the WebView the shadow stands for, so the client callbacks
         * below receive the real view.
         */
        @RealObject
        WebView real;

        /** A page load starts and finishes as the WebView reports it; a javascript: call runs in the page. */
        /** The in-app browser's page: its localStorage and its HTML, as the page's scripts read them. */
        public static JSONObject storage = new JSONObject();
        public static String html = "";

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // Every URL is recorded, labelled "webview" for Cordova's SystemWebView and "browser
            // webview" for any other view, such as the in-app browser's.
            page.add((real instanceof SystemWebView ? "webview " : "browser webview ") + url);
            super.loadUrl(url, headers);
            if (!url.startsWith("javascript:")) {
                // Page events are posted rather than called directly, so they fire only when the
                // main looper next idles, after loadUrl has returned; progress 100 is reported
                // only when a chrome client is set.
                new Handler(Looper.getMainLooper()).post(() -> {
                    getWebViewClient().onPageStarted(real, url, null);
                    if (getWebChromeClient() != null) {
                        getWebChromeClient().onProgressChanged(real, 100);
                    }
                    getWebViewClient().onPageFinished(real, url);
                });
            } else if (url.startsWith("javascript:NativeInterface.extractTokens(")) {
                // Only the token extraction script is played out; other javascript: URLs are
                // recorded and nothing more.
                runTokenScript(url);
            }
        }

        /** The page runs the in-app browser's token script: it hands its storage or its HTML to NativeInterface. */
        void runTokenScript(String script) {
            try {
                // When the script reads localStorage, each name:localStorage.getItem('key') pair
                // becomes a JSON field, and missing keys become JSON null. For example, storage
                // {"t":"x"} with pairs a:...('t') and b:...('u') gives {"a":"x","b":null}.
                // Otherwise the HTML is handed over wrapped in an html element.
                String value = "<html>" + html + "</html>";
                if (script.contains("localStorage")) {
                    JSONObject tokens = new JSONObject();
                    java.util.regex.Matcher item = java.util.regex.Pattern.compile("(\\w+):localStorage\\.getItem\\('(\\w+)'\\)").matcher(script);
                    while (item.find()) {
                        tokens.put(item.group(1), storage.has(item.group(2)) ? storage.get(item.group(2)) : JSONObject.NULL);
                    }
                    value = tokens.toString();
                }
                ((app.browser.TokenExtractor) getJavascriptInterface("NativeInterface")).extractTokens(value);
            } catch (org.json.JSONException e) {
                // A JSON error cannot be handled here, so it fails the run.
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts run through evaluateJavascript are recorded under the webview label
            // whichever view runs them.
            page.add("webview javascript:" + script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        @Override
        protected WebSettings getSettings() {
            WebSettings settings = super.getSettings();
            // The agent is rewritten only when it lacks a Chrome/ token, so an agent that already
            // has one is kept; the version follows nomad.webview, defaulting to 120, the same
            // version device() gives the WebView package.
            if (!settings.getUserAgentString().contains("Chrome/")) {
                settings.setUserAgentString("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
                        + System.getProperty("nomad.webview", "120") + ".0.0.0 Mobile Safari/537.36");
            }
            return settings;
        }
    }

    /** The device's WebView answers parseResult: the data Uri of an OK result that has one, else null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class DeviceFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK with data Uri u gives [u]; a cancelled result, a null Intent, or URIs
            // carried only in ClipData give null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] { data.getData() } : null;
        }
    }

    @Test
    public void run() throws Exception {
        // Device state must exist before the activity is built, because the activity reads
        // permissions, the WebView package and meta-data while it starts.
        device();
        String action = System.getProperty("nomad.action", "MAIN");
        start(intent(action, System.getProperty("nomad.data"), System.getProperty("nomad.send")));
        report();
        // Calls are numbered from 1, and the loop stops at the first missing number, so a gap in
        // the numbering ends the run there.
        for (int i = 1; System.getProperty("nomad.call." + i) != null; i++) {
            String call = System.getProperty("nomad.call." + i).trim();
            out.println("> " + call);
            // Splitting into at most three parts keeps the JSON arguments whole: "Camera
            // takePicture [50, true]" gives service Camera, action takePicture and arguments [50,
            // true]; a call with no arguments gets [].
            String[] parts = call.split("\\s+", 3);
            if (call.startsWith("@")) {
                // The event name is the first word without its @, and its arguments are the rest
                // of the line, so "@wait 5" calls event("wait", "5").
                event(parts[0].substring(1), call.substring(parts[0].length()).trim());
            } else {
                exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            }
            report();
        }
    }

    /** The device: a WebView package, a camera app, the permissions granted up front. */
    public static void device() {
        // Static state left by an earlier run in the same process is cleared first, including the
        // MDMManager singleton and the adb receiver holder, so each run starts from a fresh
        // device.
        page.clear();
        DeviceWebView.storage = new JSONObject();
        DeviceWebView.html = "";
        ReflectionHelpers.setStaticField(com.lansavia.nomad.mdm.MDMManager.class, "mInstance", null);
        adb.AdbReceiverHolder.receiver = null;
        overlay = null;
        overlayGone = true;
        notifications = new java.util.HashMap<>();
        shownDialogs = 0;
        openDialogs.clear();
        callbacks = 0;
        lastRequest = null;
        // The installed WebView package reports the same major version as the user agent
        // DeviceWebView builds.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = System.getProperty("nomad.webview", "120") + ".0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A camera app answers ACTION_IMAGE_CAPTURE, so an image-capture intent resolves to an
        // activity instead of finding none.
        installActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.android.camera");
        keystore.AndroidKeyStoreProvider.install();
        // FileProvider keeps each authority's roots for the process; every test has its own folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // The network country stays empty unless nomad.country is set.
        shadowOf((TelephonyManager) app().getSystemService(TelephonyManager.class)).setNetworkCountryIso(System.getProperty("nomad.country", ""));
        // Short names get the android.permission. prefix, so CAMERA becomes
        // android.permission.CAMERA; names with a dot pass unchanged, and empty entries, such as
        // the one from an unset property, are skipped.
        for (String p : System.getProperty("nomad.grant", "").split(",")) {
            if (!p.isEmpty()) {
                shadowOf(app()).grantPermissions(p.contains(".") ? p : "android.permission." + p);
            }
        }
        // The DSN is written into the app's manifest meta-data, so it is in place before start()
        // builds the activity.
        String dsn = System.getProperty("nomad.sentryDsn");
        if (dsn != null) {
            manifestMetaData().putString("io.sentry.dsn", dsn);
        }
    }

    public static Bundle manifestMetaData() {
        // Returns the live meta-data Bundle of the app's own package, so a put here changes what
        // the package manager hands the app afterwards.
        return shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
    }

    /** Makes an app of the device answer an intent. */
    public static void installActivity(Intent intent, String packageName) {
        // The answering activity is named after the package plus .Main. Both the package and the
        // resolve entry are installed, so a package lookup and an intent query each find the app.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = info.activityInfo.applicationInfo;
        shadowOf(app().getPackageManager()).installPackage(app);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MAIN (the launcher), VIEW with a data URI, or SEND with a file. */
    public static Intent intent(String action, String data, String sendFile) {
        // A bare action gets the android.intent.action. prefix, so VIEW becomes
        // android.intent.action.VIEW; an action that contains a dot is used as it stands.
        Intent intent = new Intent(app(), SugarNomadActivity.class);
        intent.setAction(action.contains(".") ? action : "android.intent.action." + action);
        // Only MAIN gets the launcher category, so the intent matches how a launcher opens the
        // app.
        if (intent.getAction().equals(Intent.ACTION_MAIN)) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        if (sendFile != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sendFile).getAbsoluteFile()));
            intent.setType("*/*");
        }
        return intent;
    }

    public static SugarNomadActivity start(Intent intent) {
        // setup() takes the new activity through its startup lifecycle, and the main looper is
        // then idled so work posted during startup runs before the bridge mode is set.
        controller = Robolectric.buildActivity(SugarNomadActivity.class, intent).setup();
        activity = controller.get();
        closed = false;
        secure = false;
        shadowOf(Looper.getMainLooper()).idle();
        // The page's bridge polls the queue, as cordova.js does in its polling mode.
        queue().setBridgeMode(0);
        settle();
        return activity;
    }

    public static NotificationManager notificationManager() {
        return app().getSystemService(NotificationManager.class);
    }

    public static CordovaWebView appView() {
        // Read by reflection from the private field named appView, so renaming that field breaks
        // every step.
        return ReflectionHelpers.getField(activity, "appView");
    }

    static NativeToJsMessageQueue queue() {
        // The queue is read by reflection from the web view's nativeToJsMessageQueue field;
        // collect() drains it as the page would.
        return ReflectionHelpers.getField(appView(), "nativeToJsMessageQueue");
    }

    /** A plugin call as the page makes it. */
    public static void exec(String service, String action, String args) {
        // The callback id is the service name followed by the incremented counter, the same id
        // decode() prints with each result; settle() then gives the plugin time to answer.
        appView().getPluginManager().exec(service, action, service + ++callbacks, args);
        settle();
    }

    public static void event(String name, String args) throws Exception {
        // Arguments are split on whitespace; an empty string gives no arguments, so events such as
        // @fileChooser and @crash read none.
        String[] a = args.isEmpty() ? new String[0] : args.split("\\s+");
        switch (name) {
            case "newIntent":
                // "@newIntent SEND f" passes f as the file and no data, while "@newIntent VIEW u"
                // passes u as the data.
                Intent intent = intent(a[0], a[0].equals("SEND") ? null : a[1], a[0].equals("SEND") ? a[1] : null);
                controller.newIntent(intent);
                break;
            case "callState":
                shadowOf((TelephonyManager) app().getSystemService(TelephonyManager.class))
                        .setCallState(ReflectionHelpers.getStaticField(TelephonyManager.class, "CALL_STATE_" + a[0]));
                break;
            case "night":
                Configuration config = new Configuration(activity.getResources().getConfiguration());
                // Only the night bits of uiMode are replaced and the rest of the configuration is
                // kept; configurationChange then delivers it as a device would.
                config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                        | (a[0].equals("yes") ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
                controller.configurationChange(config);
                break;
            case "fileChooser":
                SystemWebView webView = (SystemWebView) appView().getView();
                // The chooser asks for any type with multiple selection and no capture, and its
                // createIntent is a GET_CONTENT request for openable content.
                WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN_MULTIPLE; }
                    public String[] getAcceptTypes() { return new String[] { "*/*" }; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); }
                };
                // The callback prints what the page's chooser callback would receive, for example
                // "file chooser answered null" after a cancel.
                shadowOf(webView).getWebChromeClient().onShowFileChooser(webView,
                        value -> page.add("file chooser answered " + Arrays.toString((Uri[]) value)), params);
                break;
            case "result":
                // Answers the next activity started for result, in the order ShadowActivity keeps
                // them.
                ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
                Intent data = null;
                // Two or more URIs go into ClipData, the first as a raw URI and the rest as items;
                // exactly one goes in as the data, and none leaves the data null. For example,
                // "@result OK u1 u2" sends ClipData holding u1 and u2.
                if (a.length > 2) {
                    data = new Intent();
                    data.setClipData(android.content.ClipData.newRawUri(null, Uri.parse(a[1])));
                    for (int i = 2; i < a.length; i++) {
                        data.getClipData().addItem(new android.content.ClipData.Item(Uri.parse(a[i])));
                    }
                } else if (a.length == 2) {
                    data = new Intent().setData(Uri.parse(a[1]));
                }
                // An accepted role request is recorded as a held role before the result is
                // delivered, so the activity finds the role when it checks.
                if (a[0].equals("OK") && "android.app.role.action.REQUEST_ROLE".equals(request.intent.getAction())) {
                    shadowOf(app().getSystemService(android.app.role.RoleManager.class)).addHeldRole(request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
                }
                shadowOf(activity).receiveResult(request.intent, a[0].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            case "crash":
                // The exception is thrown on another thread, so it reaches that thread's
                // uncaught-exception handling rather than failing this test; join waits for it,
                // and Sentry.flush waits up to 2000 ms for the event to go out.
                Thread crash = new Thread(() -> {
                    throw new IllegalStateException("a crash made by the host");
                });
                crash.start();
                crash.join();
                io.sentry.Sentry.flush(2000);
                break;
            case "dialog":
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                // A picked date is year-month-day with a month counted from 1, so month 3 becomes
                // DatePicker month 2; a picked time is hour:minute.
                if (a.length > 1 && dialog instanceof DatePickerDialog) {
                    String[] ymd = a[1].split("-");
                    ((DatePickerDialog) dialog).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                } else if (a.length > 1 && dialog instanceof TimePickerDialog) {
                    String[] hm = a[1].split(":");
                    ((TimePickerDialog) dialog).updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                }
                // yes clicks the positive button, and any other word clicks the negative one.
                dialog.getButton(a[0].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "open":
                // Reads the URI through the ContentResolver as another app would; an IOException
                // is printed as a refusal instead of failing the run.
                try (java.io.InputStream in = app().getContentResolver().openInputStream(Uri.parse(a[0]))) {
                    page.add("opened " + a[0] + ": " + new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    page.add("open refused " + a[0] + ": " + e.getMessage());
                }
                break;
            case "incomingCall":
            case "outgoingCall":
                // Only an incoming call sets the ringing state, with the number when one is given.
                boolean incoming = name.equals("incomingCall");
                if (incoming) {
                    shadowOf((TelephonyManager) app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, a.length > 0 ? a[0] : null);
                }
                CallerIdService service = Robolectric.setupService(CallerIdService.class);
                // a withheld number comes with no handle
                service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(a.length > 0 ? Uri.fromParts("tel", a[0], null) : null).setState(Call.STATE_RINGING)
                        .setCallDirection(incoming ? Call.Details.DIRECTION_INCOMING : Call.Details.DIRECTION_OUTGOING).build());
                // a lookup ends by shutting the service's executor down
                for (int i = 0; service.plugin != null && !service.executor.isShutdown() && i < 500; i++) {
                    Thread.sleep(20);
                }
                // Prints the last respondToCall answer: a disallowed call prints "rejected", an
                // allowed one "let through", and no answer "not answered".
                page.add(shadowOf(service).getLastRespondToCallInput()
                        .map(r -> r.getCallResponse().getDisallowCall() ? "call rejected" : "call let through").orElse("call not answered"));
                break;
            case "overlay":
                CallerIdActivity callerId = overlay.get();
                View window = callerId.callerIdView.findViewById(AppResources.id.caller_id_window);
                // A drag is a down at 100,100, then a move and an up at 100+dx,100+dy, 10 ms
                // apart; "@overlay drag 30 -20" ends at 130,80. The window's layout position is
                // printed afterwards.
                if (a[0].equals("drag")) {
                    long now = android.os.SystemClock.uptimeMillis();
                    window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
                    window.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100 + Integer.parseInt(a[1]), 100 + Integer.parseInt(a[2]), 0));
                    window.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100 + Integer.parseInt(a[1]), 100 + Integer.parseInt(a[2]), 0));
                    page.add("overlay at " + callerId.layoutParams.x + "," + callerId.layoutParams.y);
                } else {
                    // Any word other than drag presses the overlay's close button.
                    callerId.callerIdView.findViewById(AppResources.id.caller_id_close).performClick();
                }
                break;
            case "push":
                // Data fields become string extras, and the notification's title and body go under
                // the gcm.notification keys, so RemoteMessage sees a message with a notification
                // part.
                JSONObject push = new JSONObject(args);
                Bundle message = new Bundle();
                JSONObject pushData = push.optJSONObject("data");
                for (java.util.Iterator<String> keys = pushData == null ? java.util.Collections.emptyIterator() : pushData.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    message.putString(key, pushData.getString(key));
                }
                JSONObject shown = push.optJSONObject("notification");
                if (shown != null) {
                    message.putString("gcm.notification.title", shown.optString("title"));
                    message.putString("gcm.notification.body", shown.optString("body"));
                }
                Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(message));
                break;
            case "token":
                // The same token is given to FirebaseMessaging and to the service's onNewToken.
                FirebaseMessaging.getInstance().setToken(a[0]);
                Robolectric.setupService(PushMessagingService.class).onNewToken(a[0]);
                break;
            case "tap":
                Notification tapped = shadowOf(notificationManager()).getNotification(Integer.parseInt(a[0]));
                // The tapped notification's saved content Intent is replayed. With closed, the
                // activity is destroyed and a new one is started from that Intent, as on a cold
                // start; otherwise the Intent reaches the running activity through onNewIntent.
                Intent content = shadowOf(tapped.contentIntent).getSavedIntent();
                if (a.length > 1 && a[1].equals("closed")) {
                    controller.pause().stop().destroy();
                    start(content);
                } else {
                    controller.newIntent(content);
                }
                break;
            case "wait":
                // Advances the main looper's clock, running delayed tasks that fall due within
                // that many seconds.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(Long.parseLong(a[0])));
                break;
            case "browser":
                ChildBrowser browser = (ChildBrowser) appView().getPluginManager().getPlugin("ChildBrowser");
                switch (a[0]) {
                    case "storage":
                        // The text after the sub-command is kept whole, so JSON or HTML containing
                        // spaces survives.
                        DeviceWebView.storage = new JSONObject(args.substring(a[0].length()).trim());
                        break;
                    case "html":
                        DeviceWebView.html = args.substring(a[0].length()).trim();
                        break;
                    case "request":
                        WebResourceRequest resource = resourceRequest(a[1]);
                        WebResourceResponse[] response = new WebResourceResponse[1];
                        // shouldInterceptRequest runs on a thread of its own, as a WebView calls
                        // it off the main thread, and the one-slot array carries the result out of
                        // the lambda; a null result means the request loads normally.
                        Thread network = new Thread(() -> response[0] = shadowOf(browser.webView).getWebViewClient().shouldInterceptRequest(browser.webView, resource));
                        network.start();
                        network.join();
                        page.add("browser request " + a[1] + (response[0] == null ? ": loaded" : ": answered with " + response[0].getMimeType()
                                + " \"" + new String(response[0].getData().readAllBytes()) + "\""));
                        break;
                    case "newWindow":
                        // The hit test reports an anchor pointing at url, which may be null, and
                        // the chrome client is then asked for a new window as a user gesture.
                        shadowOf(browser.webView).setHitTestResult(hitTest(a.length > 1 ? a[1] : null));
                        shadowOf(browser.webView).getWebChromeClient().onCreateWindow(browser.webView, false, true, null);
                        break;
                    case "download":
                        // The content disposition is everything from the third word on, spaces
                        // included; the mime type and the length of 1000 are fixed.
                        shadowOf(browser.webView).getDownloadListener().onDownloadStart(a[1], "Mozilla/5.0", a.length > 2 ? args.substring(args.indexOf(a[2])) : null, "application/pdf", 1000);
                        page.add("download manager has " + browser.downloadNames);
                        break;
                    default:
                        // Any other sub-command, such as close, cancels the browser's dialog.
                        browser.dialog.cancel();
                }
                break;
            case "downloadComplete":
                long id = Long.parseLong(a[0]);
                DownloadManager downloads = app().getSystemService(DownloadManager.class);
                // The request's status is set before the completion broadcast, so a receiver that
                // queries the id finds it finished or failed.
                ShadowDownloadManager.ShadowRequest finished = shadowOf(shadowOf(downloads).getRequest(id));
                finished.setStatus(a[1].equals("ok") ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
                app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                break;
            case "adb":
                // Writes the global adb_enabled setting: 1 for on and 0 for anything else.
                android.provider.Settings.Global.putInt(app().getContentResolver(), "adb_enabled", a[0].equals("on") ? 1 : 0);
                break;
            case "usb":
                // Sent as a sticky broadcast, so a receiver registered later still gets the last
                // USB state.
                app().sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", a[0].equals("connected")));
                break;
            case "restrictions":
                // The managed restrictions are replaced first, and the change broadcast then tells
                // the app to read them again.
                shadowOf(app().getSystemService(android.content.RestrictionsManager.class)).setApplicationRestrictions(restrictions(new JSONObject(args)));
                app().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
                break;
            case "resume":
                // Pause followed by resume, as when the user leaves and comes back without the
                // activity being stopped.
                controller.pause().resume();
                break;
            case "restart":
                // The old activity goes through pause, stop and destroy before a fresh one starts
                // from the launcher intent.
                controller.pause().stop().destroy();
                start(intent("MAIN", null, null));
                break;
            default:
                // An unknown event fails the run instead of being skipped silently.
                throw new IllegalArgumentException("unknown host event @" + name);
        }
        settle();
    }

    /** Lets the main looper and the plugins' worker threads run. */
    public static void settle() {
        // 25 rounds of idling the main looper and sleeping 20 ms give worker threads about half a
        // second to post their answers; a task they post runs in the next round.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on settling.
                Thread.currentThread().interrupt();
            }
        }
        collect();
    }

    /** Moves what reached the page's side since the last call into {@link #page}. */
    static void collect() {
        // Idled first, so anything just posted reaches the queue before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String encoded;
        // With false, popAndEncode returns messages framed as length, space, message, repeated,
        // and null once the queue is empty; "4 Jfoo3 Jab" yields Jfoo and then Jab.
        while ((encoded = queue().popAndEncode(false)) != null) {
            for (int i = 0; i < encoded.length(); ) {
                int space = encoded.indexOf(' ', i);
                int length = Integer.parseInt(encoded.substring(i, space));
                page.add(decode(encoded.substring(space + 1, space + 1 + length)));
                i = space + 1 + length;
            }
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs already reported are checked for closing; openDialogs makes the closed line
        // print only once.
        for (int i = 0; i < shownDialogs; i++) {
            if (!dialogs.get(i).isShowing() && openDialogs.remove(dialogs.get(i))) {
                page.add("dialog " + dialogs.get(i).getClass().getSimpleName() + " closed");
            }
        }
        // A date picker is described by its date, a time picker by hour:minute, an alert by
        // "title: message", and any other dialog by its class name alone.
        for (; shownDialogs < dialogs.size(); shownDialogs++) {
            Dialog dialog = dialogs.get(shownDialogs);
            String text = dialog instanceof DatePickerDialog ? "on " + describe(((DatePickerDialog) dialog).getDatePicker())
                    : dialog instanceof TimePickerDialog ? "on " + shadowOf((TimePickerDialog) dialog).getHourOfDay() + ":" + shadowOf((TimePickerDialog) dialog).getMinute()
                    : dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage() : "";
            page.add("dialog " + dialog.getClass().getSimpleName() + " " + text);
            openDialogs.add(dialog);
        }
        List<Intent> started = new ArrayList<>();
        Intent next;
        // Each intent is put at the front, so the list reads in the reverse of the order
        // getNextStartedActivity hands them out.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            started.add(0, next);
        }
        for (Intent intent : started) {
            page.add("activity started " + describe(intent));
            // The system starts the app's own caller-ID activity.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(CallerIdActivity.class.getName())) {
                // The overlay is built with the very intent the app sent, so the caller-ID
                // activity reads the same extras.
                overlay = Robolectric.buildActivity(CallerIdActivity.class, intent).setup();
            }
        }
        // This reads as (view detached) != overlayGone, so a line prints only when the view has
        // been attached or detached since the last report.
        if (overlay != null && overlay.get().callerIdView.getParent() == null != overlayGone) {
            overlayGone = !overlayGone;
            CallerIdActivity callerId = overlay.get();
            page.add(overlayGone ? "overlay closed" : "overlay shows \"" + ((TextView) callerId.callerIdView.findViewById(AppResources.id.caller_id_textview)).getText()
                    + "\" at " + callerId.layoutParams.x + "," + callerId.layoutParams.y);
        }
        Map<Integer, Notification> posted = new java.util.HashMap<>();
        for (android.service.notification.StatusBarNotification n : notificationManager().getActiveNotifications()) {
            posted.put(n.getId(), n.getNotification());
            // A notification prints when its id is new or when the Notification object under that
            // id is a different instance, as a repost gives.
            if (notifications.get(n.getId()) != n.getNotification()) {
                Notification shown = n.getNotification();
                Intent content = shown.contentIntent == null ? null : shadowOf(shown.contentIntent).getSavedIntent();
                page.add("notification " + n.getId() + (shown.isGroupSummary() ? " (group summary)" : "") + " on " + shown.getChannelId()
                        + ": " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT)
                        + (content == null ? "" : ", tap: " + describe(content)));
            }
        }
        // Ids seen last time that are no longer active print as cleared.
        for (Integer id : notifications.keySet()) {
            if (!posted.containsKey(id)) {
                page.add("notification " + id + " cleared");
            }
        }
        notifications = posted;
        // Keeps the shadow's notifications-enabled state in step with the POST_NOTIFICATIONS
        // grant, which can change during the run.
        shadowOf(notificationManager()).setNotificationsEnabled(app().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        if (activity != null && activity.isFinishing() != closed) {
            closed = activity.isFinishing();
            page.add(closed ? "activity closed" : "activity open");
        }
        boolean secureNow = activity != null && (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0;
        if (secureNow != secure) {
            secure = secureNow;
            page.add("window secure " + (secure ? "on" : "off"));
        }
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != lastRequest) {
            lastRequest = request;
            // Any value of nomad.permissions other than deny, including none, grants every
            // permission asked for; a denial changes no grants.
            boolean grant = !"deny".equals(System.getProperty("nomad.permissions"));
            page.add("permissions asked " + Arrays.toString(request.requestedPermissions) + " code " + request.requestCode
                    + (grant ? ": granted" : ": denied"));
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) {
                shadowOf(app()).grantPermissions(request.requestedPermissions);
            }
            // as the system's answer does, this ends the activity's current request
            ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
            // The result goes to the activity with the request code it used, and settle() then
            // lets its reply run; the nested collect() meets the same request as lastRequest and
            // does not answer it again.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            settle();
        }
    }

    static String describe(android.widget.DatePicker picker) {
        // DatePicker months start at 0, so 1 is added here; @dialog subtracts it on the way in.
        return picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth();
    }

    static WebResourceRequest resourceRequest(String url) {
        // A GET for a subresource with no headers, not a redirect and with no gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** Managed restrictions as the device keeps them: a JSON array is a multi-select, an object a bundle. */
    static Bundle restrictions(JSONObject values) throws Exception {
        // Booleans stay booleans, arrays become string arrays, objects nest as bundles, and
        // everything else, numbers and JSON null included, is stored as its string form:
        // {"a":true,"b":["x"],"c":{"n":5}} gives a=true, b=[x], and c as a bundle holding n="5".
        Bundle restrictions = new Bundle();
        for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = values.get(key);
            if (value instanceof Boolean) {
                restrictions.putBoolean(key, (Boolean) value);
            } else if (value instanceof org.json.JSONArray) {
                String[] items = new String[((org.json.JSONArray) value).length()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = ((org.json.JSONArray) value).getString(i);
                }
                restrictions.putStringArray(key, items);
            } else if (value instanceof JSONObject) {
                restrictions.putBundle(key, restrictions((JSONObject) value));
            } else {
                restrictions.putString(key, String.valueOf(value));
            }
        }
        return restrictions;
    }

    static WebView.HitTestResult hitTest(String url) {
        // The constructor and setters of HitTestResult are not public, so they are called by
        // reflection.
        WebView.HitTestResult result = ReflectionHelpers.callConstructor(WebView.HitTestResult.class);
        ReflectionHelpers.callInstanceMethod(result, "setType", ReflectionHelpers.ClassParameter.from(int.class, WebView.HitTestResult.SRC_ANCHOR_TYPE));
        ReflectionHelpers.callInstanceMethod(result, "setExtra", ReflectionHelpers.ClassParameter.from(String.class, url));
        return result;
    }

    public static String describe(Intent intent) {
        // A null action prints as "null". For example, a VIEW intent with data u and component C
        // prints "android.intent.action.VIEW u to C"; extras follow as key=value, with nested
        // Intents in braces and object arrays through Arrays.toString.
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) s.append(" ").append(intent.getData());
        if (intent.getType() != null) s.append(" type ").append(intent.getType());
        if (intent.getComponent() != null) s.append(" to ").append(intent.getComponent().getClassName());
        if (intent.getPackage() != null) s.append(" package ").append(intent.getPackage());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                s.append(" ").append(key).append("=").append(value instanceof Intent ? "{" + describe((Intent) value) + "}"
                        : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return s.toString();
    }

    /** One message of the queue, in the form the page's bridge decodes. */
    static String decode(String message) {
        // A message starting with J is a script for the page, printed without the J.
        if (message.charAt(0) == 'J') {
            return "javascript " + message.substring(1);
        }
        // Any other message is read as a first character left unread, a keep-callback digit, the
        // status ordinal, a space, the callback id, a space and the payload. "S01 Camera1 sabc"
        // gives Status.values()[1], no "(kept)", and the payload abc once its leading s is
        // dropped.
        int space = message.indexOf(' ');
        int space2 = message.indexOf(' ', space + 1);
        PluginResult.Status status = PluginResult.Status.values()[Integer.parseInt(message.substring(2, space))];
        String payload = message.substring(space2 + 1);
        // A leading letter from the set snTFN is dropped as the payload's type mark; an empty
        // payload is left as it is.
        if (!payload.isEmpty() && "snTFN".indexOf(payload.charAt(0)) >= 0) {
            payload = payload.substring(1);
        }
        return "result " + message.substring(space + 1, space2) + " " + status + (message.charAt(1) == '1' ? " (kept)" : "") + " " + payload;
    }

    /** Prints what reached the page's side since the last report. */
    public static void report() {
        // Collects first, so anything still pending is printed too.
        collect();
        for (String line : take()) {
            out.println(line);
        }
    }

    /** What reached the page's side, taken off the list, one line each. */
    public static String joined() {
        // Each line is separated by a newline, and the list is emptied as with take().
        return String.join("\n", take());
    }

    /** What reached the page's side, taken off the list. */
    public static List<String> take() {
        // collect() runs first so pending output is included, and the list is then emptied so the
        // next call starts fresh.
        collect();
        List<String> lines = new ArrayList<>(page);
        page.clear();
        return lines;
    }
}
