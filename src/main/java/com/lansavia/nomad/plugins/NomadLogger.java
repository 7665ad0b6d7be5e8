/*
 * Exposes the static Logger to JavaScript. write forwards one entry, setLogLevel changes the
 * global level and stores it in the "logger" preferences, and makeLogFile returns either the live
 * log path or the path of an HTML page in the cache with the log embedded. The log writer is
 * closed on pause, stop and destroy, and makeLogFile closes and reopens it before using the log
 * file.
 */
package com.lansavia.nomad.plugins;

import app.core.AppContextHolder;

import android.content.Context;
import android.content.res.Resources;


import com.lansavia.nomad.R;
import com.lansavia.nomad.Logger;

import io.sentry.instrumentation.file.SentryFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/** Exposes the native log to JavaScript: writing entries, setting the level and exporting the log file. */
public class NomadLogger extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws
            JSONException {
        if (action.equals("write")) {
            int logLevel = args.getInt(0);
            String component = args.getString(1);
            String messageFormat = args.getString(2);

            // The JavaScript level is mapped to a Logger priority; the message text is passed as
            // given with no format arguments.
            Logger.writeEntry(Logger.LogLevelToPriority(logLevel), component, messageFormat, null);

            callbackContext.success();
            return true;
        } else if (action.equals("setLogLevel")) {
            int logLevel = args.getInt(0);
            // The priority is set in memory and its ordinal is stored under currentLogLevel.
            int level = Logger.logLevel = Logger.LogLevelToPriority(logLevel);
            AppContextHolder.appContext.getSharedPreferences("logger", Context.MODE_PRIVATE).edit()
                    .putInt("currentLogLevel", Logger.levelOrdinal(level)).apply();
            callbackContext.success();
            return true;
        } else if (action.equals("makeLogFile")) {
            boolean concatData = args.getBoolean(0);
            // The writer is cycled before the file is read or its path is handed out.
            Logger.closeWriter();
            Logger.openWriter();
            String readData = null;
            String resultPath = null;
            // false returns the raw log path; true builds the HTML page from the nomad_log raw
            // template.
            if(!concatData) {
                resultPath = Logger.logPath;
            }else {
                Resources res = AppContextHolder.appContext.getResources();
                InputStream in = res.openRawResource(
                    R.raw.nomad_log);
                InputStreamReader isr = new InputStreamReader(in);
                String htmlData = Logger.readAll(isr);
                readData = Logger.readLog();
                // Backticks and angle brackets in the log become HTML entities so log text cannot
                // close the template's markup or a backtick string.
                readData = readData.replace("`", "&#96;");
                readData = readData.replace("<", "&lt;");
                readData = readData.replace(">", "&gt;");
                htmlData = htmlData.replace("{{LOG_DATA}}", readData);

                resultPath = Logger.resolveCachePath("nomad_log.html");
                try {
                    File f  = new File(resultPath);
                    // Deleting any older copy first; a failure here is ignored, since the writer
                    // below opens the file with append false and replaces it anyway.
                    if(f.exists()){
                        f.delete();
                    }
                } catch (Exception e) {
                }
                resultPath = Logger.resolveCachePath("nomad_log.html");
                // try-with-resources closes the file even when writing throws.
                try (Writer myWriter = new SentryFileWriter(new File(resultPath), false)) {
                    myWriter.write(htmlData);
                    myWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                    // Returns true after the error so Cordova does not also report the action as
                    // invalid.
                    return true;
                }
            }
            callbackContext.success(resultPath);
            return true;
        }
        // Unknown actions receive an explicit error and also return false.
        callbackContext.error("Unknown action name");
        return false;
    }

    @Override
    public void onPause(boolean multitasking) {
        Logger.closeWriter();
        super.onPause(multitasking);
    }

    @Override
    public void onStop() {
        Logger.closeWriter();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.closeWriter();
        super.onDestroy();
    }
}
