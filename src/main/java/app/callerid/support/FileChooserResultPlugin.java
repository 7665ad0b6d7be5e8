/*
 * Turns the result of the file chooser activity into a URI array and hands it to the waiting
 * chooser callback. Multiple picks come from ClipData, a single pick from the data URI; a null
 * intent, or one with neither, falls back to the photo URI the client prepared for the camera.
 */
package app.callerid.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import com.lansavia.nomad.NomadSystemWebChromeClient;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;

/**
 * A CordovaPlugin implementation for responding to the result 
 * from requesting a file through the user interface
 */
public final class FileChooserResultPlugin extends CordovaPlugin
{
    public final FileChooserCallback chooser;


    /**
     * Constructor
     * @param _chooser The chooser instance
     */
    public FileChooserResultPlugin (FileChooserCallback _chooser)
    {
        chooser = _chooser;
    }


    @Override
    public final void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        // Stays null for another request code or a non-OK result, and that null is passed to the
        // webview callback.
        Uri result[] = null;

        if (requestCode == NomadSystemWebChromeClient.FILECHOOSER_RESULTCODE && resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                result = new Uri[]{chooser.client.photoUri};
            } else if (intent.getClipData() != null) {
                // One entry per clip item, so three picked files give a three-element array.
                result = new Uri[intent.getClipData().getItemCount()];

                for (int i = 0; i < result.length; i++) {
                    result[i] = intent.getClipData().getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            } else {
                result = new Uri[]{chooser.client.photoUri};
            }
        }

        LOG.d("NomadSystemWebChromeClient", "Received chooser Uri: " + result);
        chooser.callback.onReceiveValue(result);
    }

}
