/*
 * Downloads files into an app-specific external cache folder, then opens or shares them with other
 * apps through a FileProvider content URI and a chooser that leaves out this app. execute
 * dispatches each script action, and every call, like onPause, first prunes cache entries older
 * than two minutes. Download actions are saved in the pending fields, so onRequestPermissionResult
 * can replay them after the runtime permission prompt. Names from script are kept inside the cache
 * folder by resolveCacheFile unless an fsEntry full path is given. HEIC conversion is handed to
 * the Cordova thread pool.
 */
package com.lansavia.nomad.plugins;

import app.core.AppContextHolder;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.browser.DownloadCallback;
import support.FileDownloader;

import com.lansavia.nomad.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileViewerPlugin extends CordovaPlugin {
    /**
     * Callback of the latest download action, and the one onRequestPermissionResult answers
     * through. A second download started while the prompt is open replaces the first one's
     * callback.
     */
    public CallbackContext callbackContext;
    /**
     * Runtime permissions checked before each download; the constructor fixes them from the SDK
     * level.
     */
    public final String[] permissions;
    /**
     * Arguments of the download held over the permission prompt; they are replayed when
     * requestCode 0 comes back fully granted.
     */
    public JSONArray pendingArgs;
    /**
     * Either downloadFile or xhrDownloadFile; it picks which downloader the permission result
     * replays.
     */
    public String pendingAction;

    public FileViewerPlugin() {
        // On R and later only WAKE_LOCK is checked. Older levels also require
        // WRITE_EXTERNAL_STORAGE before hasPermisssion returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions = new String[] {
                Manifest.permission.WAKE_LOCK,
            };
        } else {
            permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WAKE_LOCK,
            };
        }
    }

    /**
     * Wraps intent in a system chooser that omits this app. Returns null when no other app can
     * handle it, and callers then report that no activity was found.
     */
    public final Intent createChooserIntent(Intent intent, String title) {
        // On R and later the chooser hides this app's launcher activity itself through
        // EXTRA_EXCLUDE_COMPONENTS, so no package query is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent i = Intent.createChooser(intent, title);
            Context context = cordova.getActivity().getApplicationContext();
            PackageManager pm = context.getPackageManager();
            String activityName = pm.getLaunchIntentForPackage(context.getPackageName()).resolveActivity(pm).getClassName();
            ComponentName self = new ComponentName(context.getPackageName(), activityName);
            i.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[] {self});
            return i;
        }

        String packageName = cordova.getActivity().getApplicationContext().getPackageName();
        Context context = cordova.getActivity().getApplicationContext();
        List<Intent> targetedShareIntents = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // Older levels build one copy of the intent per resolving package and skip this app's own
        // package.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        if (!resolveInfos.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                Intent targetedIntent = new Intent(intent);
                if (!resolveInfo.activityInfo.packageName.equalsIgnoreCase(packageName)) {
                    targetedIntent.setPackage(resolveInfo.activityInfo.packageName);
                    targetedShareIntents.add(targetedIntent);
                }
            }
        } else {
            return null;
        }

        // Only this app itself handles the intent.
        if (targetedShareIntents.isEmpty()) {
            return null;
        }
        // The first remaining target becomes the chooser's main intent and the rest become extra
        // targets. With handlers A, B and this app, A is the main intent and B the extra one.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);

        String key = Intent.EXTRA_INITIAL_INTENTS;
        // Q and later take the extra targets under EXTRA_ALTERNATE_INTENTS instead of
        // EXTRA_INITIAL_INTENTS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            key = Intent.EXTRA_ALTERNATE_INTENTS;
        }

        Parcelable[] intentArray = targetedShareIntents.toArray(new Parcelable[0]);
        chooserIntent.putExtra(key, intentArray);

        return chooserIntent;
    }

    /**
     * Removes the files older than cacheDuration milliseconds; 0 removes them all.
     */
    public final void cleanCacheDirectory(long cacheDuration) {
        File cacheDirectory = getCacheDirectory();
        if (cacheDirectory.isDirectory()) {
            String[] children = cacheDirectory.list();
            long currentTime = System.currentTimeMillis();
            // list() returns null on an I/O error, in which case nothing is removed.
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    File file = new File(cacheDirectory, children[i]);
                    // A failure on one entry is logged and the loop goes on with the rest.
                    try {
                        // The test is lastModified + cacheDuration <= now. With 120000 ms, a file
                        // written three minutes ago is removed and one written one minute ago
                        // stays. With 0, every file not dated in the future is removed.
                        if (file.lastModified() + cacheDuration <= currentTime) {
                            // The result of delete is not checked, and File.delete only removes a
                            // folder when it is empty.
                            file.delete();
                        }
                    } catch (Exception ex) {
                        Logger.logInfo("FileViewerPlugin", "Exception: " + ex);
                    }
                }
            }
        } else {
            // The download actions write into this folder, so create it when missing
            if (!cacheDirectory.mkdirs()) {
                Logger.logInfo("FileViewerPlugin", "Unable to create the folder: " + cacheDirectory.toString());
            }
        }
    }

    /**
     * Reads fileName, outputFileName, quality and deleteAfterConvert from the first argument
     * object and queues a JpegConvertTask. That task answers the callback unless the SDK is too
     * old or the file is missing.
     */
    public final void convertHeic(JSONArray inputArray, final CallbackContext callbackContext) throws JSONException {
        // The conversion is refused at once below P.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            callbackContext.error("Convert image not supported.");
            return;
        }
        JSONObject inputObject = inputArray.getJSONObject(0);
        String sourceImagePath = inputObject.getString("fileName");
        final String destImagePath = inputObject.getString("outputFileName");
        // quality arrives as a fraction: 0.85 becomes Math.round(85.0) = 85, and 1.0 becomes 100.
        final int quality = (int) Math.round(inputObject.getDouble("quality") * 100);
        final Boolean deleteAfterConvert = inputObject.getBoolean("deleteAfterConvert");
        final String imagesCacheDir = getCacheDirectory().getPath();

        // The name is tried first as given, then relative to the cache folder; the first path that
        // exists is used.
        final String[] paths = new String[] { sourceImagePath, Paths.get(imagesCacheDir, sourceImagePath).toString() };

        File sourceFileTest = null;
        String currentPath = null;
        for (int i = 0; i < paths.length; i++) {
            currentPath = paths[i];
            sourceFileTest = new File(currentPath);
            if (sourceFileTest.exists()) {
                break;
            }
        }

        // When neither path exists, sourceFileTest holds the last candidate, the cache-relative
        // one, and the call fails here.
        if (sourceFileTest.exists() == false) {
            callbackContext.error("File doesn't exist.");
            return;
        }

        final File sourceFile = sourceFileTest;

        // The task runs on Cordova's shared thread pool, so execute returns true before the
        // conversion ends.
        ExecutorService executor = cordova.getThreadPool();
        executor.execute(new JpegConvertTask(sourceFile, destImagePath, quality, deleteAfterConvert, callbackContext));
    }

    /**
     * The app-specific external folder file-viewer-cache. Every action reads and writes under it
     * unless an fsEntry path is given.
     */
    public final File getCacheDirectory() {
        return cordova.getActivity().getApplicationContext().getExternalFilesDir("file-viewer-cache");
    }

    /**
     * Returns the file for filename inside cacheDirectory, or null when its canonical path leaves
     * that folder or cannot be computed. For example "../x" resolves to the parent folder and
     * gives null, while "a/b.pdf" is kept.
     */
    private File resolveCacheFile(File cacheDirectory, String filename) {
        File file = new File(cacheDirectory, filename);
        try {
            File base = cacheDirectory == null ? new File("") : cacheDirectory;
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // A separator is appended before the prefix test, so a sibling folder such as
            // file-viewer-cache2 does not pass as lying inside file-viewer-cache.
            if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                return null;
            }
        } catch (IOException ex) {
            return null;
        }
        return file;
    }

    @Override
    public final boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        try {
            // Every action first removes cached files older than 120000 ms, two minutes, so a
            // downloaded file is kept only briefly.
            cleanCacheDirectory(2 * 60 * 1000);
            if (action.equals("downloadFile") || action.equals("xhrDownloadFile")) {
                // The request is saved before the permission check so that
                // onRequestPermissionResult can replay it.
                pendingArgs = args;
                this.callbackContext = callbackContext;
                pendingAction = action;
                if (hasPermisssion()) {
                    return action.equals("downloadFile") ? downloadFile(args, callbackContext) : xhrDownloadFile(args, callbackContext);
                }
                // Returning true leaves the callback open; it is answered once the permission
                // result arrives.
                requestPermissions(0);
                return true;
            } else if (action.equals("getImportedFileInfo")) {
                JSONObject fileInfo = new JSONObject();
                // Finds the import info by scanning every stored preference and parses its value
                // as a JSON object. An empty object is sent when the entry is absent.
                final SharedPreferences sharedPreferences = AppContextHolder.getPreferences(cordova.getActivity());

                Map<String, ?> prefs = sharedPreferences.getAll();
                for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                    if (entry.getKey().equals("com.nomad.file.importinfo")) {
                        fileInfo = new JSONObject(entry.getValue().toString());
                    }
                }
                callbackContext.success(fileInfo);
                // The entry is removed after it has been sent, so each import info is handed out
                // once.
                try {
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.remove("com.nomad.file.importinfo");
                    edit.apply();
                } catch (Exception ex) {
                    Logger.logError("FileViewerPlugin", "Exception" + ex);
                }
                return true;
            } else if (action.equals("view")) {
                return viewFile(null, args, callbackContext);
            } else if (action.equals("share")) {
                return shareFile(args, callbackContext);
            } else if (action.equals("deleteFile")) {
                // The name goes through resolveCacheFile, so only files inside the cache folder
                // can be removed. A missing or rejected file still reports success.
                String filename = args.getJSONObject(0).getString("filename");
                File cacheDirectory = getCacheDirectory();
                File file = resolveCacheFile(cacheDirectory, filename);
                if (file != null && file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception ex) {
                        Logger.logInfo("FileViewerPlugin", "Exception: " + ex);
                    }
                }
                callbackContext.success();
                return true;
            } else if (action.equals("deleteAllFile")) {
                // A duration of 0 removes every file whose modification time is not in the future.
                cleanCacheDirectory(0);
                callbackContext.success();
                return true;
            } else if (action.equals("convertHeic")) {
                convertHeic(args, callbackContext);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("Error.");
            return false;
        }
        // An unknown action: Cordova answers it as invalid.
        return false;
    }

    @Override
    public final void onPause(boolean multitasking) {
        // Leaving the app also prunes cache entries older than two minutes.
        cleanCacheDirectory(2 * 60 * 1000);
    }

    @Override
    public final void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
        throws JSONException {
        // A single denial fails the stored download with ILLEGAL_ACCESS_EXCEPTION and drops it.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                Logger.logInfo("FileViewerPlugin", "Permission Denied!");
                PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                callbackContext.sendPluginResult(result);
                return;
            }
        }
        // Only code 0, the one execute uses, replays the pending download; the saved action picks
        // the downloader.
        if (requestCode == 0) {
            if (this.pendingAction.equals("downloadFile")) {
                downloadFile(this.pendingArgs, this.callbackContext);
            } else {
                xhrDownloadFile(this.pendingArgs, this.callbackContext);
            }
        }
    }

    /**
     * Downloads url into the cache as filename and reuses a copy written within the last two
     * minutes. The result is sent later by the DownloadCallback, created here with 0 and in
     * xhrDownloadFile with 1.
     */
    public final boolean downloadFile(JSONArray args, final CallbackContext callbackContext)
        throws JSONException {
        JSONObject argsObject = args.getJSONObject(0);

        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        final String filename = argsObject.getString("filename");
        final String downloadUrl = argsObject.getString("url");
        final String oauthToken = argsObject.optString("oauthToken"); // can be empty
        long cacheDuration = 2 * 60 * 1000; //two minutes
        try {
            File cacheDirectory = getCacheDirectory();
            final File file = resolveCacheFile(cacheDirectory, filename);
            if (file == null) {
                callbackContext.error("Error.");
                return false;
            }
            //File already downloaded
            if (file.exists()) {
                long currentTime = System.currentTimeMillis();
                // A copy younger than two minutes is answered with success at once, and an older
                // one is deleted and fetched again. For a file written 90 s ago, lastModified +
                // 120000 is still ahead of now, so no download happens.
                if (file.lastModified() + cacheDuration < currentTime) {
                    file.delete();
                } else {
                    callbackContext.success();
                    return true;
                }
            }
            final FileDownloader downloader = new FileDownloader(10);

            DownloadCallback handler = new DownloadCallback(this, callbackContext, 0);
            downloader.download(
                cordova.getActivity(),
                downloadUrl,
                file.getPath(),
                false,
                oauthToken,
                handler
            );
            // true only means the request was accepted; success or failure reaches script through
            // the handler.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error("Error.");
        }
        return false;
    }

    /**
     * Picks a MIME type in this order: the ContentResolver for content URIs, the extension table
     * otherwise, then URLConnection's guess from the name, and last "application/" plus the
     * extension. An unknown ".xyz" therefore yields "application/xyz".
     */
    public final String getMimeType(Uri uri) {
        String mimeType;
        // The FileProvider URIs built by shareFile and viewFile are content URIs, so for them the
        // provider's getType decides.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = cordova.getActivity().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap
                .getSingleton()
                .getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(uri.toString());
        }
        if (mimeType == null) {
            mimeType = "application/" + MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        return mimeType;
    }

    /**
     * Sends the file through ACTION_SEND in a chooser. The file is either the URL-decoded
     * fsEntry.fullPath or, when that is absent, filename inside the cache folder.
     */
    public final boolean shareFile(JSONArray args, final CallbackContext callbackContext)
        throws JSONException {
        JSONObject argsObject = args.getJSONObject(0);
        final String filename = argsObject.getString("filename");
        String fileUriStr = "";

        try {
            // A missing fsEntry or fullPath throws and is ignored, which leaves the path empty so
            // the cache lookup is used. A value such as a%20b.pdf decodes to "a b.pdf".
            fileUriStr = URLDecoder.decode(
                argsObject.getJSONObject("fsEntry").getString("fullPath"),
                StandardCharsets.UTF_8.name()
            );
        } catch (Exception ex) {
            /* Ignoring Exception */
        }

        try {
            File file = null;
            if (fileUriStr.isEmpty()) {
                final File cacheDirectory = getCacheDirectory();
                file = resolveCacheFile(cacheDirectory, filename);
            } else {
                // A full path is used as given and is not confined to the cache folder.
                file = new File(fileUriStr);
            }
            if (file == null || !file.exists()) {
                callbackContext.error("File doesnot exists.");
                return false;
            }
            String type = null;
            Uri uri = Uri.fromFile(file);
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // Without an extension the type must come from file_mime_type. getString throws a
            // JSONException when it is missing, and that leaves through the method's throws
            // clause.
            if (fileExtension.isEmpty()) {
                type = argsObject.getString("file_mime_type");
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, filename);
            Context context = cordova.getActivity().getApplicationContext();
            // The authority is the package name plus the .fileviwerplugin.provider suffix and must
            // match a provider declared for the package.
            uri =
                FileProvider.getUriForFile(
                    context,
                    cordova.getActivity().getPackageName() + ".fileviwerplugin.provider",
                    file
                );
            if (type == null) {
                type = getMimeType(uri);
            }
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // R and later attach the URI as data as well as EXTRA_STREAM; older levels set only
            // the type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                intent.setDataAndType(uri, type);
            } else {
                intent.setType(type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            }
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            );
            // Read access is granted to every app that can take the intent, because the chooser
            // may start any of them.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(
                    packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            }
            // When no app resolves, or only this app does, ActivityNotFoundException is thrown so
            // that both cases share one error reply.
            if (intent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
                Intent share = createChooserIntent(intent, "Share " + filename);
                if (share != null) {
                    cordova.getActivity().startActivity(share);
                    callbackContext.success();
                    return true;
                }
            }
            throw new ActivityNotFoundException();
        } catch (ActivityNotFoundException e) {
            callbackContext.error("Error. No Activity found to handle Intent.");
        } catch (NullPointerException | SecurityException ex) {
            callbackContext.error("Error.");
        }
        return false;
    }

    public final boolean viewFile(
        String type,
        JSONArray args,
        final CallbackContext callbackContext
    )
        throws JSONException {
        JSONObject argsObject = args.getJSONObject(0);
        final String filename = argsObject.getString("filename");
        String fileUriStr = "";

        try {
            fileUriStr = URLDecoder.decode(
                argsObject.getJSONObject("fsEntry").getString("fullPath"),
                StandardCharsets.UTF_8.name()
            );
        } catch (Exception ex) {
            /* Ignoring Exception */
        }
        try {
            File file = null;
            if (fileUriStr.isEmpty()) {
                final File cacheDirectory = getCacheDirectory();
                file = resolveCacheFile(cacheDirectory, filename);
            } else {
                file = new File(fileUriStr);
            }
            if (file == null || !file.exists()) {
                callbackContext.error("File doesn't exist.");
                return false;
            }
            Uri uri = Uri.fromFile(file);
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // A type from the caller wins. Otherwise a file without an extension takes
            // file_mime_type from the arguments.
            if (fileExtension.isEmpty() && type == null) {
                type = argsObject.getString("file_mime_type");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Context context = cordova.getActivity().getApplicationContext();
            uri =
                FileProvider.getUriForFile(
                    context,
                    cordova.getActivity().getPackageName() + ".fileviwerplugin.provider",
                    file
                );
            if (type == null) {
                type = getMimeType(uri);
            }
            intent.setDataAndType(uri, type);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Below R the viewer is also started without history.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            }
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            );
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(
                    packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            }
            // When nothing handles the type, control falls to the catch below.
            if (intent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
                Intent chooser = createChooserIntent(intent, "Open " + filename);
                if (chooser != null) {
                    cordova.getActivity().startActivity(chooser);
                    callbackContext.success();
                    return true;
                }
            }
            throw new ActivityNotFoundException();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            if (!type.equals("*/*")) {
                viewFile("*/*", args, callbackContext);
            } else {
                callbackContext.error("Error. No Activity found to handle Intent.");
            }
        } catch (NullPointerException | SecurityException ex) {
            callbackContext.error("Error.");
        }
        return false;
    }

    @Override
    public final boolean hasPermisssion() {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts a download into the cache folder path with the flag set to true and a required
     * oauthToken. downloadFile instead gives a full file path, false and an optional token. There
     * is no reuse check here, and results arrive through the DownloadCallback.
     */
    public final boolean xhrDownloadFile(JSONArray args, final CallbackContext callbackContext)
        throws JSONException {
        JSONObject argsObject = args.getJSONObject(0);

        final String downloadUrl = argsObject.getString("url");
        final String oauthToken = argsObject.getString("oauthToken");
        try {
            final File cacheDirectory = getCacheDirectory();

            final String cacheDirPath = cacheDirectory.getPath();

            final FileDownloader downloader = new FileDownloader(10);

            DownloadCallback handler = new DownloadCallback(this, callbackContext, 1);
            downloader.download(
                cordova.getActivity(),
                downloadUrl,
                cacheDirPath,
                true,
                oauthToken,
                handler
            );
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error("Error.");
        }
        return false;
    }

    /**
     * Asks for every entry of permissions under requestCode; the answer comes back in
     * onRequestPermissionResult.
     */
    @Override
    public final void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }
}
