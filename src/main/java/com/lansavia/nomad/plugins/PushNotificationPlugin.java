/*
 * Bridges Firebase Cloud Messaging and local notifications to JavaScript. The initialize action
 * stores a static event callback, and fireEvent streams named events through it ('initialize',
 * 'notificationclick', 'tokenreceive'). Notification data travels in intent extras with an sp_
 * prefix, and bundleToJson turns such extras back into {notification, data} JSON when a tap opens
 * or resumes the activity. showNotification builds a group summary and a child notification and
 * hands them to NotificationTask, either at once or after a delay on mainHandler, keeping delayed
 * tasks in pendingRunnables so they can be cancelled. initialize sets the static instance and
 * mainHandler that PushMessagingService and the delayed path use.
 */
package com.lansavia.nomad.plugins;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lansavia.nomad.R;
import com.lansavia.nomad.SugarNomadActivity;

import app.browser.NotificationTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.notifications.ChannelFactory;
import app.notifications.NotificationBuilder;
import app.notifications.NotificationSender;
import app.notifications.TokenListener;

public class PushNotificationPlugin extends CordovaPlugin {

    /**
     * Static so the messaging service can fire events; null until JavaScript calls initialize, and
     * events fired before then are dropped.
     */
    public static CallbackContext eventCallback;
    public static PushNotificationPlugin instance;
    public static Handler mainHandler;

    /**
     * Read by PushMessagingService, where 0 shows foreground messages that carry a notification
     * payload as local notifications; set from initialize's first argument.
     */
    public int displayMode = 0;
    /**
     * True after initialize and onResume, false after onPause and onDestroy.
     */
    public boolean inForeground = false;
    /**
     * Passed to ChannelFactory when a channel is created; a non-empty second argument to
     * initialize replaces it.
     */
    public String channelName = "Updates";
    /**
     * Holds a pending getUserPermission answer; cleared once answered so later permission results
     * are ignored.
     */
    public CallbackContext callbackContext;

    public final String[] permissionList = new String[]{
            Manifest.permission.POST_NOTIFICATIONS
    };


    public NotificationSender getNotificationHelper() {
        Context context = cordova.getActivity().getApplicationContext();
        // Creates a new sender over the application context on each call.
        return new NotificationSender(context);
    }

    public static JSONObject bundleToJson(Bundle bundle) {
        final JSONObject result = new JSONObject();
        final JSONObject notification = new JSONObject();
        final JSONObject data = new JSONObject();

        // Example: {sp_title:"Hi", sp_id:"7", from:"x"} gives
        // {"notification":{"title":"Hi"},"data":{"id":"7"}}.
        for (String key : bundle.keySet()) {
            // Skip keys without the sp_ prefix
            if (!key.startsWith("sp_")) {
                continue;
            }
            key = key.substring(3);
            // The key was stripped of its prefix above, so the prefix is added back for the
            // lookup.
            Object value = bundle.get("sp_" + key);

            if (key.equals("title") || key.equals("body")) {
                putJsonValue(key, value, notification);
            } else {
                putJsonValue(key, value, data);
            }
        }

        if (data.length() > 0) {
            putJsonValue("data", data, result);
        }

        if (notification.length() > 0) {
            putJsonValue("notification", notification, result);
        }

        // Null when no sp_ key was found, so callers can skip an empty event.
        return result.length() <= 0 ? null : result;
    }

    public static void putJsonExtras(Intent intent, JSONObject json) {
        Iterator<String> keys = json.keys();

        try {
            while (keys.hasNext()) {
                String k = keys.next();

                // Each value is stored as a string; the catch sits outside the loop, so one
                // failing key stops copying the keys after it.
                intent.putExtra(k, json.getString(k));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void fireEvent(String eventName, JSONObject eventData) {
        JSONObject event = new JSONObject();
        putJsonValue("name", eventName, event);
        // org.json removes a key when put with null, so the 'initialize' event, which passes null
        // data, carries only its name.
        putJsonValue("data", eventData, event);

        // Keep-callback leaves the JavaScript callback open so every later event reaches it.
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event);
        pluginResult.setKeepCallback(true);

        if (eventCallback != null) {
            eventCallback.sendPluginResult(pluginResult);
        }
    }

    /**
     * Returns the given object or a new one when it is null, which lets calls chain; a
     * JSONException is printed and the key is skipped.
     */
    public static JSONObject putJsonValue(String key, Object value, JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        if (action.equals("initialize")) {
            // The callback is stored before the event fires so that the 'initialize' event itself
            // reaches JavaScript.
            eventCallback = callbackContext;
            fireEvent("initialize", null);

            // A missing argument throws JSONException after the callback has already been
            // replaced.
            displayMode = args.getInt(0);

            String channelName = args.getString(1);
            if (channelName != null && !channelName.isEmpty()) {
                this.channelName = channelName;
            }

            // Extras on the launching intent mean the app was opened by a tap, which is reported
            // as a notificationclick.
            Bundle bundle = cordova.getActivity().getIntent().getExtras();
            if (bundle != null) {
                JSONObject details = bundleToJson(bundle);
                if (details != null) {
                    fireEvent("notificationclick", details);
                }
            }
            return true;
        } else if (action.equals("getUserPermission")) {
            // Kept for onRequestPermissionResult; no other action replaces it.
            this.callbackContext = callbackContext;
            NotificationSender helper = getNotificationHelper();
            boolean granted = helper.manager.areNotificationsEnabled();
            // Enabled answers 1; on Android 13 and later a runtime request with code 23 is
            // answered in onRequestPermissionResult; older versions answer 0 at once.
            if (granted) {
                this.callbackContext.success(1);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionHelper.requestPermissions(this, 23, permissionList);
            } else {
                this.callbackContext.success(0);
                this.callbackContext = null;
            }

            return true;
        } else if (action.equals("getDeviceToken")) {
            // The token arrives asynchronously and TokenListener answers the callback.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new TokenListener(callbackContext, 6));
            return true;
        } else if (action.equals("showLocalNotification")) {
            String title = args.getString(0);
            String text = args.getString(1);
            JSONObject data = args.getJSONObject(2);
            String notification_id = args.getString(3);
            // A non-empty id string maps to its hashCode, so "abc" gives 96354; null or empty
            // gives -1, which later becomes a time-based id.
            int notificationId = notification_id != null && !notification_id.isEmpty() ?
                    notification_id.hashCode() : -1;
            int deliveryInterval = args.getInt(4);
            // Negative delays are clamped to 0, meaning immediate delivery.
            if (deliveryInterval < 0) deliveryInterval = 0;

            if (data != null) {
                JSONObject gcmData = new JSONObject();
                try {
                    for (Iterator<String> iter = data.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        String value = data.getString(key);
                        // The sp_ prefix lets these extras pass bundleToJson's filter on tap:
                        // {id:7} becomes extra sp_id="7" and returns as {"data":{"id":"7"}}.
                        gcmData.put("sp_" + key, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                data = gcmData;
            }

            showNotification(title, text, data, notificationId, deliveryInterval);

            callbackContext.success();
            return true;
        } else if (action.equals("clearNotification")) {
            int notificationId = args.getInt(0);
            NotificationSender helper = getNotificationHelper();
            // The same id is used to cancel the displayed notification and any delayed one not yet
            // shown.
            helper.manager.cancel(null, notificationId);
            cancelPendingNotification(notificationId);
            callbackContext.success();
            return true;
        } else if (action.equals("clearAllNotifications")) {
            NotificationSender helper = getNotificationHelper();
            helper.manager.cancelAll();
            // -1 is the cancel-everything marker for cancelPendingNotification.
            cancelPendingNotification(-1);
            callbackContext.success();
            return true;
        } else if (action.equals("unregisterFromNotifications")) {
            callbackContext.success();
            return true;
        }

        return false;
    }

    /**
     * Maps each delayed notification's uid to its task so a reschedule or clear can remove it from
     * mainHandler.
     */
    public final HashMap pendingRunnables = new HashMap();

    public void cancelPendingNotification(int notificationId) {
        if (notificationId == -1) {
            // removeCallbacksAndMessages(null) drops every callback on mainHandler, not only the
            // tasks listed in the map.
            mainHandler.removeCallbacksAndMessages(null);
            pendingRunnables.clear();
        } else {
            // The int is boxed to an Integer here as in put below, so lookups match the stored
            // keys.
            if (pendingRunnables.containsKey(notificationId)) {
                Runnable runnable = (Runnable) pendingRunnables.get(notificationId);
                mainHandler.removeCallbacks(runnable);
                pendingRunnables.remove(notificationId);
            }
        }
    }

    public void showNotification(String title, String text, JSONObject data, int notificationId,
                                 int delayDelivery) {
        Context context = cordova.getActivity().getApplicationContext();
        NotificationSender helper = getNotificationHelper();
        // Without an id, the current time cast to int becomes the notification id and the
        // PendingIntent request code.
        int uid = notificationId == -1 ? (int)System.currentTimeMillis() : notificationId;

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent must state its mutability; FLAG_UPDATE_CURRENT
            // replaces the extras of a matching existing intent.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        Intent intent = new Intent(context, SugarNomadActivity.class);
        // The summary uses request code 0 and notification_id 0, so all summaries share one
        // PendingIntent whose extras each new notification overwrites.
        intent.putExtra("notification_id", 0);
        if (data != null) {
            putJsonExtras(intent, data);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, flags);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = helper.manager;
            List<NotificationChannel> channelList = notificationManager.getNotificationChannels();

            // Create the channel only while fewer than two channels exist
            if (channelList.size() < 2) {
                ChannelFactory.prepare();
                NotificationChannel channel = ChannelFactory.create(this.channelName);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Create group summary notification
        NotificationBuilder group = new NotificationBuilder(context, "channel_id");
        group.setGroupKey("nomad_default_group");
        group.setGroupSummary(true);
        group.setContentTitle(title);
        group.setContentText(text);
        group.setSmallIcon(R.drawable.icon);
        group.setFlagAllowClearAll(true);
        group.setContentIntent(contentIntent);

        // Create notification
        Intent nintent = new Intent(context, SugarNomadActivity.class);
        nintent.putExtra("notification_id", uid);
        if (data != null) {
            putJsonExtras(nintent, data);
        }
        nintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using uid as request code gives each notification its own PendingIntent, so its data
        // extras are not overwritten by later ones.
        PendingIntent ncontentIntent =
                PendingIntent.getActivity(context, uid, nintent, flags);

        NotificationBuilder builder = new NotificationBuilder(context, "channel_id");
        builder.setGroupKey("nomad_default_group");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.icon);
        builder.setSoundEventUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setFlagAllowClearAll(true);
        builder.setGroupSummary(false);
        Notification.InboxStyle style = new Notification.InboxStyle();
        if (text != null)
            style.addLine(text);
        builder.setStyle(style);
        builder.setContentIntent(ncontentIntent);

        // Send the notification
        NotificationTask task =
                new NotificationTask(this, uid, helper, builder, group);
        if (delayDelivery > 0) {
            // Any earlier delayed task with the same uid is cancelled first, so scheduling again
            // replaces it; the delay is in seconds, 5 giving 5000 ms.
            cancelPendingNotification(uid);
            pendingRunnables.put(uid, task);
            mainHandler.postDelayed(task, delayDelivery * 1000);
        } else {
            task.run();
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        instance = this;
        // Delayed tasks run on the main thread; the handler is created here and is null before the
        // first initialize.
        mainHandler = new Handler(Looper.getMainLooper());
        inForeground = true;
    }

    @Override
    public void onDestroy() {
        // Destroying the plugin drops every notification still waiting to be delivered.
        cancelPendingNotification(-1);
        inForeground = false;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A tap on a notification while the activity is running arrives here, since the intents
        // use SINGLE_TOP and CLEAR_TOP.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            JSONObject details = bundleToJson(bundle);
            if (details != null) {
                fireEvent("notificationclick", details);
            }
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        inForeground = false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers a pending getUserPermission; unrelated permission results are ignored.
        if (callbackContext == null) {
            return;
        }
        int result = 0;

        // Only the first result is checked; an empty result array answers 0.
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            result = 1;
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
        callbackContext.sendPluginResult(pluginResult);
        callbackContext = null;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        inForeground = true;
    }
}
