/*
 * Downloads one URL to a file on an AsyncTask worker thread and reports the outcome to
 * host.listener as a code plus two JSON objects. onPreExecute takes a partial wake lock and shows
 * the host's progress dialog. doInBackground fetches with the WebView's cookies, streams to disk
 * and publishes percentages. onPostExecute or onCancelled then releases the lock, dismisses the
 * dialog and answers the listener. doInBackground returns null on success, a numeric string for a
 * connection or I/O failure, and other text for other errors, and onPostExecute branches on that
 * form.
 */
package app.browser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import org.json.JSONObject;

public final class FileDownloadTask extends AsyncTask<DownloadParams, Integer, String> {
    /**
     * Acquired in onPreExecute and released in onPostExecute or onCancelled, whichever ends the
     * task.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Content-Type of the response, set only when useHeaderName is true and otherwise left null.
     */
    public String mimeType;
    /**
     * The chosen file name, taken from Content-Disposition when useHeaderName is set and otherwise
     * left null.
     */
    public String fileName;
    // Set when doInBackground has already answered the listener, so onPostExecute does not again.
    public boolean answered;
    /**
     * Supplies the context for UI and system services, the progress dialog holder, and the
     * listener that receives results.
     */
    public final support.DownloadHost host;

    public FileDownloadTask(support.DownloadHost host) {
        this.host = host;
    }

    /**
     * Only params[0] is read. Every exit path, including a return from inside try, closes the
     * output, the input and the connection in finally.
     */
    @Override
    public final String doInBackground(DownloadParams... params) {
        FileOutputStream output = null;
        InputStream input = null;
        HttpURLConnection connection = null;

        String status;
        try {
            //Unpack parameters
            String fileUrl = params[0].url;
            URL url = new URL(fileUrl);
            String filePath = params[0].filePath;
            boolean useHeaderName = params[0].useHeaderName;
            String authToken = params[0].authToken;

            connection = (HttpURLConnection) url.openConnection();

            // An empty token adds no OAuth-Token header.
            if (!authToken.isEmpty())
                connection.setRequestProperty("OAuth-Token", authToken);

            // Cookies the WebView holds for this URL are sent, so the download shares the
            // browser's session.
            String cookie = CookieManager.getInstance().getCookie(fileUrl);

            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }

            connection.connect();

            //Cancel download if 200 HTTP status code is not received
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                JSONObject result = new JSONObject();
                JSONObject data = new JSONObject();
                result.put("errorCode", 1);
                result.put("httpErrorCode", connection.getResponseCode());
                result.put("httpErrorMessage", connection.getResponseMessage());
                // The listener gets code 1 with the HTTP status and message here. The returned
                // text is not numeric, so onPostExecute only shows it in a toast and, because
                // answered is set, skips a second listener call.
                this.host.listener.onResult(1,result,data);
                this.answered = true;
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }

            // This is -1 when the server sends no length, which turns progress reporting off
            // below.
            int fileLength = connection.getContentLength();
            String patternString;

            // The quoted form takes text up to the closing quote, so filename="a b.pdf" gives "a
            // b.pdf"; the unquoted form stops at a quote or at the next parameter's ";".
            if (useHeaderName) {
                this.mimeType = connection.getHeaderField("Content-Type");
                String disposition = connection.getHeaderField("Content-Disposition");
                if (disposition == null) {
                    disposition = "";
                }
                if (disposition.contains("filename=\"")) {
                    patternString = "filename=\"([^\"]+)\"";
                } else {
                    patternString = "filename=([^\";]+)";
                }

                Pattern pattern = Pattern.compile(patternString);
                Matcher matcher = pattern.matcher(disposition);

                // The last file name in the header wins; without one the file is "unnamed.pdf"
                this.fileName = "unnamed.pdf";
                String headerPath = filePath + "/" + this.fileName;
                while (matcher.find()) {

                    String fileName = matcher.group(1);
                    if (fileName != null) {
                        // Keeps only the last path segment, so "docs/a.pdf" becomes "a.pdf".
                        fileName = new File(fileName).getName();
                    }
                    // An empty, "." or ".." name falls back to the default name.
                    if (fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                        fileName = "unnamed.pdf";
                    }

                    headerPath = filePath + "/" + fileName;
                    this.fileName = fileName;
                }
                // From here filePath is the directory plus the chosen name rather than the
                // directory that was passed in.
                filePath = headerPath;
            }

            input = connection.getInputStream();

            // The plain file stream is wrapped through Sentry's file instrumentation factory,
            // which records I/O for this path.
            output = SentryFileOutputStream.Factory.create(new FileOutputStream(filePath), filePath);
            byte[] data = new byte[4096];
            long total = 0;

            int count;
            while ((count = input.read(data)) != -1) {
                // On cancellation the partial file is closed and deleted. output is set to null so
                // finally does not close it twice, and the method returns null. AsyncTask then
                // calls onCancelled instead of onPostExecute.
                if (this.isCancelled()) {
                    output.close();
                    File errorFile = new File(filePath);
                    if (errorFile.exists()) {
                        errorFile.delete();
                    }

                    output = null;
                    break;
                }

                total += count;

                if (fileLength > 0) {
                    // Multiplying by 100L keeps the product in long, so large files do not
                    // overflow int; for example, 2048 of 8192 bytes gives 25.
                    publishProgress((int) (100L * total / fileLength));
                }

                output.write(data, 0, count);
            }

            return null;
        } catch (ConnectException e) {
            // Numeric statuses travel as strings: 4 for a refused connection and 5 for any other
            // I/O failure, including a missing file. onPostExecute parses them back into listener
            // codes.
            status = Integer.toString(4);
        } catch (FileNotFoundException e) {
            status = Integer.toString(5);
        } catch (IOException e) {
            status = Integer.toString(5);
        } catch (Exception e) {
            // Any other exception yields its text, which onPostExecute cannot parse as a number
            // and therefore treats as a generic error.
            status = e.toString();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }

        }
        return status;
    }

    @Override
    public final void onPostExecute(String errorMessage) {
        wakeLock.release();
        // Runs on the main thread after doInBackground; mode 2 dismisses the progress dialog.
        this.host.context.runOnUiThread(new ProgressDialogRunnable(this.host, 2));


        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();

        if (errorMessage != null) {

            try {
                // A numeric status such as "4" is passed on as code 4, with errorCode 4 in result.
                // Text makes parseInt throw and takes the toast branch.
                int errorCode = Integer.parseInt(errorMessage);
                result.put("errorCode", errorCode);
                this.host.listener.onResult(errorCode, result, data);
            } catch (Exception e) {
                Toast.makeText(this.host.context, "Download error: " + errorMessage, Toast.LENGTH_LONG).show();
                if (!this.answered) {
                    this.host.listener.onResult(1,result,data);
                }
            }
        } else {
            // On success the listener receives code 0, with the file name and MIME type in data.
            Toast.makeText(this.host.context, "File downloaded", Toast.LENGTH_SHORT).show();

            try {
                data.put("filename", this.fileName);
                data.put("file_mime_type", this.mimeType);
            } catch (Exception e) {
                this.host.listener.onResult(1,result,data);
            }

            this.host.listener.onResult(0,result,data);
        }

    }

    @Override
    public final void onCancelled(String errorMessage) {
        // onPostExecute does not run for a cancelled task: the lock and the dialog are let go, and
        // the listener told, here.
        wakeLock.release();
        this.host.context.runOnUiThread(new ProgressDialogRunnable(this.host, 2));
        // Whatever error text arrives, the listener gets code 1 with two empty objects.
        this.host.listener.onResult(1, new JSONObject(), new JSONObject());
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) this.host.context.getSystemService(Context.POWER_SERVICE);
        // The CPU stays on while the screen may turn off.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FileDownloadTask.class.getName());
        this.wakeLock.acquire();
        // Mode 1 shows the dialog, so host.dialogHolder must already hold one built by
        // ProgressDialogRunnable mode 0.
        this.host.context.runOnUiThread(new ProgressDialogRunnable(this.host, 1));
    }

    @Override
    public final void onProgressUpdate(Integer[] progress) {
        super.onProgressUpdate(progress);
        int percent = progress[0];
        // progress[0] holds the single percentage that publishProgress sent, and it is handed to
        // the UI thread for display.
        this.host.context.runOnUiThread(new tasks.ProgressUpdateRunnable(this.host, percent, 1));
    }

}
