/*
 * Base Cordova activity that sets up the app's WebView, opens the start page, and relays native
 * events to the web layer as JSON through the "NativeMessage" plugin. onCreate runs a fixed
 * sequence: it reads manifest metadata, appends the user-agent suffix, checks the WebView version,
 * applies the theme, and loads the launch URL plus any deep-link fragment. Shared or viewed files
 * are resolved to a name, MIME type, size and file path, then either stored in preferences (at
 * launch) or fired as a document event (on a new intent). A call-state listener is re-registered
 * on every resume and turns off-hook and idle transitions into "DIALING" and "IDLE" messages.
 * Other methods persist the light/dark choice, toggle FLAG_SECURE, colour the status bar, and
 * request the phone-state permission and call-screening role.
 */
package com.lansavia.nomad;

import android.Manifest;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lansavia.nomad.plugins.NativeMessagePlugin;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract so that subclasses can supply hooks such as updateStatusBar; all WebView access goes
 * through Cordova's appView, which exists only after init() in onCreate.
 */
public abstract class NomadActivity extends CordovaActivity {

    /**
     * Interface-style codes shared with the web layer; a stored style of 0 means "follow the
     * system", and getDarkModeState also returns 0 when the system night mode is undefined.
     */
    public static final int DARK_MODE_DISABLED = 1;
    public static final int DARK_MODE_ENABLED = 2;

    /**
     * Name of the private preferences file that holds "userInterfaceStyle".
     */
    public static final String APP_PREFS_KEY = "settings";
    public static final String PREF_USER_ASKED_CAMERA_ACCESS = "USER_ASKED_CAMERA_ACCESS";

    private static final String WEBVIEW_SYSTEM = "com.google.android.webview";
    private static final String WEBVIEW_CHROME_STABLE = "com.android.chrome";
    private static final String kNomadImportFileInfoKey = "com.nomad.file.importinfo";

    /**
     * Both are filled from manifest meta-data in populateRuntimeProperties and stay null if that
     * read fails.
     */
    protected String nomadScheme;
    protected String userAgentSuffix;

    private boolean webviewDebug = false;
    /**
     * With the default of -1, checkWebview passes for any version, including the -1 that
     * getWebviewVersion returns on failure.
     */
    private int webviewMinVersion = -1;

    /**
     * Guards addPhoneStateListener against registering twice; removePhoneStateListener clears it.
     */
    private boolean isPhoneStateListeningEnabled = false;

    private static final String TAG = "Nomad";

    private final int REQUEST_PERMISSION_PHONE_STATE = 1;
    private TelephonyManager telephonyManager;
    private TelephonyCallback telephonyCallback;

    /**
     * Set on off-hook so that a later idle state is reported only for a call that was actually
     * active.
     */
    boolean callStarted = false;
    /**
     * Exactly one of the two listeners is non-null: the TelephonyCallback form on Android S and
     * later, the PhoneStateListener form below it; both delegate to stateHandler.
     */
    private CallStateListener callStateListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new CallStateListener() {
        @Override
        public void onCallStateChanged(int state) {
            stateHandler(state);

        }
    } : null;

    private PhoneStateListener phoneStateListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            stateHandler(state);
        }
    } : null;

    /**
     * Registered in onCreate; requestCallScreeningPermission launches the role request through it.
     */
    private ActivityResultLauncher<Intent> callScreeningLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the application context is already set while Cordova
        // starts its plugins.
        ApplicationContext.setContext(getApplicationContext());
        super.onCreate(savedInstanceState);
        Log.d(TAG, "AppState: Create");
        // init() creates appView; the casts and every later step in this method depend on it.
        this.init();
        this.createPermissionLauncher();
        SystemWebView webView = (SystemWebView)this.appView.getView();
        SystemWebViewEngine engine = (SystemWebViewEngine)this.appView.getEngine();
        // Replaces Cordova's default chrome client on the WebView that the engine already holds.
        NomadSystemWebChromeClient chromeClient = new NomadSystemWebChromeClient(engine, this.cordovaInterface);
        webView.setWebChromeClient(chromeClient);

        // Must run before the user-agent, WebView-check and URL steps, because they read the
        // scheme, suffix and version values set here.
        this.populateRuntimeProperties();
        this.updateUserAgentString();
        // This is a static setting, so it applies to every WebView in the process, not just
        // appView.
        WebView.setWebContentsDebuggingEnabled(webviewDebug);

        // Needs the user-agent string, which is why it runs after the suffix has been applied;
        // only the Chrome/Chromium version number is read from it.
        this.checkWebview();
        updateActivityTheme();
        updateStatusBar();

        // The manager must exist before onResume, because removePhoneStateListener dereferences it
        // without a null check.
        this.createTelephonyManager();

        this.loadNomadURL();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // SEND covers shares from other apps and VIEW covers files opened with the app; the web
        // page has only just started loading, so the result is cached rather than fired as an
        // event.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            Log.d(TAG, "OnCreate: Handle SEND Intent.");
            handleSendData(intent, true);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AppState: Destroy");
        // Stops call-state callbacks before the activity and its WebView are torn down.
        this.removePhoneStateListener();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "AppState: Stop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "AppState: Pause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "AppState: Resume");

        // Removing first clears isPhoneStateListeningEnabled, so addPhoneStateListener retries
        // each time; this picks up a READ_PHONE_STATE grant made while the app was away.
        this.removePhoneStateListener();
        this.addPhoneStateListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            Log.d(TAG, "onResume: Handle SEND Intent.");
            // The page is already running here, so passing cache=false delivers the file as an
            // onFileImportEvent instead of storing it.
            handleSendData(intent, false);
        }
    }

    public void updateActivityTheme() {
        // Uses the stored preference; 0 resolves to the current system night mode.
        this.updateActivityTheme(this.getUserInterfaceStyle());
    }

    public void updateActivityTheme(int interfaceStyle) {
        int resultStyle =  getResultNativeScheme(interfaceStyle);
        // Any resolved value other than DARK_MODE_ENABLED, including 0 for an undefined night
        // mode, picks the light theme.
        setTheme((resultStyle == DARK_MODE_ENABLED) ? R.style.CustomActivityThemeNoActionBarDark : R.style.CustomActivityThemeNoActionBarLight);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes can arrive before init() has created appView, and
        // sendNativeMessage needs it.
        if (appView == null) {
            return;
        }
        updateActivityTheme();
        // Reports the system state, not the stored user preference, so the web layer sees the real
        // night-mode change; the value is sent as a string such as "2".
        int nativeMode = this.getDarkModeState();
        JSONObject obj = new JSONObject();
        try {
            obj.put("target","darkModeState");
            obj.put("value", String.valueOf(nativeMode));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.sendNativeMessage(obj);
    }

    public int getDarkModeState() {
        // Masks out the night bits of uiMode; any other bits in the field are ignored.
        switch (this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                return DARK_MODE_ENABLED;

            case Configuration.UI_MODE_NIGHT_NO:
                return DARK_MODE_DISABLED;
            default:
                return 0;
        }
    }

    public void handleAppearanceChange(int interfaceStyle){
        SharedPreferences sharedPreferences = getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Persists the choice so that getUserInterfaceStyle returns it on later launches; 0 means
        // "follow the system".
        editor.putInt("userInterfaceStyle", interfaceStyle);
        editor.apply();
        updateActivityTheme(interfaceStyle);
    }

    public void setSecureModeState(final int stateInt) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the value 1 turns secure mode on; every other value clears it.
                boolean secureMode = (stateInt==1 ?  true : false);
                Window window = getWindow();
                WindowManager windowManager = getWindowManager();

                int currentFlags = window.getAttributes().flags;

                // Returns early when the flag already matches the request, which skips the costly
                // re-attach below.
                if(secureMode && (currentFlags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                    return;
                }

                if(!secureMode && (currentFlags & WindowManager.LayoutParams.FLAG_SECURE) == 0){
                    return;
                }

                if(secureMode) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }

                // Removing and re-adding the attached decor view pushes the changed layout flags
                // to the live window; a window that is not yet attached picks up the flags when it
                // attaches.
                if(ViewCompat.isAttachedToWindow(window.getDecorView())) {
                    windowManager.removeViewImmediate(window.getDecorView());
                    windowManager.addView(window.getDecorView(), window.getAttributes());
                }
            }
        });
    }

    public int getUserInterfaceStyle(){
        // Stays 0 ("follow the system") when nothing has been stored or the read throws.
        int userUIStyle = 0;
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);
            userUIStyle = sharedPreferences.getInt("userInterfaceStyle", 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return userUIStyle;
    }

    public int getResultNativeScheme() {
        return  getResultNativeScheme(this.getUserInterfaceStyle());
    }

    public int getResultNativeScheme(int interfaceStyle){
        // A stored 0 defers to the system: it becomes 1 or 2, or 0 again if the night mode is
        // undefined.
        return interfaceStyle == 0 ? this.getDarkModeState() : interfaceStyle;
    }

    public int getDialogStyle() {
        // Only an explicit DARK_MODE_DISABLED selects the light dialog; 0 and 2 both select the
        // dark variant.
        return this.getResultNativeScheme() == DARK_MODE_DISABLED ? android.R.style.Theme_DeviceDefault_Light_Dialog : android.R.style.Theme_DeviceDefault_Dialog;
    }

    public int getDialogAlertStyle(){
        return this.getResultNativeScheme() == DARK_MODE_DISABLED ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : android.R.style.Theme_DeviceDefault_Dialog_Alert;
    }

    public String getNomadPath(Uri uri) {
        String scheme = getUrlScheme();
        String nomadPath = "";

        // A null URI or a foreign scheme yields "", so callers can append the result without
        // checking.
        if (uri == null || !scheme.equals(uri.getScheme())) {
            return nomadPath;
        }

        // do we need to remove the leading slash?
        String path = uri.getPath();
        if (path != null) {
            int len = path.length();
            // A path that is exactly "/" keeps its slash, matches neither "Configure" nor "", and
            // so returns "".
            if (len > 1 && path.charAt(0) == '/')
                path = path.substring(1);
        } else {
            return nomadPath;
        }

        // first assume it contains everything
        if (path.equals("Configure") || path.isEmpty()) {
            String query = uri.getQuery();
            if (query != null) {
                // split and check each parameter
                String url = "";
                String user = "";
                String sso = "";
                String ssl = "";
                String page = "";
                boolean is_page = false;

                // Values are taken as they stand after the prefix, without further decoding. Once
                // "page=" has been seen, any later parameter with an unknown prefix is joined back
                // onto page with "&".
                String[] queries = query.split("&");
                for (int i = 0; i < queries.length; ++i) {
                    if (queries[i].startsWith("username=")) {
                        user = queries[i].substring(9);
                    } else if (queries[i].startsWith("url=")) {
                        url = queries[i].substring(4);
                    } else if (queries[i].startsWith("sso=")) {
                        sso = queries[i].substring(4);
                    } else if (queries[i].startsWith("ssl=")) {
                        ssl = queries[i].substring(4);
                    } else if (queries[i].startsWith("page=")) {
                        is_page = true;
                        page = queries[i].substring(5);
                    } else if (is_page) {
                        // each part of the URL page should be separate as it is passed here, but add in case it is not
                        page += "&" + queries[i];
                    }
                }

                // Example: query "url=a.b&username=user1&page=x&y=1" gives url "a.b", user "user1"
                // and page "x&y=1", which builds "#Configure/a.b/user1/x%26y%3D1///" because the
                // empty sso and ssl leave empty segments. With no url, user or page, the result is
                // "".
                if (user.length() > 0 || url.length() > 0 || page.length() > 0) {
                    nomadPath = "#Configure";
                    nomadPath += "/" + Uri.encode(url);
                    nomadPath += "/" + Uri.encode(user);
                    nomadPath += "/" + Uri.encode(page);
                    nomadPath += "/" + Uri.encode(sso);
                    nomadPath += "/" + Uri.encode(ssl);
                    nomadPath += "/";
                }
            }
        }

        return nomadPath;
    }

    public void sendNativeMessage(JSONObject message){
        // Looks the plugin up by its registered name on every call, so appView must already exist.
        NativeMessagePlugin nativeMessagePlugin = (NativeMessagePlugin) this.appView.getPluginManager().getPlugin("NativeMessage");
        nativeMessagePlugin.sendPluginResult(message);
    }


    /**Combines TelephonyCallback with its call state listener interface
     * so the callback can be implemented as an anonymous class.*/
    private static abstract class CallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener{
        @Override
        public abstract void onCallStateChanged(int state);
    }

    /** Maps telephony call states to "DIALING"/"IDLE" events sent to the web layer.*/
    private void stateHandler(int state){
        Log.d(TAG, "onCallStateChanged, state: " + state);
        String nomadState = null;
        // Example: ringing then idle (a missed call) sends nothing, while off-hook then idle sends
        // "DIALING" followed by "IDLE".
        switch(state){
            // Incoming ringing is ignored, and it leaves callStarted unchanged.
            case TelephonyManager.CALL_STATE_RINGING:
                break;
            case (TelephonyManager.CALL_STATE_OFFHOOK):
                callStarted = true;
                nomadState = "DIALING";
                break;
            case (TelephonyManager.CALL_STATE_IDLE):
                // Reports idle only once per call; repeated idle states after the first are
                // dropped.
                if(callStarted) {
                    callStarted = false;
                    nomadState = "IDLE";
                }
                break;
        }

        if ( nomadState != null ) {

            Log.d(TAG, "PhoneStateListener sending " + nomadState + " event");
            try {

                JSONObject call = new JSONObject();
                // The web layer always receives a one-element "calls" array with the fixed id "1".
                call.put("id", "1");
                call.put("state", nomadState);

                JSONArray calls = new JSONArray();
                calls.put(call);

                JSONObject obj = new JSONObject();
                obj.put("target", "telephony");
                obj.put("calls", calls);
                sendNativeMessage(obj);
            } catch (  JSONException  e ){
                Log.d(TAG, "Error: " + e.getMessage());
            }
        }
    }

    private void createTelephonyManager() {
        // Created once here and fetched again in addPhoneStateListener.
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void populateRuntimeProperties() {
        Resources resources = this.getResources();
        AssetManager assetManager = resources.getAssets();

        try {
            Context context       = getApplicationContext();
            // GET_META_DATA is needed, otherwise appInfo.metaData is not filled in.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            nomadScheme = appInfo.metaData.getString("scheme.prefix");
            userAgentSuffix = appInfo.metaData.getString("user.agent.suffix");
            webviewDebug = appInfo.metaData.getBoolean("webview.debug");
            // Bundle.getInt returns 0 when the key is absent, and that 0 then replaces the -1
            // default.
            webviewMinVersion = appInfo.metaData.getInt("webview.minVersion");
        }
        catch(PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Failed to read metadata from manifest");
        }
    }

    private void checkWebview() {
        // check if we have an updated javascript context or not
        int webview_version = this.getWebviewVersion();
        // Example: a minimum of 80 with a detected version of 75 falls through and shows the
        // update dialog; equal or higher versions return with nothing shown.
        if (webview_version >= this.webviewMinVersion)
            return;

        // Names the package that the store links below will open.
        final String webviewToUpdate = getWebViewPackage();

        final Resources resources = getResources();
        int titleId = getAppResource("webview_unsupported", "string");
        int messageId = getAppResource("webview_update", "string");
        int ver_min = this.webviewMinVersion;
        int ver_cur = webview_version;

        // The title and the message both receive a display name resolved through getAppResource,
        // chosen by whether the provider is the system WebView or Chrome.
        String title = resources.getString(titleId, webviewToUpdate.equals(WEBVIEW_SYSTEM) ?
                                                    resources.getString(getAppResource("webview", "string")) :
                                                    resources.getString(getAppResource("chrome", "string")));
        // The format arguments are, in order, the display name, the required minimum version and
        // the detected version.
        String str = resources.getString(messageId, webviewToUpdate.equals(WEBVIEW_SYSTEM) ?
                                                    resources.getString(getAppResource("webview", "string")) :
                                                    resources.getString(getAppResource("chrome", "string")), ver_min, ver_cur);
        final SpannableString message = new SpannableString(str);
        // Turns any URLs in the message into links; they only become tappable once the movement
        // method is set after show().
        Linkify.addLinks(message, Linkify.ALL);

        final NomadActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built on the UI thread, since checkWebview may be called from any caller.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Tries the store app first and falls back to the store web
                                    // page when no activity handles market: URIs.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + webviewToUpdate)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + webviewToUpdate)));
                                }
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { /* do nothing */ }})
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .create();
                // show() is what creates the message view, so the findViewById call on the next
                // line only works after it.
                dialog.show();
                ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    private void updateUserAgentString() {
        // An empty suffix leaves the user agent untouched; otherwise it is appended after a single
        // space.
        if (!this.getUserAgentSuffix().equals("")) {
            WebSettings settings = ((WebView) (this.appView.getView())).getSettings();
            settings.setUserAgentString(settings.getUserAgentString() + " " + userAgentSuffix);
        }
    }

    private void loadNomadURL() {
        // launchUrl comes from Cordova's configuration; a matching deep link adds a fragment such
        // as "#Configure/...".
        String startUrl = this.launchUrl;

        String scheme = this.getUrlScheme();
        Intent intent = this.getIntent();
        Uri    uri = intent.getData();

        // check if we have a nomad view URI scheme
        if (uri != null && scheme.equals(uri.getScheme())) {
            startUrl += this.getNomadPath(uri);
        }

        Log.d(TAG, "redirecting application to " + startUrl);

        // Calls Cordova's loadUrl directly through super.
        super.loadUrl(startUrl);
    }

    private void addPhoneStateListener(){
        // Already registered: registering again would duplicate every callback.
        if(isPhoneStateListeningEnabled) {
            return;
        }

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without READ_PHONE_STATE the callback is not registered and the flag stays false, so
            // the next resume tries again.
            if(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.registerTelephonyCallback(this.getMainExecutor(), callStateListener);
                isPhoneStateListeningEnabled = true;
            }
        } else {
            // Below Android S no runtime permission check happens here before listening.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            isPhoneStateListeningEnabled = true;
        }
    }

    private void removePhoneStateListener(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Runs even if nothing was registered, and always resets the flag.
            telephonyManager.unregisterTelephonyCallback(callStateListener);
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        isPhoneStateListeningEnabled = false;
    }

    protected String getUrlScheme() {
        return this.nomadScheme;
    }

    protected String getUserAgentSuffix() {
        return this.userAgentSuffix;
    }

    void handleSendData(Intent intent, final boolean cache) {
        // Sources are tried in order: the EXTRA_STREAM extra, then the first ClipData item, then
        // the intent's data URI.
        Uri data = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (data == null) {
            ClipData clipdata = intent.getClipData();
            if (clipdata != null)
                data = clipdata.getItemAt(0).getUri();

            if (data == null)
                data = intent.getData();
        }

        // currently only need the READ_* permissions
        if (data != null && data.getScheme().equals("content") ||
                (data != null && data.getScheme().equals("file"))) {
            // Only content: and file: URIs get this far; any other scheme, or no URI at all, is
            // ignored.
            final String[] perms = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
            final Uri fileSrc = data;
            final NomadActivity self = this;

            // A temporary plugin gives PermissionHelper a callback target, and handling resumes
            // from that callback once the request completes.
            CordovaPlugin plugin = new CordovaPlugin() {
                @Override
                public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                // Filters out permission results meant for other requests; 1001 is the code used
                // below.
                if (requestCode != 1001) {
                    // not the request issued below
                    return;
                }

                    self.handleSendDataWithPermission(fileSrc, cache);
                }
            };
            // PermissionHelper needs the plugin's cordova interface to issue and route the
            // request.
            plugin.cordova = this.cordovaInterface;

            // When the permission is already held, the file is handled at once without a round
            // trip.
            if (!PermissionHelper.hasPermission(plugin, perms[0])) {
                PermissionHelper.requestPermissions(plugin, 1001, perms);
            } else {
                this.handleSendDataWithPermission(data, cache);
            }
        }
    }

    private void handleSendDataWithPermission(final Uri data, final boolean cache) {
        try {
            // file: URIs that point inside the app's own data directory are dropped before any
            // reading takes place.
            if ("file".equals(data.getScheme()) && isInAppDataDir(data.getPath()))
                return;

            long size = getFileSize(data);

            // A size of 0, which getFileSize also returns when no size could be found, ends
            // handling with nothing stored or sent.
            if (size == 0)
                return;

            JSONObject obj = new JSONObject();

            obj.put("fileName", getFileName(data));
            obj.put("fileMimeType", getFileTypeFromUri(data));
            obj.put("fileSize", size);

            // On both branches fileUrl is omitted when path resolution throws, but the name, type
            // and size are still delivered.
            if(cache){
                try {
                    obj.put("fileUrl", resolveNativePath(data));
                } catch (Exception e) {
                    Log.e(TAG, "Exception" + e);
                }
                Log.v(TAG, "handleSendData: " + obj.toString());

                try {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Saved as a JSON string under the import key, and it replaces any earlier
                    // entry.
                    editor.putString(kNomadImportFileInfoKey, obj.toString());
                    editor.apply();
                } catch (Exception e) {
                    Log.e(TAG, "Exception" + e);
                }
            } else {
                try {
                    obj.put("fileUrl", resolveNativePath(data));
                } catch (Exception e) {
                    Log.e(TAG, "Exception" + e);
                }
                Log.v(TAG, "handleSendData: " + obj.toString());

                // Injects the JSON literally into a javascript: URL, which fires onFileImportEvent
                // on the document.
                super.loadUrl("javascript:cordova.fireDocumentEvent('onFileImportEvent'," + obj.toString() + ")");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String resolveNativePath(Uri uri) throws IOException {
        // Returns either a filesystem path, the GET_PATH_ERROR_ID marker, or "cloud" for content
        // that must be downloaded first.
        String path = FilePath.getPath(getApplicationContext(), uri);
        if (path == FilePath.GET_PATH_ERROR_ID) {
            // Every failure is reported as an IOException, with a numeric code in the message
            // text: 0 for unresolvable, 1 for cloud.
            String message = "code: 0" +
                    " message: Unable to resolve filesystem path.";

            throw new IOException(message);
        } else if (path.equals("cloud")){
            String message = "code: 1" +
                    " message: Files from cloud cannot be resolved to filesystem, download is required.";

            throw new IOException(message);
        } else if (isInAppDataDir(path)) {
            // Paths inside the app's data directory are refused here too, so URIs that are not
            // file: cannot expose it either.
            String message = "code: 0" +
                    " message: Unable to resolve filesystem path.";

            throw new IOException(message);
        }
        Log.d("[FilePath]: ", "Filepath: " + path);
        // Callers receive a file: URL built from the resolved absolute path.
        return "file://" + path;
    }

    private boolean isInAppDataDir(String path) {
        // Null, like the IOException case below, counts as "inside", so uncertain paths are
        // refused.
        if (path == null) {
            return true;
        }
        try {
            // Canonical forms resolve ".." segments and symlinks, so a path such as
            // dataDir/../app/x is compared after resolution.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            // The separator prevents prefix clashes: with data dir "/d/app", "/d/app2/f" is
            // outside but "/d/app/f" is inside.
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private String getFileName(Uri uri){
        String ret = "";
        String scheme = uri.getScheme();

        // For file: URIs the last path segment is the name; other schemes leave "".
        if (scheme.equals("file")) {
            ret = uri.getLastPathSegment();
        }
        else if (scheme.equals("content")) {

            // Columns are tried in order: the generic display name, then the image column, then
            // the video column, stopping at the first that is not empty.
            ret = contentUriFilename(uri, OpenableColumns.DISPLAY_NAME);

            if(ret.isEmpty()){
                ret = contentUriFilename(uri, MediaStore.Images.Media.DISPLAY_NAME);
            }

            if(ret.isEmpty()){
                ret = contentUriFilename(uri, MediaStore.Video.Media.DISPLAY_NAME);
            }

            if(ret.isEmpty()){
                try {
                    String type = getContentResolver().getType(uri);
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                    // As a last resort a name is derived from the MIME type, for example
                    // "unknown.pdf" for application/pdf, or plain "unknown".
                    ret = extension != null ? "unknown." + extension : "unknown";
                } catch (Exception e) {
                    ret = "unknown";
                }
            }
        }
        return  ret;
    }

    private String contentUriFilename(Uri uri, String filenamePartWhichIsNeeded){
        String ret = "";
        try {
            // A null cursor, an empty cursor or a missing column all throw inside this block and
            // end up as "".
            Cursor returnCursor = getContentResolver().query(uri, new String[] { filenamePartWhichIsNeeded }, null, null, null);
            /*
             * Get the column index of the requested data,
             * move to the first row in the Cursor and read it.
             */
            try {
                // moveToFirst is not checked; an empty cursor makes getString throw, which the
                // outer catch absorbs.
                returnCursor.moveToFirst();
                int sizeIndex = returnCursor.getColumnIndexOrThrow(filenamePartWhichIsNeeded);
                ret = returnCursor.getString(sizeIndex);
            } finally {
                returnCursor.close();
            }
        } catch (Exception e){
        }
        // A provider may hold a null value in the column.
        return ret == null ? "" : ret;
    }

    private String getFileTypeFromUri(Uri uri) {
        String mimeType = null;

        // content: URIs ask the provider; other schemes map the lower-cased URL extension through
        // MimeTypeMap.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        if (mimeType == null) {
            // This second guess is based on the URI text when the first lookup fails.
            mimeType = HttpURLConnection.guessContentTypeFromName(uri.toString());
        }

        if (mimeType == null) {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (fileExtension != null && !fileExtension.isEmpty()) {
                mimeType = "application/" + fileExtension;
            } else {
                mimeType = "application/*";
            }
        }

        return mimeType;
    }

    private long getFileSize(Uri uri) {
        long size = 0;
        String scheme = uri.getScheme();

        // For file: URIs File.length() is used, which is 0 for a missing file.
        if (scheme.equals("file")) {
            File file = new File(uri.getPath());
            size = file.length();
        }
        else if (scheme.equals("content")) {
            // Same column fallback order as getFileName; a size of 0 counts as "not found".
            size = contentUriFileSize(uri, OpenableColumns.SIZE);

            if(size == 0){
                size = contentUriFileSize(uri, MediaStore.Images.Media.SIZE);
            }

            if(size == 0){
                size = contentUriFileSize(uri, MediaStore.Video.Media.SIZE);
            }

            if(size == 0) {
                try {
                    ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
                    // Reads the size from an opened descriptor; getStatSize reports -1 when the
                    // size is unknown, and -1 is not treated as 0 by callers.
                    size = fd.getStatSize();
                    Log.v(TAG, "size from ParcelFileDescriptor = " + size);
                    fd.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return size;
    }

    private long contentUriFileSize(Uri uri, String filenamePartWhichIsNeeded){
        long size = 0;
        try {
            Cursor returnCursor = getContentResolver().query(uri, new String[] { filenamePartWhichIsNeeded }, null, null, null);
            /*
             * Get the column index of the requested data,
             * move to the first row in the Cursor and read it.
             */
            try {
                // Any failure, such as no cursor, no row or no column, leaves size at 0.
                returnCursor.moveToFirst();
                int sizeIndex = returnCursor.getColumnIndexOrThrow(filenamePartWhichIsNeeded);
                size = returnCursor.getLong(sizeIndex);
            } finally {
                returnCursor.close();
            }
        } catch (Exception e){

        }
        return size;
    }

    public void setStatusBarColor(Window window, final int colorId) {
        // setStatusBarColor only draws when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and the
        // translucent status flag is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(colorId, null));
        }
    }

    public void setStatusBarTextColor(Window window, final int colorId) {
        // assume there is a status bar to change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View view = window.getDecorView();
            int flags = view.getSystemUiVisibility();
            // A dark background clears the light-status-bar flag so the icons are drawn light; a
            // light background sets it so they are drawn dark.
            if (isColorDark(this.getResources().getColor(colorId, null))) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Empty here; onCreate calls it after the theme is applied so that subclasses can style the
     * bar.
     */
    protected void updateStatusBar() {
    }

    @SuppressWarnings("deprecation")
    public String getWebViewPackage() {
        String webview = WEBVIEW_SYSTEM;

        // From API 26 the platform reports the active WebView provider; API 24 and 25 are assumed
        // to use Chrome, and earlier levels the system WebView.
        if (Build.VERSION.SDK_INT >= 26) {
            WebView systemWebView = (WebView)this.appView.getView();

            PackageInfo providerInfo = WebView.getCurrentWebViewPackage();
            webview = providerInfo.packageName;
        } else if (Build.VERSION.SDK_INT < 24) {
            webview = WEBVIEW_SYSTEM;
        } else {
            webview = WEBVIEW_CHROME_STABLE;
        }
        return webview;
    }

    public int getWebviewVersion() {
        int version = -1;

        try {
            String userAgentString = ((WebView)(this.appView.getView())).getSettings().getUserAgentString();

            // Takes the major number after "Chrome/" or "Chromium/", which must be followed by a
            // dot; for example "Chrome/90.1" gives 90.
            Pattern p = Pattern.compile("Chrom(?:e|ium)\\/([0-9]+)\\.");

            Matcher matcher = p.matcher(userAgentString);

            // No match keeps -1, and so does any exception, such as a missing view.
            if (matcher.find()) {
                version =  Integer.parseInt(matcher.group(1), 10);
            }
        } catch(Exception e) {
            Log.d(TAG, "Error: " + e.getMessage());
        }

        return version;
    }


    public int getAppResource(String name, String type) {
        Context context = getApplicationContext();
        // Looks the resource up by name in the app package; getIdentifier returns 0 when it does
        // not exist.
        return getResources().getIdentifier(name, type, context.getPackageName());
    }

    private boolean isColorDark(int color) {
        // Weighted perceived brightness from 0 to 255: white gives 255 (light), pure red about 125
        // (dark), pure green about 212 (light) and pure blue about 66 (dark).
        double darkness = Math.sqrt(Color.red(color)* Color.red(color) *0.241  +Color.green(color) * Color.green(color) *0.691
                +Color.blue(color) * Color.blue(color)*0.068);
        if(darkness < 130) { // It's a dark color
            return true;
        } else { // It's a light color
            return false;
        }
    }

    public void requestCallerIdPermissions() {
        // When a rationale is due, the settings screen opens and the role request starts as well;
        // otherwise only the runtime request is made, and the role request waits for
        // onRequestPermissionsResult.
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                openAppSettings();
                requestCallScreeningPermission();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_PHONE_STATE);
            }
        } else {
            requestCallScreeningPermission();
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, REQUEST_PERMISSION_PHONE_STATE);
    }

    /**
     * Prompts user for required permissions.
     */
    public void openSettings(){
        // Unlike requestCallerIdPermissions, this requests the call-screening role on every path,
        // even while the permission request is still pending.
        if ( ContextCompat.checkSelfPermission( this , Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                openAppSettings();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_PHONE_STATE);
            }
        }
        requestCallScreeningPermission();
    }

    private void createPermissionLauncher() {
        // Must be registered during onCreate, because activity-result launchers cannot be
        // registered once the activity has started; the result is ignored.
        callScreeningLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_PERMISSION_PHONE_STATE:
                // Continues only for this activity's phone-state request when its first result is
                // a grant; denials and other codes stop here.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
                break;
            default:
                return;
        }
        requestCallScreeningPermission();
    }

    private void requestCallScreeningPermission() {
        // The role API exists from Android Q; the request is launched only while the role is not
        // yet held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) getSystemService(Context.ROLE_SERVICE);
            if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
                callScreeningLauncher.launch(intent);
            }
        }
    }
}
