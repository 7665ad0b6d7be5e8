package app.callerid.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import com.lansavia.nomad.NomadSystemWebChromeClient;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.LOG;

/**
 * A ValueCallback implementation that opens the file chooser for the webview,
 * offering a camera capture when the camera permission was granted
 */
public final class FileChooserCallback implements ValueCallback<Boolean>
{
    public final CameraFileChromeClient client;
    public final ValueCallback callback;
    public final WebChromeClient.FileChooserParams params;

    /**
     * Constructor
     * @param _client The chrome client that requested the file chooser
     * @param _params The user options for selecting a file
     * @param _callback The callback to process the selection
     */
    public FileChooserCallback (CameraFileChromeClient _client, WebChromeClient.FileChooserParams _params, ValueCallback _callback)
    {
        client = _client;
        params = _params;
        callback = _callback;
    }


    @Override
    public final void onReceiveValue (Boolean granted)
    {
        Intent cameraIntent = null;
        Context context = client.context;
        PackageManager packageManager = context.getPackageManager();

        boolean cameraEnabled = false;

        // The camera is offered only when permission is granted, an app handles capture and the
        // output file is created. Any failure leaves a plain file chooser.
        if (granted) {
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (cameraIntent.resolveActivity(packageManager) != null) {
                File file = null;

                try {
                    file = CameraFileChromeClient.createImageFile(client);
                } catch (IOException ex) {
                    LOG.w("Error occurred while creating the file.", ex);
                }

                if (file != null) {
                    // The authority must match a provider declared for the package. The URI is
                    // kept on the client so the result plugin can fall back to it.
                    client.photoUri = FileProvider.getUriForFile(context, 
                            context.getPackageName() + ".fileviwerplugin.provider", file);
                    // EXTRA_OUTPUT makes the camera write the image to that URI, so the result
                    // intent may carry no data.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, client.photoUri);
                    cameraEnabled = true;
                }
            }
        }

        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the inverse of the grant, so the value is true after a denial.
        editor.putBoolean("USER_ASKED_CAMERA_ACCESS", !granted);
        editor.apply();

        boolean multiple = (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        Intent i = params.createIntent();
        // Multiple selection follows the mode the webview requested.
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);

        try {
            if (cameraEnabled) {
                // The camera intent is added as an extra initial option beside the chooser
                // targets. Both paths use the chooser's request code, which the result plugin
                // checks.
                Intent chooserIntent = Intent.createChooser(i, null);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { cameraIntent });
                client.cordova.startActivityForResult(new FileChooserResultPlugin(this), chooserIntent, NomadSystemWebChromeClient.FILECHOOSER_RESULTCODE);
            } else {
                client.cordova.startActivityForResult(new FileChooserResultPlugin(this), i, NomadSystemWebChromeClient.FILECHOOSER_RESULTCODE);
            }
        } catch (ActivityNotFoundException e) {
            LOG.w("No activity found to handle file chooser intent.", e);
            callback.onReceiveValue(null);
        }
    }

}
