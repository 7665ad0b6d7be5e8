/*
 * A Cordova plugin that shows a full-screen dialog hosting its own WebView: execute stores the
 * page's callback and the two patterns, then builds the dialog on the UI thread, and the client
 * classes given this plugin or a BrowserHost report back through sendUpdate. Downloads from the
 * page go to DownloadManager, with one completion receiver registered on the first download. The
 * callback, dialog, WebView and download tables are fields that each later call overwrites, so
 * only one browser is live at a time.
 */
package com.lansavia.nomad.plugins;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.browser.BrowserChromeClient;
import app.browser.BrowserCloseListener;
import app.browser.SsoWebViewClient;
import app.browser.TokenJsInterface;
import app.dispatch.DispatchingReceiver;

import com.lansavia.nomad.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.BrowserHost;

/**
 * The in-app browser: showWebPage opens a URL in a dialog with its own WebView and progress bar,
 * and its callback receives every update (SSO tokens, downloads, the close). close closes it.
 * Options: ssoLogin, ssoLogout, interceptPattern (requests answered with a stub script, after
 * which the tokens are read from the page's storage) and tokenPattern (group 1 the token's name,
 * group 2 its value).
 */
public class ChildBrowser extends CordovaPlugin {
    public CallbackContext callbackContext;
    public Dialog dialog;
    public WebView webView;
    public ProgressBar progressBar;
    public JSONObject options = new JSONObject();
    public Pattern interceptPattern;
    public Pattern tokenPattern;
    /**
     * The three download tables are filled together in download: the ids that were enqueued, each
     * id with its guessed file name, and the URLs that were requested.
     */
    public final HashSet<Long> downloadIds = new HashSet<>();
    public final HashSet<String> pendingDownloads = new HashSet<>();
    public final HashMap<Long, String> downloadNames = new HashMap<>();
    public DispatchingReceiver downloadReceiver;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("showWebPage")) {
            this.callbackContext = callbackContext;
            String url = args.getString(0);
            // A missing options argument, or one that is not an object, gives empty options, so
            // every opt lookup below falls back to its default.
            options = args.optJSONObject(1) != null ? args.getJSONObject(1) : new JSONObject();
            // The default "(?!)" is a negative lookahead that matches no string, so no request is
            // intercepted unless the page passes a pattern.
            interceptPattern = Pattern.compile(options.optString("interceptPattern", "(?!)"));
            // With the default pattern, the text "refresh_token":"xyz" gives group 1 refresh_token
            // and group 2 xyz.
            tokenPattern = Pattern.compile(options.optString("tokenPattern", "\"(access_token|refresh_token|download_token)\":\"([^\"]+)\""));
            // Views must be built on the UI thread, and execute does not run there.
            cordova.getActivity().runOnUiThread(() -> showDialog(url));
            // NO_RESULT with keepCallback leaves the page's callback open without firing it, so
            // every later update reaches this same callback.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        } else if (action.equals("close")) {
            closeDialog();
            // Success is sent at once, before the queued dismiss has run, and also when no dialog
            // is showing.
            callbackContext.success();
            return true;
        }
        return false;
    }

    public void showDialog(String url) {
        Context context = cordova.getActivity();
        BrowserHost host = new BrowserHost(this);
        // A dialog that is still showing is dismissed first, so a second showWebPage replaces the
        // old browser instead of stacking another one; its dismiss listener still fires.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(context, android.R.style.Theme_NoTitleBar);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage is turned on because the tokens are read from the page's storage after an
        // intercepted request.
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new BrowserChromeClient(host));
        webView.setWebViewClient(new SsoWebViewClient(this));
        // Page scripts reach TokenJsInterface under the name NativeInterface.
        webView.addJavascriptInterface(new TokenJsInterface(this), "NativeInterface");
        webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) ->
                download(downloadUrl, userAgent, contentDisposition, mimeType));
        layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(layout);
        // The listener runs however the dialog closes, whether by the back key, by closeDialog or
        // by being replaced in showDialog.
        dialog.setOnDismissListener(new BrowserCloseListener(host));
        webView.loadUrl(url);
        dialog.show();
    }

    /** Hands a download in the page to DownloadManager; its completion is reported as an update. */
    public void download(String url, String userAgent, String contentDisposition, String mimeType) {
        // With no Content-Disposition, a URL ending in /files/report.pdf gives report.pdf, which
        // then serves as the title, the description and the file name in Downloads.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        // DownloadManager makes its own request outside the WebView, so the page's User-Agent and
        // its cookies for this URL are copied in to keep the same session.
        request.addRequestHeader("User-Agent", userAgent);
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            request.addRequestHeader("Cookie", cookie);
        }
        request.setTitle(fileName);
        request.setDescription(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // The receiver is registered once, on the application context, for every download-complete
        // broadcast; kind 4 selects how DispatchingReceiver treats it.
        if (downloadReceiver == null) {
            downloadReceiver = new DispatchingReceiver(this, 4);
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            compat.ReceiverCompat.registerReceiver(cordova.getActivity().getApplicationContext(), downloadReceiver, filter);
        }
        DownloadManager manager = (DownloadManager) cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // The completion broadcast identifies a download only by this id, so the id is stored with
        // its file name to match the two later.
        long id = manager.enqueue(request);
        downloadIds.add(id);
        downloadNames.put(id, fileName);
        pendingDownloads.add(url);
        Logger.logDebug("ChildBrowser", "Download " + id + " of " + fileName);
    }

    /** Closes the browser dialog, on the UI thread; its dismiss listener sends browserClose. */
    public void closeDialog() {
        cordova.getActivity().runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    /** An update for the page, on the showWebPage callback, which stays open. */
    public void sendUpdate(JSONObject update) {
        if (callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, update);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }
}
