/*
 * Answers four JavaScript actions: a device-info object, one native parameter, a forced light or
 * dark theme, and a country-name-to-code mapping built by AppContextHolder. Exceptions raised
 * inside each branch are caught and sent to the error callback, and each known action returns true
 * even after reporting an error. An unknown action returns false. The chosen color scheme is
 * stored in the "settings" preferences, the same file from which getNativeParam reads the
 * camera-asked flag.
 */
package com.lansavia.nomad.plugins;

import app.core.AppContextHolder;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.lansavia.nomad.SugarNomadActivity;
import com.lansavia.nomad.Logger;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

/**
 * Devices information
 *
 */
public class DeviceInfoPlugin extends CordovaPlugin {

    @Override
    public final boolean execute(String action, JSONArray args, CallbackContext callbackContext)  {
        if (action.equals("getDeviceInfo")) {
            Logger.logInfo("DeviceInfoPlugin", "DeviceInfo requested: " + args);

            JSONObject result = new JSONObject();

            try {
                // Retrieve a handle on the Activity for device information
                Context context = this.cordova.getActivity();

                // Set the app version from the package info
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String nativeAppVersion = pInfo.versionName;
                String nativeBuildNumber = Integer.toString(pInfo.versionCode);

                // Assure the array is not empty
                JSONObject anonymousParams = args.getJSONObject(0);

                // Retrieve also the 'non-identifying' data for now due to lack of certainty in its retrieval time
                if (anonymousParams.has("uuid")) {
                    // getJSONObject(0) above throws JSONException when the first argument is
                    // missing or not an object; the catch below then sends result, still empty at
                    // that point, as the error.
                    result.putOpt("uuid", anonymousParams.getString("uuid"));
                }

                if (anonymousParams.has("osVersion")) {
                    result.putOpt("osVersion", anonymousParams.getString("osVersion"));
                }

                // Values taken from Build and the package: carrier holds the device brand, not a
                // network operator, and touchIdSupported is fixed at false.
                result.putOpt("model", Build.MODEL);
                result.putOpt("carrier", Build.BRAND);
                result.putOpt("platform", "android");
                result.putOpt("touchIdSupported", false);
                result.putOpt("appVersion", nativeAppVersion);
                result.putOpt("appBuild", nativeBuildNumber);
                result.putOpt("locale", Locale.getDefault());
                result.putOpt("bundleId", this.cordova.getActivity().getPackageName());

                JSONObject timeZone = new JSONObject();
                Calendar cal = Calendar.getInstance();

                timeZone.put("name", TimeZone.getDefault().getDisplayName());
                timeZone.put("code", TimeZone.getDefault().getID());
                // The offset from UTC in minutes.
                timeZone.put("offset", TimeZone.getDefault().getOffset(cal.getTimeInMillis()) / 60000);
                // The offset above is taken at the current instant, so daylight saving is
                // included; e.g. UTC+5:30 gives 19800000 ms / 60000 = 330, and integer division
                // drops leftover seconds.
                result.putOpt("timeZone", timeZone);

                // Get a measurement of the screen size in various pixel units
                // For reference:

                // Pixels are actual display pixels on the device
                // Density-independent pixels normalize the density by dividing the pixels by the screen density

                // Determine the DisplayMetrics of the device
                DisplayMetrics metrics = new DisplayMetrics();
                // The screen metrics below only feed the log line; none of them is added to
                // result.
                Display display =  this.cordova.getActivity().getWindowManager().getDefaultDisplay();
                display.getMetrics(metrics);

                // Get the screen dimensions in pixels
                int screenWidthPx = metrics.widthPixels;
                int screenHeightPx = metrics.heightPixels;

                // Get the screen dimensions in dp
                double density = metrics.densityDpi / 160.0;
                // dp divides pixels by densityDpi/160 and rounds up, e.g. 1080 px at 420 dpi: 1080
                // / 2.625 = 411.4, ceil 412.
                int screenWidthDp = (int) Math.ceil(screenWidthPx / density);
                int screenHeightDp = (int) Math.ceil(screenHeightPx / density);

                // Get the screen size in inches
                double screenSizeInches = Math.sqrt(Math.pow(screenWidthPx / metrics.xdpi, 2) + Math.pow(screenHeightPx / metrics.ydpi, 2));
                // The diagonal uses physical dpi per axis, e.g. 1080x2340 px at 420 dpi both ways
                // gives sqrt(2.571^2 + 5.571^2) ≈ 6.14; String.format uses the default locale, so
                // the decimal separator may be a comma.
                String screenSizeString = String.format("%.2f", screenSizeInches);

                // Get the screen size categorically
                String screenSizeCategory = "unknown";
                // The mask keeps only the size bits of screenLayout; an undefined size or any
                // value outside the four cases leaves "unknown".
                int screenLayoutSize = this.cordova.getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                switch (screenLayoutSize) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        screenSizeCategory = "small";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        screenSizeCategory = "normal";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        screenSizeCategory = "large";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        screenSizeCategory = "xlarge";
                        break;
                }

                // Log the screen size
                Logger.logInfo("DeviceInfoPlugin", "Screen size: " + screenSizeString + "in (" + screenSizeCategory + ") - " + screenWidthPx + "x" + screenHeightPx + "px (" + screenWidthDp + "x" + screenHeightDp + "dp)");

                // Execute the JavaScript callback success handler
                callbackContext.success(result);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logInfo("DeviceInfoPlugin", "Error getting PackageInfo in DeviceInfoPlugin");
                // The package lookup is the first step in the try, so result is still empty when
                // this error is sent.
                callbackContext.error(result);
            } catch (JSONException e) {
                Logger.logInfo("DeviceInfoPlugin", "Error getting uuid or osVersion from device");
                callbackContext.error(result);
            } catch (Exception e) {
                try {
                    // Any other exception adds its message under "Error" alongside the fields
                    // gathered so far.
                    result.put("Error", e.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                callbackContext.error(result);
            }

            return true;
        } else if (action.equals("getNativeParam")) {
            try {
                Context context = cordova.getActivity().getApplicationContext();
                // GET_META_DATA fills ai.metaData for the fallback lookup; this runs before the
                // param check, so a lookup failure fails every parameter.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String param = args.getString(0);
                String paramValue = null;

                if (param.equals("darkModeState")) {
                    // The cast requires a SugarNomadActivity host; otherwise ClassCastException
                    // reaches the catch and its message goes to the error callback.
                    paramValue = String.valueOf((((SugarNomadActivity) cordova.getActivity()).getUiModeStyle()));
                } else if (param.equals("cameraAccess")) {
                    int cameraAccessState;
                    // Codes: 0 is granted, 1 is denied and 2 is not determined. Code 1 needs
                    // shouldShowRequestPermissionRationale to return false and the stored USER_ASKED_CAMERA_ACCESS flag to be
                    // set. Anything else is 2.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraAccessState = 0; // Granted
                    } else {
                        // shouldShowRequestPermissionRationale is false both before the first
                        // request and after a permanent denial, so the stored flag separates those
                        // two cases.
                        boolean isDenied = !ActivityCompat.shouldShowRequestPermissionRationale(cordova.getActivity(), Manifest.permission.CAMERA);
                        boolean previouslyAsked = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("USER_ASKED_CAMERA_ACCESS", false);
                        cameraAccessState = (isDenied && previouslyAsked) ? 1 : 2; // Denied : NotDetermined
                    }
                    paramValue = String.valueOf(cameraAccessState);
                } else {
                    // Any other name is read as a manifest meta-data string: an absent key gives
                    // null, and a manifest with no meta-data leaves metaData null, so the call
                    // throws into the catch.
                    paramValue = ai.metaData.getString(param);
                }
                
                callbackContext.success(paramValue);
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if (action.equals("forceColorScheme")) {
            try {
                SugarNomadActivity activity = (SugarNomadActivity) cordova.getActivity();
                // getInt throws JSONException when the first argument is missing or cannot be read
                // as an int, and the catch sends its message.
                int colorScheme = args.getInt(0);

                // Save the color scheme preference
                SharedPreferences sharedPref = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The value is stored as given, including 0, not as the mode it resolves to below.
                editor.putInt("userInterfaceStyle", colorScheme);
                editor.apply();

                // Force the color scheme
                int currentStyle = (colorScheme == 0) ? activity.getUiModeStyle() : colorScheme;
                // 0 means follow the activity's current mode. A resolved night mode picks the dark
                // theme, and every other value picks the light one.
                activity.setTheme(currentStyle == AppCompatDelegate.MODE_NIGHT_YES ? com.lansavia.nomad.R.style.CustomActivityThemeNoActionBarDark : com.lansavia.nomad.R.style.CustomActivityThemeNoActionBarLight);

                // e.g. 0 while getUiModeStyle returns MODE_NIGHT_YES picks the dark style, and 1
                // (MODE_NIGHT_NO) picks light; setTheme affects views inflated afterwards, not
                // those already shown.
                callbackContext.success("done");
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if (action.equals("localizationGetCountryName2CodeMapping")) {
            try {
                // The first argument must be a JSON array; any failure reading it or building the
                // mapping goes to the error callback with its message.
                callbackContext.success(AppContextHolder.getCountryNameToCodeMapping(args.getJSONArray(0)));
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }

            return true;
        }

        // Returning false makes Cordova report the action to JavaScript as invalid.
        return false;
    }
}
