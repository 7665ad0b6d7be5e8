/*
 * Answers a Cordova callback once a download reports its result. Mode 0 only signals success or
 * passes the error object on. Any other mode also opens the downloaded file through
 * FileViewerPlugin.viewFile, using the MIME type and file data the download returned.
 */
package app.browser;

import com.lansavia.nomad.Logger;
import com.lansavia.nomad.plugins.FileViewerPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadCallback implements DownloadListener {

    public final int mode;
    public final FileViewerPlugin plugin;
    public final CallbackContext callback;

    public DownloadCallback(FileViewerPlugin plugin, CallbackContext callback, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.callback = callback;
    }

    /**
     * A resultCode above zero is a failure and sends result as the error; zero or below counts as
     * success.
     */
    public final void onResult(int resultCode, JSONObject result, JSONObject data) {

        switch (this.mode) {
            case 0:
                if (resultCode > 0) {
                    Logger.logDebug("FileViewerPlugin", "File download failed:" + resultCode);
                    this.callback.error(result);
                } else {
                    Logger.logDebug("FileViewerPlugin", "File download success");
                    this.callback.success();
                }
                break;
            default:
                if (resultCode > 0) {
                    Logger.logDebug("FileViewerPlugin", "File xhr download failed:" + resultCode);
                    this.callback.error(result);
                } else {
                    Logger.logDebug("FileViewerPlugin", "File xhr download success");

                    try {
                        JSONArray args = new JSONArray();
                        // viewFile receives the data object as args[0], along with the callback,
                        // so the plugin answers the caller itself.
                        args.put(0, data);
                        // data must hold file_mime_type; if it is missing, getString throws and
                        // the callback gets "Error." instead.
                        this.plugin.viewFile(data.getString("file_mime_type"), args, this.callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.callback.error("Error.");
                    }
                }
        }

    }
}
