package app.callerid.support;

import android.content.pm.PackageManager;
import android.webkit.ValueCallback;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;

/**
 * A CordovaPlugin implementation for processing the result from 
 * requesting camera permission before showing the file chooser
 */
public final class CameraPermissionPlugin extends CordovaPlugin
{

    public final ValueCallback callback;


    /**
     * Constructor
     * @param _callback The callback that opens the file chooser
     */
    public CameraPermissionPlugin (FileChooserCallback _callback)
    {
        callback = _callback;
    }


    @Override
    public final void onRequestPermissionResult (int requestCode, String[] permissions, int[] grantResults)
    {
        // One denied entry is enough to report false. True requires every result to be granted,
        // and an empty results array also reports true.
        for (int i = 0, l = grantResults.length; i < l; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                LOG.d("NomadSystemWebChromeClient", "The camera permission is not granted!");
                callback.onReceiveValue(false);
                return;
            }
        }

        callback.onReceiveValue(true);
    }

}
