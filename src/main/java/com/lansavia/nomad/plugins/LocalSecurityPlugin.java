/*
 * Offers three script actions: setting a secure mode state on the UI thread, setting or clearing a
 * download_token_mobile cookie in the WebView's CookieManager, and listening for USB state
 * broadcasts. The receiver is kept in the static AdbReceiverHolder.receiver, so a later
 * enableAdbListener call can unregister the previous one before registering again.
 */
package com.lansavia.nomad.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import adb.AdbReceiverHolder;

import app.dispatch.DispatchingListener;
import app.dispatch.DispatchingReceiver;

import tasks.SecureModeRunnable;

import com.lansavia.nomad.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import compat.ReceiverCompat;

public class LocalSecurityPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
        throws JSONException {
        if (action.equals("setSecureModeState")) {
            // The state is handed to SecureModeRunnable on the UI thread. Success is sent at once,
            // before the runnable has run.
            int state = args.getInt(0);
            Activity activity = cordova.getActivity();
            activity.runOnUiThread(new SecureModeRunnable(this, state, activity, 8));

            callbackContext.success();
            return true;
        } else if (action.equals("setDownloadToken")) {
            String token = args.getString(0);
            String url = args.getString(1);

            // Parts are joined with ";". For token abc this gives
            // download_token_mobile=abc;HttpOnly;Secure;path=/;SameSite=None.
            List<String> cookieParts = new ArrayList<>();
            cookieParts.add("download_token_mobile=" + token);
            cookieParts.add("HttpOnly");
            cookieParts.add("Secure");
            cookieParts.add("path=/");
            cookieParts.add("SameSite=None");
            // An empty token adds an Expires in the past, so the WebView drops the cookie instead
            // of keeping an empty one.
            if(token.isEmpty()){
                cookieParts.add("Expires=Thu, 01 Jan 1970 00:00:01 GMT");
            }

            StringBuilder cookie = new StringBuilder();
            for (Iterator<String> it = cookieParts.iterator(); it.hasNext(); ) {
                cookie.append(it.next());
                if (it.hasNext()) {
                    cookie.append(";");
                }
            }
            final String cookieString = cookie.toString();
            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.setCookie(url, cookieString);
            // flush writes the cookie store to persistent storage at once instead of waiting.
            cookieManager.flush();

            callbackContext.success();
            return true;
        } else if (action.equals("enableAdbListener")) {
            Context context = cordova.getActivity();
            Logger.writeEntry(Log.DEBUG, "NATIVE", "ADB listener enabled", null);
            DispatchingListener dispatchHandler = new DispatchingListener(this, 24);
            // The old receiver is unregistered first, so repeated calls leave only one
            // registration alive.
            if (AdbReceiverHolder.receiver != null) {
                context.unregisterReceiver(AdbReceiverHolder.receiver);
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.hardware.usb.action.USB_STATE");
            AdbReceiverHolder.receiver = new DispatchingReceiver(dispatchHandler);
            // On Tiramisu and later registration goes through ReceiverCompat; earlier levels use
            // the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.registerReceiver(
                    context,
                    AdbReceiverHolder.receiver,
                    filter
                );
            } else {
                context.registerReceiver(AdbReceiverHolder.receiver, filter);
            }
            return true;
        }
        return false;
    }
}
