package app.callerid.support;

import android.net.Uri;

import com.lansavia.nomad.BaseNomadActivity;

import org.apache.cordova.CordovaPlugin;

/**
 * A CordovaPlugin implementation that hands a file URI back to the
 * activity once the permission request with code 1001 has returned
 */
public final class UriPermissionPlugin extends CordovaPlugin
{

    public final boolean forceReload;
    public final BaseNomadActivity activity;
    public final Uri uri;


    /**
     * Constructor
     * @param host The activity to request the permission
     * @param fileUri The URI representing the file
     * @param reload Flag passed on to the activity together with the URI
     */
    public UriPermissionPlugin (BaseNomadActivity host, Uri fileUri, boolean reload)
    {
        activity = host;
        uri = fileUri;
        forceReload = reload;
    }


    @Override
    public final void onRequestPermissionResult (int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1001 continues, and file data is sent regardless of the grant results,
        // so a denial still reaches sendFileData. Other codes are ignored.
        switch (requestCode) {
            case 1001:
                activity.sendFileData(uri, forceReload);
                break;
        }
    }

}
