/*
 * Handles broadcasts according to an id fixed at construction, applied to the object it wraps. Id
 * 0 refreshes a CompatDelegate's mode, 1 forwards the intent, and 3 asks the MDM manager for
 * configuration. Id 4 turns DownloadManager broadcasts into JSON updates for a ChildBrowser, and
 * any other id runs a USB-debugging check. Nothing is kept between broadcasts; the download case
 * reads and trims collections owned by the ChildBrowser.
 */
package app.dispatch;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;

import com.lansavia.nomad.Logger;
import com.lansavia.nomad.plugins.ChildBrowser;
import com.lansavia.nomad.plugins.LocalSecurityPlugin;
import com.lansavia.nomad.plugins.PushNotificationPlugin;

import adb.AdbStateListener;
import compat.ReceiverCompat;
import intents.IntentTarget;
import com.lansavia.nomad.mdm.MDMManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class DispatchingReceiver extends BroadcastReceiver {
    /**
     * Ids 2, 5 and any value other than 0, 1, 3 and 4 reach the default branch.
     */
    public final int id;
    public final Object wrapped;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        switch (this.id) {
            default: {
                // Broadcasts without extras are ignored entirely, so no log line is written for
                // them.
                if (intent.getExtras() != null) {
                    final AdbStateListener listener = (AdbStateListener) wrapped;
                    // A null wrapped listener is replaced by a DispatchingListener of kind 25,
                    // which reaches the default kind branch below and only logs.
                    final AdbStateListener adbListener = (listener != null) ? listener : new DispatchingListener(this, 25);
                    Logger.writeEntry(2, "NATIVE", "Check if USB Debugging is enabled", null);
                    // ADB_ENABLED defaults to 0 when unset, so a missing setting counts as
                    // disabled and leads to the disconnected log.
                    if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0) {
                        final IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_STATE");
                        final Intent usbState;
                        // From Android 13 the lookup goes through ReceiverCompat; below that,
                        // registering a null receiver returns the current sticky USB_STATE intent
                        // without keeping a receiver.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            usbState = ReceiverCompat.registerReceiver(context, filter);
                        }
                        else {
                            usbState = context.registerReceiver(null, filter);
                        }
                        // Only a sticky intent whose extras hold "connected" as true counts; a
                        // null intent, missing extras or a false value fall through to the
                        // disconnected log.
                        if (usbState != null && usbState.getExtras() != null && usbState.getExtras().getBoolean("connected")) {
                            Logger.writeEntry(2, "NATIVE", "ADB connected", null);
                            // The cast assumes a DispatchingListener; any other AdbStateListener
                            // implementation throws ClassCastException here.
                            final DispatchingListener dispatchingListener = (DispatchingListener) adbListener;
                            switch (dispatchingListener.kind) {
                                // Kind 24 notifies the user, then finishes the plugin's activity
                                // on the UI thread; the return skips the disconnected log.
                                case 24: {
                                    final LocalSecurityPlugin plugin = (LocalSecurityPlugin) dispatchingListener.target;
                                    Logger.writeEntry(3, "NATIVE", "Push notification send", null);
                                    ((PushNotificationPlugin) plugin.webView.getPluginManager()
                                            .getPlugin("PushNotification"))
                                            .showNotification("USB debugging detected",
                                            "USB debugging is not allowed for security.", null, -1, 0);
                                    Logger.writeEntry(3, "NATIVE", "App closed", null);
                                    final Activity activity = plugin.cordova.getActivity();
                                    activity.runOnUiThread(new app.tasks.FinishActivityRunnable(activity, 7));
                                    return;
                                }
                                default: {
                                    Logger.writeEntry(2, "NATIVE", "Something went wrong. Default listener called", null);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached both when ADB is disabled and when USB is not connected, so this one
                    // message covers both cases.
                    Logger.writeEntry(2, "NATIVE", "ADB disconnected", null);
                }
                break;
            }
            case 0: {
                final DelegateModeManager manager = (DelegateModeManager) wrapped;
                final int kind = manager.kind;
                final CompatDelegate delegate = manager.delegate;
                // Both kind branches make the same refreshMode(true, true) call, so the kind does
                // not change the result.
                switch (kind) {
                    case 0: {
                        delegate.refreshMode(true, true);
                        break;
                    }
                    default: {
                        delegate.refreshMode(true, true);
                        break;
                    }
                }
                break;
            }
            case 1: {
                // A null intent is ignored without touching the wrapped target.
                if (intent != null) {
                    ((IntentTarget)wrapped).handleIntent(intent);
                    break;
                }
                break;
            }
            case 3: {
                // The intent's content is not read; any broadcast routed here triggers a
                // configuration request.
                MDMManager.getInstance(context).requestConfig();
                break;
            }
            case 4: {
                // A missing extra yields 0, which is handled only if 0 is among the browser's
                // tracked ids.
                final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
                final ChildBrowser browser = (ChildBrowser) wrapped;
                // Broadcasts for ids the browser does not track are skipped without querying
                // DownloadManager.
                if (browser.downloadIds.contains(downloadId)) {
                    final DownloadManager downloadManager = (DownloadManager) browser.cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    final DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(new long[] { downloadId });
                    final Cursor cursor = downloadManager.query(query);
                    // A cursor with no row is closed and no update is sent.
                    if (cursor.moveToFirst()) {
                        final String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                        // The URI and id are removed whatever the status, so later broadcasts for
                        // the same id fail the contains check and send nothing.
                        browser.pendingDownloads.remove(uri);
                        browser.downloadIds.remove(Long.valueOf(downloadId));
                        final int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Event code: 3 finished, 4 failed, 0 otherwise
                        int eventCode;
                        String fileName = null;
                        // Pending, running or paused downloads send code 0 with a null fileName.
                        if (status != DownloadManager.STATUS_SUCCESSFUL) {
                            if (status != DownloadManager.STATUS_FAILED) {
                                eventCode = 0;
                            }
                            else {
                                fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                                Logger.logDebug("ChildBrowser", "Download failed of " + fileName + ": " + 4);
                                eventCode = 4;
                            }
                        }
                        else {
                            final HashMap<Long, String> downloadNames = browser.downloadNames;
                            // Example: id 42 mapped to a.pdf with status successful sends type
                            // download, eventCode 3, fileName a.pdf and the reason column, and
                            // removes the map entry.
                            fileName = downloadNames.get(downloadId);
                            downloadNames.remove(Long.valueOf(downloadId));
                            Logger.logDebug("ChildBrowser", "Download finished of " + fileName);
                            eventCode = 3;
                        }
                        final JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("type", "download");
                            jsonObject.put("eventCode", eventCode);
                            // org.json's put with a null value removes the key, so events without
                            // a name, such as code 0, carry no fileName field.
                            jsonObject.put("fileName", fileName);
                            jsonObject.put("reason", reason);
                            browser.sendUpdate(jsonObject);
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        cursor.close();
                        break;
                    }
                    cursor.close();
                    break;
                }
                break;
            }
        }
    }

    /**
     * The wrapped object must have the type that the id's branch casts it to.
     */
    public DispatchingReceiver(final Object wrapped, final int id) {
        this.id = id;
        this.wrapped = wrapped;
    }

    /**
     * The fixed id 5 routes broadcasts to the default branch, which treats this listener as the
     * one to act on when ADB is connected.
     */
    public DispatchingReceiver(DispatchingListener listener) {
        super();
        this.id = 5;
        this.wrapped = listener;
    }
}
