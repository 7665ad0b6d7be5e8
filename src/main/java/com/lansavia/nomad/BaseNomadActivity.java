/*
 * Hosts the app's Cordova web view and connects it to Android. onCreate sets everything up in
 * order: crash notice, a chrome client with an emptied temp directory, cache policy, settings from
 * manifest meta-data, user agent, a minimum WebView version check, theme and status bar. It then
 * loads the launch URL, possibly with a Configure fragment built from a deep link. Shared or
 * viewed files become JSON metadata, which is stored in preferences at creation or fired as a page
 * event later. Call state comes from a telephony callback (API 31+) or a legacy listener.
 * Listeners are re-registered in onResume and released in onDestroy, and DIALING/IDLE changes go
 * to the page through the NativeMessage plugin.
 */
package com.lansavia.nomad;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.lansavia.nomad.plugins.NativeMessagePlugin;

import io.sentry.android.core.AndroidLogger;
import io.sentry.android.core.SentryAndroid;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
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

import roles.RoleHelper;

import app.callerid.support.ActivityCallStateListener;
import app.callerid.support.CameraFileChromeClient;
import app.callerid.support.LegacyPhoneStateListener;
import app.callerid.support.RenderProcessClient;
import support.CrashNoticeRunnable;
import support.SentryOptionsConfiguration;
import app.callerid.support.ShowConfirmDialogTask;
import app.callerid.support.UriPermissionPlugin;

import app.core.AppContextHolder;

/**
 * Abstract base for the app's Cordova activities. A granted role request relaunches
 * SugarNomadActivity in particular, and the rest of the shared lifecycle lives here.
 */
public abstract class BaseNomadActivity extends CordovaActivity {

    /**
     * Starts as false and is overwritten in onCreate from the "webview.debug" manifest meta-data;
     * it decides whether WebView remote debugging is enabled.
     */
    public boolean webViewDebug = false;
    /**
     * Starts as -1, but onCreate replaces it with the "webview.minVersion" meta-data.
     * Bundle.getInt gives 0 when the key is absent, so the dialog then shows only when the Chrome
     * version can't be parsed (major -1).
     */
    public int webViewMinVersion = -1;
    /**
     * URI scheme for deep links, read in onCreate. It stays null until then, and
     * buildConfigureSuffix dereferences it, so that method needs onCreate to have run.
     */
    public String schemePrefix;
    /**
     * Text appended after a space to the WebView user agent, read from "user.agent.suffix"
     * meta-data in onCreate.
     */
    public String userAgentSuffix;

    // for modern Android we use this
    public final ActivityCallStateListener telephonyCallback;
    /**
     * First assigned in onCreate and reassigned in onResume. onResume and onDestroy dereference it
     * to unregister listeners before doing anything else, so it must be set before either of them
     * runs.
     */
    public TelephonyManager telephonyManager;

    // for old deprecated Android we use this
    @SuppressWarnings("deprecation")
    public final LegacyPhoneStateListener phoneStateListener;

    // track call state - dialing/hangup
    public boolean callDialing = false;

    // Activity Result launcher for the role request
    public ActivityResultLauncher<Intent> roleLauncher;

    /**
     * Exactly one of the two listeners is built, chosen by API level; the other stays null.
     * onResume and onDestroy branch on the same SDK_INT >= S test, so they only touch the non-null
     * one.
     */
    public BaseNomadActivity() {
        // Android 12.* (API Level 31) - registers for call state event monitor
        telephonyCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new ActivityCallStateListener(this) : null;

        // Android 11 and earlier
        phoneStateListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? new LegacyPhoneStateListener(this, 1) : null;
    }

    /**
     * Converts raw call states into page events using callDialing as one bit of memory. OFFHOOK
     * sets the flag and sends DIALING. A later IDLE clears it and sends IDLE once. An IDLE with no
     * preceding OFFHOOK, and any other state such as RINGING, send nothing. The message is
     * {"target":"telephony","calls":[{"id":"1","state":...}]}, with the id always "1".
     */
    public static void handleCallState(BaseNomadActivity activity, int state) {
        String eventState = null;

        Logger.logInfo("Nomad", "onCallStateChanged, state: " + state);
        switch (state) {
            // CALL_STATE_OFFHOOK means that a call is actually active.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                activity.callDialing = true;
                eventState = "DIALING";
                break;

            // only report IDLE after a call has been active
            case TelephonyManager.CALL_STATE_IDLE:
                if (activity.callDialing) {
                    activity.callDialing = false;
                    eventState = "IDLE";
                }
                break;
        }

        if (eventState != null) {
            Logger.logInfo("Nomad", "PhoneStateListener sending " + eventState + " event");
            try {
                JSONObject callData = new JSONObject();
                callData.put("id", "1");
                callData.put("state", eventState);

                JSONArray arr = new JSONArray();
                arr.put(callData);

                JSONObject message = new JSONObject();
                message.put("target", "telephony");
                message.put("calls", arr);
                activity.sendNativeMessage(message);
            } catch (JSONException e) {
                Logger.logInfo("Nomad", "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Asks the content provider for the SIZE column of the first row. Any failure gives 0: a null
     * cursor (the NullPointerException is caught), an empty result or a missing column. Callers
     * read 0 as "unknown".
     */
    public final long queryFileSize(Uri uri) {
        long result = 0;
        try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.SIZE }, null, null, null)) {
            cursor.moveToFirst();
            int sizeIndex = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
            result = cursor.getLong(sizeIndex);
        } catch (Exception ignore) {
        }

        return result;
    }

    /**
     * Same pattern as queryFileSize, but for DISPLAY_NAME. A failure or a null column yields "",
     * never null.
     */
    public final String queryDisplayName(Uri uri) {
        String result = "";
        try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            cursor.moveToFirst();
            int displayNameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
            result = cursor.getString(displayNameIndex);
        } catch (Exception ignore) {
        }

        // A provider may hold a null value in the column.
        return result == null ? "" : result;
    }

    /**
     * Get Resource Id
     * 
     * This method allows dynamic access to Android Resources in this app.
     * 
     * @param name - name of resource 
     * @param type - type of resource
     * @return Resource Id
     */
    public final int getResourceId(String name, String type) {
        // Looks a resource up by name at run time. getIdentifier returns 0 when no such resource
        // exists in this package.
        Context context = getApplicationContext();
        return getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Get Ui Mode Style
     * 
     * @return Ui Mode Style
     */
    public final int getUiModeStyle() {
        // Returns AppCompatDelegate night constants, so the result can be compared with the stored
        // userInterfaceStyle preference. An undefined night mode gives 0, the same value that
        // means "no stored preference".
        Configuration configuration = getResources().getConfiguration();
        int currentMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                return AppCompatDelegate.MODE_NIGHT_YES;
            case Configuration.UI_MODE_NIGHT_NO:
                return AppCompatDelegate.MODE_NIGHT_NO;
            default:
                return 0;
        }
    }

    /**
     * The dialog theme for the stored userInterfaceStyle, else the system mode: light only when
     * night mode is off.
     */
    public int getDialogStyle() {
        // A stored 0 means no user choice, so the system mode is used. A system mode of 0
        // (undefined) is not MODE_NIGHT_NO, so it yields the dark dialog theme.
        int userTheme = getSharedPreferences("settings", MODE_PRIVATE).getInt("userInterfaceStyle", 0);
        int mode = userTheme != 0 ? userTheme : getUiModeStyle();
        return mode == AppCompatDelegate.MODE_NIGHT_NO ? android.R.style.Theme_DeviceDefault_Light_Dialog : android.R.style.Theme_DeviceDefault_Dialog;
    }

    /**
     * The uri must carry a scheme, since it is dereferenced at once. "file" URIs use the last path
     * segment. "content" URIs query the provider's display name up to three times before falling
     * back. Any other scheme returns "".
     */
    public final String getFileName(Uri uri) {
        String fileName = "";
        String scheme = uri.getScheme();

        if (scheme.equals("file")) {
            fileName = uri.getLastPathSegment();
        } else if (scheme.equals("content")) {
            fileName = queryDisplayName(uri);
            if (fileName.isEmpty()) {
                fileName = queryDisplayName(uri);
            }
            if (fileName.isEmpty()) {
                fileName = queryDisplayName(uri);
            }

            // Generate unknown.* name
            if (fileName.isEmpty()) {
                String contentType = "";
                try {
                    ContentResolver contentResolver = getContentResolver();
                    // getType may return null or throw. Both leave the type without a known
                    // extension, so the name becomes plain "unknown".
                    contentType = contentResolver.getType(uri);
                } catch (Exception ignore) {
                }

                // The name is built from the MIME type's usual extension, e.g. image/png gives
                // "unknown.png"; a type without one gives "unknown".
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                fileName = extension != null ? "unknown." + extension : "unknown";
            }
        }

        return fileName;
    }

    /**
     * "file" URIs use File.length, which is 0 for a missing file. "content" URIs try the cursor
     * size up to three times, then the descriptor's stat size. The stat size can be -1 when the
     * provider cannot report a size. Other schemes give 0, which makes sendFileData drop the file.
     */
    public final long getFileSize(Uri uri) {
        long result = 0;
        String scheme = uri.getScheme();

        if (scheme.equals("file")) {
            File myFile = new File(uri.getPath());
            result = myFile.length();
        } else if (scheme.equals("content")) {
            result = queryFileSize(uri);
            if (result == 0) {
                result = queryFileSize(uri);
            }
            if (result == 0) {
                result = queryFileSize(uri);
            }
            if (result == 0) {
                try {
                    ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
                    result = fd.getStatSize();
                    Logger.logDebug("Nomad", "size from ParcelFileDescriptor = " + result);
                    fd.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public final String getMimeType(Uri uri) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(uri.toString());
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

    public final String buildConfigureSuffix(Uri uri) {
        StringBuilder urlSuffix = new StringBuilder();
        boolean altPage = false;
        String username = "";
        String url = "";
        String sso = "";
        String ssl = "";
        String page = "";

        if (!schemePrefix.equals(uri.getScheme())) {
            return urlSuffix.toString();
        }

        String strUriPath = uri.getPath();
        if (strUriPath == null) {
            return urlSuffix.toString();
        }

        if (strUriPath.length() > 1 && strUriPath.charAt(0) == '/') {
            strUriPath = strUriPath.substring(1);
        }

        if (!(strUriPath.equals("Configure") || strUriPath.isEmpty())) {
            return urlSuffix.toString();
        }

        String query = uri.getQuery();
        if (query == null) {
            return urlSuffix.toString();
        }

        String[] split = query.split("&");
        for (int i = 0; i < split.length; i++) {
            if (split[i].startsWith("username=")) {
                username = split[i].substring(9);
            } else if (split[i].startsWith("url=")) {
                url = split[i].substring(4);
            } else if (split[i].startsWith("sso=")) {
                sso = split[i].substring(4);
            } else if (split[i].startsWith("ssl=")) {
                ssl = split[i].substring(4);
            } else if (split[i].startsWith("page=")) {
                page = split[i].substring(5);
                altPage = true;
            } else if (altPage == true) {
                page += "&" + split[i];
            }
        }

        if (username.length() > 0 || url.length() > 0 || page.length() > 0) {
            urlSuffix.append("#");
            urlSuffix.append("Configure/");
            urlSuffix.append(Uri.encode(url));
            urlSuffix.append("/");
            urlSuffix.append(Uri.encode(username));
            urlSuffix.append("/");
            urlSuffix.append(Uri.encode(page));
            urlSuffix.append("/");
            urlSuffix.append(Uri.encode(sso));
            urlSuffix.append("/");
            urlSuffix.append(Uri.encode(ssl));
            urlSuffix.append("/");
        }

        return urlSuffix.toString();
    }

    /**
     * Finds the shared file from EXTRA_STREAM, then the first ClipData item, then the intent data,
     * and only goes on for content or file URIs. Without READ_EXTERNAL_STORAGE it asks for it
     * under request code 1001 through a UriPermissionPlugin. That plugin holds the uri and the
     * fromOnCreate flag for the result; otherwise the data is sent at once.
     */
    public final void handleSendIntent(Intent intent, boolean fromOnCreate) {
        // Get the URI from the Intent.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            ClipData clip = intent.getClipData();
            if (clip != null) {
                // Assumes a non-null ClipData has at least one item.
                ClipData.Item imageItem = clip.getItemAt(0);
                uri = imageItem.getUri();
            }
            if (uri == null) {
                uri = intent.getData();
            }
        }
        if (uri != null) {
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT) || uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                String permissions[] = { Manifest.permission.READ_EXTERNAL_STORAGE };

                CordovaPlugin permissionPlugin = new UriPermissionPlugin(this, uri, fromOnCreate);
                permissionPlugin.cordova = cordovaInterface;

                if (!PermissionHelper.hasPermission(permissionPlugin, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionHelper.requestPermissions(permissionPlugin, 1001, permissions);
                } else {
                    sendFileData(uri, fromOnCreate);
                }
            }
        }
    }

    /**
     * Builds {fileName, fileMimeType, fileSize, fileUrl} and stops early when the size is 0. At
     * creation (fromOnCreate) the JSON is saved under "com.nomad.file.importinfo" in preferences.
     * Later intents fire it straight to the page as an onFileImportEvent document event. If
     * resolveFileUrl throws, fileUrl is simply left out.
     */
    public final void sendFileData(Uri uri, boolean fromOnCreate) {

        long size = getFileSize(uri);
        if (size == 0) {
            return;
        }

        try {
            JSONObject obj = new JSONObject();

            String filename = getFileName(uri);
            obj.put("fileName", filename);

            String mimeType = getMimeType(uri);
            obj.put("fileMimeType", mimeType);

            obj.put("fileSize", size);

            if (fromOnCreate) {
                try {
                    obj.put("fileUrl", resolveFileUrl(uri));
                } catch (Exception e) {
                    Logger.logError("Nomad", "Exception" + e);
                }

                try {
                    Logger.logDebug("Nomad", "handleSendData: " + obj.toString());
                    SharedPreferences settings = AppContextHolder.getPreferences(this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("com.nomad.file.importinfo", obj.toString());
                    editor.apply();

                } catch (Exception e) {
                    Logger.logError("Nomad", "Exception" + e);
                }
            } else {
                try {
                    obj.put("fileUrl", resolveFileUrl(uri));
                } catch (Exception e) {
                    Logger.logError("Nomad", "Exception" + e);
                }

                Logger.logDebug("Nomad", "handleSendData: " + obj.toString());
                super.loadUrl("javascript:cordova.fireDocumentEvent('onFileImportEvent',"+ obj.toString() + ")");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-applies the activity theme from the stored preference or the system mode, then tells the
     * page the new system mode. The "darkModeState" value is the system mode as a string ("1", "2"
     * or "0") and ignores any stored user preference. Nothing happens before appView exists.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (appView == null) {
            return;
        }

        int userTheme = 0;
        try {
            String STATE_VIEW_PREF_FILE = "settings";
            SharedPreferences settings = getSharedPreferences(STATE_VIEW_PREF_FILE, MODE_PRIVATE);
            userTheme = settings.getInt("userInterfaceStyle", 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        int mode = userTheme != 0 ? userTheme : getUiModeStyle();
        setTheme(mode == AppCompatDelegate.MODE_NIGHT_YES ? AppResources.style.CustomActivityThemeNoActionBarDark : AppResources.style.CustomActivityThemeNoActionBarLight);

        JSONObject action = new JSONObject();
        try {

            int modeStyle = getUiModeStyle();
            action.put("target", "darkModeState");
            action.put("value", String.valueOf(modeStyle));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendNativeMessage(action);
    }

    /**
     * Order matters here. appContext is set before super.onCreate and Sentry use it. init()
     * creates appView, which every later step dereferences. registerForActivityResult has to be
     * called during creation, before the activity is started.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        AppContextHolder.appContext = getApplicationContext();

        super.onCreate(savedInstanceState);

        SentryAndroid.init(AppContextHolder.appContext, new AndroidLogger(), new SentryOptionsConfiguration(AppContextHolder.appContext));
        Logger.logInfo("Nomad", "SENTRY check saved eventID in sentryCrash lastCrash");

        SharedPreferences preferences = AppContextHolder.appContext.getSharedPreferences("sentryCrash", Context.MODE_PRIVATE);
        String eventID = preferences.getString("lastCrash", null);
        Logger.logInfo("Nomad", "SENTRY showSentryCrashAlert for eventID: " + eventID);
        if (eventID != null) {
            // A crash event id saved under "lastCrash" in the "sentryCrash" preferences makes a
            // CrashNoticeRunnable run on the UI thread, which gets the id and these preferences.
            runOnUiThread(new CrashNoticeRunnable(eventID, this, preferences, 1));
        }

        Logger.logInfo("Nomad", "AppState: Create");

        init();

        // After the role dialog returns RESULT_OK, SugarNomadActivity is started with
        // NEW_TASK|CLEAR_TOP; any other result is ignored.
        roleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                // Bring the app back to the foreground and reload the current activity.
                Intent intent = new Intent(this, SugarNomadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        SystemWebView systemWebView = (SystemWebView) appView.getView();
        SystemWebViewEngine systemWebViewEngine = (SystemWebViewEngine) appView.getEngine();

        CameraFileChromeClient chromeClient = new CameraFileChromeClient(systemWebViewEngine);
        chromeClient.cordova = cordovaInterface;
        chromeClient.context = systemWebViewEngine.getView().getContext();
        // The chrome client gets a "tmp" directory under the app's external files dir. Each
        // creation deletes the plain files in it, or creates it if missing.
        File tmpDir = new File(chromeClient.context.getExternalFilesDir(null), "tmp");
        chromeClient.tmpDir = tmpDir;

        // start with an empty temporary directory
        if (tmpDir.exists()) {
            String[] tmpFiles = tmpDir.list();
            for (int i = 0; i < tmpFiles.length; i++) {
                new File(tmpDir, tmpFiles[i]).delete();
            }
        } else {
            tmpDir.mkdirs();
        }

        systemWebView.setWebChromeClient(chromeClient);

        // No-cache loading, together with clearCache here and in onStop and onDestroy, means pages
        // are not served from the WebView cache.
        systemWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            systemWebView.setWebViewRenderProcessClient(new RenderProcessClient());
        }

        ((SystemWebView) appView.getView()).clearCache(true);

        // read scheme.prefix and the other settings from the manifest meta-data
        try {
            Context context = getApplicationContext();

            PackageManager packageManager = context.getPackageManager();

            ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            // Missing keys give the Bundle defaults: null strings, false, 0. If the package lookup
            // fails, the fields keep their initial values.
            schemePrefix = bundle.getString("scheme.prefix");
            userAgentSuffix = bundle.getString("user.agent.suffix");
            webViewDebug = bundle.getBoolean("webview.debug");
            webViewMinVersion = bundle.getInt("webview.minVersion");

        } catch (PackageManager.NameNotFoundException e) {
            Logger.logInfo("Nomad", "Failed to read metadata from manifest");
        }

        // add user agent suffix
        if (!userAgentSuffix.equals("")) {
            WebSettings ws = ((WebView) appView.getView()).getSettings();
            ws.setUserAgentString(ws.getUserAgentString() + " " + userAgentSuffix);
        }

        WebView.setWebContentsDebuggingEnabled(webViewDebug);

        // check webview version
        int versionMajor = -1;
        try {
            String useragent = ((WebView) appView.getView()).getSettings().getUserAgentString();
            // Takes the major version after "Chrome/" or "Chromium/" in the user agent, e.g.
            // "Chrome/99.0" gives 99. With no match versionMajor stays -1.
            Pattern re = Pattern.compile("Chrom(?:e|ium)\\/([0-9]+)\\.");
            Matcher matcher = re.matcher(useragent);
            if (matcher.find()) {
                String version = matcher.group(1);
                versionMajor = Integer.parseInt(version, 10);
            }
        } catch (Exception e) {
            Logger.logInfo("Nomad", "Error: " + e.getMessage());
        }

        // The provider package falls back to "com.android.chrome" below API 26, where the current
        // WebView package can't be queried. Its name selects the "webview" or "chrome" string
        // resource. That name fills the title, and the message also gets the required and found
        // versions before links in it are made clickable.
        if (versionMajor < webViewMinVersion) {
            String packageName = "com.android.chrome";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                packageName = WebView.getCurrentWebViewPackage().packageName;
            }

            Resources resources = getResources();
            int title_id = getResourceId("webview_unsupported", "string");
            int msg_id = getResourceId("webview_update", "string");
            String webViewName = packageName.equals("com.google.android.webview") ? "webview" : "chrome";
            int provider_id = getResourceId(webViewName, "string");
            String provider = resources.getString(provider_id);
            String title = resources.getString(title_id, provider);
            String message = resources.getString(msg_id, provider, webViewMinVersion, versionMajor);

            SpannableString spannableMessage = new SpannableString(message);
            Linkify.addLinks(spannableMessage, Linkify.ALL);

            Context context = getApplicationContext();

            ShowConfirmDialogTask showAlert = new ShowConfirmDialogTask(this, this, title, spannableMessage, context, packageName);
            runOnUiThread(showAlert);
        }

        // ignore touches when overlay window is present
        ((WebView) appView.getView()).setFilterTouchesWhenObscured(true);

        // Same theme choice as onConfigurationChanged: the stored preference wins when non-zero,
        // and only MODE_NIGHT_YES selects the dark theme.
        int userTheme = 0;
        try {
            String STATE_VIEW_PREF_FILE = "settings";
            SharedPreferences settings = getSharedPreferences(STATE_VIEW_PREF_FILE, MODE_PRIVATE);
            userTheme = settings.getInt("userInterfaceStyle", 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        int mode = userTheme != 0 ? userTheme : getUiModeStyle();
        setTheme(mode == AppCompatDelegate.MODE_NIGHT_YES ? AppResources.style.CustomActivityThemeNoActionBarDark : AppResources.style.CustomActivityThemeNoActionBarLight);

        Window window = this.getWindow();
        int statusBarColorId = AppResources.color.status_bar_color;
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.setStatusBarColor(getResources().getColor(statusBarColorId, null));

        window = this.getWindow();
        statusBarColorId = AppResources.color.status_bar_color;
        int flags = window.getDecorView().getSystemUiVisibility();

        int color = getResources().getColor(statusBarColorId, null);
        // Pick dark or light status bar icons from the perceived brightness of the status bar colour.
        int grayValue = (int) Math.sqrt(0.241 * Color.red(color) * Color.red(color) + 0.691 * Color.green(color) * Color.green(color) + 0.068 * Color.blue(color) * Color.blue(color));
        boolean isBackgroundLight = grayValue >= 130;
        if (isBackgroundLight) {
            // set the status bar text color to black
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            // set the status bar text color to white
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);

        // onResume runs after onCreate and needs this value to unregister listeners.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Redirect the original load to use the launchUrl from config.xml
        String urlToLaunch = launchUrl;

        Intent intent = getIntent();
        Uri data = intent.getData();

        // A launch URI with the configured scheme extends launchUrl with the Configure fragment.
        // Other schemes leave it as it is.
        if (data != null) {
            String dataScheme = schemePrefix;
            if (dataScheme.equals(data.getScheme())) {
                urlToLaunch = urlToLaunch + buildConfigureSuffix(data);
            }
        }

        Logger.logInfo("Nomad", "redirecting application to " + urlToLaunch);
        super.loadUrl(urlToLaunch);

        // process SEND intents that were used to launch the app
        intent = getIntent();

        String action = intent.getAction();

        // SEND and VIEW are handled alike. The true flag means the file info is saved for the page
        // to read instead of firing an event.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            Logger.logInfo("Nomad", "OnCreate: Handle SEND Intent.");
            handleSendIntent(intent, true);
        }
    }

    // The final call you receive before your activity is destroyed.
    @Override
    public final void onDestroy() {
        // Releases whichever telephony listener was built for this API level, then clears the
        // WebView cache.
        Logger.logInfo("Nomad", "AppState: Destroy");

        // clean up telephony listeners
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyManager.unregisterTelephonyCallback(telephonyCallback);
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        ((SystemWebView) appView.getView()).clearCache(true);
        super.onDestroy();
    }

    // Called when the running activity receives a new Intent.
    @Override
    public final void onNewIntent(Intent intent) {
        // Intents arriving while running pass false, so the file info goes straight to the already
        // loaded page as an event.
        super.onNewIntent(intent);

        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            Logger.logInfo("Nomad", "onResume: Handle SEND Intent.");
            handleSendIntent(intent, false);
        }
    }

    // The system calls this method on all activities about to go into the background
    // as a precursor to being stopped or destroyed.
    @Override
    public final void onPause() {
        super.onPause();
        Logger.logInfo("Nomad", "AppState: Pause");
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 111 with its first permission granted leads on to the role request;
        // other codes just go to Cordova via super.
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestRoleIfNeeded();
            }
        }
    }

    // Re-registers the call state listener when the activity comes back to the foreground.
    @Override
    public final void onResume() {
        // Unregisters before registering so repeated resumes never leave a listener registered
        // twice. On API 31+ the callback is registered only with READ_PHONE_STATE granted; the
        // legacy listener is registered with no check.
        super.onResume();
        Logger.logInfo("Nomad","AppState: Resume");

        // clean up telephony listeners
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyManager.unregisterTelephonyCallback(telephonyCallback);
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // register telephony listeners
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

    // The activity is no longer visible (it is now "stopped")
    @Override
    public final void onStop() {
        ((SystemWebView) appView.getView()).clearCache(true);
        super.onStop();

        Logger.logInfo("Nomad", "AppState: Stop");
    }

    /**
     * Does nothing below API 29 or when the role is already held. Otherwise it launches the role
     * request through roleLauncher, which onCreate must have registered first.
     */
    public final void requestRoleIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
            if (!RoleHelper.isRoleHeld(roleManager)) {
                Intent roleRequestIntent = RoleHelper.createRoleRequestIntent(roleManager);
                roleLauncher.launch(roleRequestIntent);
            }
        }
    }

    public final String resolveFileUrl(Uri uri) throws IOException {
        String filePath = AppContextHolder.getFilePath(getApplicationContext(), uri);
        if (filePath == null) {
            throw new IOException("code: 0 message: Unable to resolve filesystem path.");
        }
        if (filePath.equals("cloud")) {
            throw new IOException("code: 1 message: Files from cloud cannot be resolved to filesystem, download is required.");
        }
        Logger.logInfo("[FilePath]: " , "Filepath: " + filePath);
        return "file://" + filePath;
    }

    /**
     * Looks up the "NativeMessage" plugin on every call and casts it. It needs appView to exist
     * and that plugin to be registered.
     */
    public final void sendNativeMessage(JSONObject action) {
        ((NativeMessagePlugin) super.appView.getPluginManager().getPlugin("NativeMessage")).sendEvent(action);
    }
}
