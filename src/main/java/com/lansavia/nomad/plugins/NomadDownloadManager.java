/*
 * Downloads a URL to a file on an AsyncTask, shows a horizontal progress dialog and reports the
 * outcome through a DownloadCallback. performDownload stores the context and callback in fields,
 * builds the dialog on the UI thread, then starts the task. onPreExecute takes a partial wake lock
 * and shows the dialog, doInBackground streams the body in 4096-byte chunks and publishes
 * percentages, and onPostExecute or onCancelled releases the lock and calls the callback. The
 * context must be an Activity, because every dialog step casts it and posts to its UI thread.
 */
package com.lansavia.nomad.plugins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NomadDownloadManager {

    /**
     * Header that carries authToken; it is sent only when the token is non-empty.
     */
    private static final String REQUEST_HEADER_OAUTH_TOKEN = "OAuth-Token";

    private Context appContext;
    /**
     * Created by the runnable in performDownload; the show, update and dismiss helpers all expect
     * it to exist.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Shared by every task started from this instance; each performDownload call replaces it.
     */
    private DownloadCallback callback;

    /**
     * For plain downloads path is the output file itself; for XHR downloads it is a directory, and
     * the file name comes from Content-Disposition. authToken must be non-null, because
     * doInBackground calls isEmpty on it.
     */
    public void performDownload(Context appContext, String url, String path,
                                boolean isXhrDownload, String authToken, DownloadCallback callback) {
        this.callback = callback;
        this.appContext = appContext;

        final DownloadTask downloadTask = new DownloadTask();

        // Cancelling the dialog cancels the task with interruption, so the read loop stops,
        // deletes the partial file, and completion goes to onCancelled instead of onPostExecute.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(appContext);
                mProgressDialog.setMessage("Downloading...");
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);

                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        downloadTask.cancel(true);
                    }
                });
            }
        };

        // A non-Activity context fails here with ClassCastException before any download starts.
        Activity activity = (Activity)appContext;
        activity.runOnUiThread(runnable);

        downloadTask.execute(new DownloadTaskParams(url, path, isXhrDownload, authToken));
    }

    /**
     * Bundles the four arguments into the single varargs element that doInBackground reads as
     * params[0].
     */
    private static class DownloadTaskParams {
        String url;
        String path;
        boolean isXhrDownload;
        String authToken;

        DownloadTaskParams(String url, String path, boolean isXhrDownload, String authToken) {
            this.url = url;
            this.path = path;
            this.isXhrDownload = isXhrDownload;
            this.authToken = authToken;
        }
    }

    /**
     * The progress value is a percentage. The result is null on success, "4" or "5" for connection
     * failures, or free text for other errors.
     */
    private class DownloadTask extends AsyncTask<DownloadTaskParams, Integer, String> {

        private PowerManager.WakeLock mWakeLock;
        private String xhrFileName;
        /**
         * These two stay null for plain downloads, so the file object reported on success then has
         * no name or mime keys.
         */
        private String xhrFileMime;
        // Set when doInBackground has already answered the callback, so onPostExecute does not again.
        private boolean answered;

        @Override
        protected String doInBackground(DownloadTaskParams... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {

                URL url = new URL(params[0].url);
                String filename = params[0].path;
                boolean isXhrDownload = params[0].isXhrDownload;
                String authToken = params[0].authToken;
                connection = (HttpURLConnection) url.openConnection();
                if (!authToken.isEmpty()) {
                    connection.setRequestProperty(REQUEST_HEADER_OAUTH_TOKEN, authToken);
                }
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                    JSONObject error = new JSONObject();
                    JSONObject file = new JSONObject();

                    error.put("errorCode", 1);
                    error.put("httpErrorCode", connection.getResponseCode());
                    error.put("httpErrorMessage", connection.getResponseMessage());
                    // The callback is answered from the background thread here, and answered stops
                    // onPostExecute from answering again. For a 404 the caller gets rc 1 with
                    // httpErrorCode 404, and the task result is the text "Server returned HTTP 404
                    // Not Found".
                    callback.onComplete(1, error, file);
                    answered = true;

                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // Position to the proper path for media files
                if (isXhrDownload) {
                    xhrFileMime = connection.getHeaderField("Content-Type");
                    String disposition = connection.getHeaderField("Content-Disposition");
                    if (disposition == null) {
                        disposition = "";
                    }
                    // Quoted form stops at the closing quote; for filename="report.pdf" the match
                    // is report.pdf. The unquoted form also stops at the next parameter's ";".
                    String regExp = !disposition.contains("filename=\"") ? "filename=([^\";]+)" : "filename=\"([^\"]+)\"";
                    final Matcher matcher = Pattern.compile(regExp).matcher(disposition);
                    // the last match wins; without a match the file is unnamed.pdf
                    xhrFileName = "unnamed.pdf";
                    // If nothing matches, the file is written to path/unnamed.pdf.
                    String targetPath = filename + "/" + xhrFileName;
                    while (matcher.find()) {

                        String matchedName = matcher.group(1);
                        if (matchedName != null) {
                            // Keeps the file inside the target directory: filename="docs/a.pdf"
                            // becomes a.pdf.
                            matchedName = baseName(matchedName);
                        }

                        // Names that become empty after stripping, such as "dir/" or "..", fall
                        // back to unnamed.pdf.
                        if (matchedName == null || matchedName.isEmpty()) {
                            matchedName = "unnamed.pdf";
                        }

                        targetPath = filename + "/" + matchedName;
                        xhrFileName = matchedName;
                    }
                    filename = targetPath;
                }
                // download the file
                input = connection.getInputStream();
                // Opening the output replaces any existing file at this path.
                output = new FileOutputStream(filename);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        output.close();
                        // Cancelled
                        File file = new File(filename);
                        if (file.exists()) {
                            file.delete();
                        }
                        output = null;
                        break;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {// only if total length is known
                        // Long arithmetic avoids overflow before the division; 2048 bytes of 8192
                        // gives 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (ConnectException e) {
                // These handlers must stay in this order, because ConnectException and
                // FileNotFoundException are both IOException subclasses.
                return Integer.toString(4);
            } catch (FileNotFoundException e) {
                return Integer.toString(5); // Invalid URL
            } catch (IOException e) {
                return Integer.toString(5); // Connection Error
            } catch (Exception e) {
                // For example, a NullPointerException from a null authToken ends up here as text,
                // which onPostExecute shows in a toast.
                return e.toString();
            } finally {
                // Errors while closing are ignored so the connection is still disconnected.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Null means success. A cancelled task also returns null here, but onCancelled handles
            // it.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
            // The lock is tagged with this task's class name.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            // Released in onPostExecute, or in onCancelled.
            mWakeLock.acquire();

            showProgressDialog();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Arrives on the UI thread with the percentage worked out in doInBackground.
            updateProgressDialog(progress[0]);
        }

        @Override
        protected void onCancelled(String result) {
            // onPostExecute does not run for a cancelled task: the lock is let go, and the caller
            // told, here. Cancelling the dialog has already closed it.
            mWakeLock.release();
            // Cancellation is reported as rc 1 with empty error and file objects.
            callback.onComplete(1, new JSONObject(), new JSONObject());
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();

            dismissProgressDialog();

            JSONObject error = new JSONObject();
            JSONObject file = new JSONObject();

            if (result != null) {
                try {
                    // "4" or "5" parse to the caller's error code. Message text throws here and
                    // falls through to the toast branch.
                    int errorCode = Integer.parseInt(result);

                    error.put("errorCode", errorCode);
                    callback.onComplete(errorCode, error, file);
                } catch (Exception ex) {

                    Toast.makeText(appContext, "Download error: " + result, Toast.LENGTH_LONG).show();
                    // Skips the HTTP error case, which doInBackground has already reported.
                    if (!answered) {
                        callback.onComplete(1, error, file);
                    }
                }
            } else {
                Toast.makeText(appContext, "File downloaded", Toast.LENGTH_SHORT).show();

                try {

                    // Only XHR downloads set these. For plain downloads the null values leave the
                    // keys absent.
                    file.put("filename", xhrFileName);
                    file.put("file_mime_type", xhrFileMime);

                } catch (Exception ex) {
                    callback.onComplete(1, error, file);
                }

                // Success is rc 0 with an empty error object.
                callback.onComplete(0, error, file);
            }
        }
    }

    /**
     * Cuts after the last '/' or '\', so "C:\tmp\a.pdf" gives "a.pdf", and a name with neither is
     * kept whole (cut is -1). Trailing spaces are trimmed, and "." or ".." becomes empty so the
     * caller falls back.
     */
    private static String baseName(String name) {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(cut + 1).trim();
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    /**
     * Posts to the Activity's UI thread; mProgressDialog must already exist.
     */
    private void showProgressDialog() {
        Activity activity = (Activity)appContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });
    }

    /**
     * Posts the new percentage to the dialog on the UI thread.
     */
    private void updateProgressDialog(final int progress) {
        Activity activity = (Activity)appContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setProgress(progress);
            }
        });
    }

    /**
     * Called from onPostExecute only; the cancel path relies on the dialog cancel having closed
     * it.
     */
    private void dismissProgressDialog() {
        Activity activity = (Activity)appContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });
    }
}
