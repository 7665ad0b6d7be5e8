/*
 * A callback interface with one method, through which the outcome of a finished download is
 * delivered.
 */
package app.browser;

import org.json.JSONObject;

/**
 * The outcome of a download: resultCode 0 on success, else an error code also placed in result;
 * data names the file that was written.
 */
public interface DownloadListener {
    void onResult(int resultCode, JSONObject result, JSONObject data);
}
