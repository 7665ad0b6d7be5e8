package app.callerid.support;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * A SystemWebChromeClient extension that asks for camera access
 * before showing the file chooser of the webview
 */
public final class CameraFileChromeClient extends SystemWebChromeClient
{
    public Context context;
    public CordovaInterfaceImpl cordova;

    public File tmpDir;
    public Uri photoUri;


    /**
     * Creates a file with JPEG extension, using the current
     * date for its name, in the client's photo directory
     * @param client The client providing the directory
     * @return The file instance
     * @throws IOException Error preparing the file for use
     */
    public static File createImageFile (CameraFileChromeClient client) throws IOException
    {
        // createTempFile adds a unique suffix, so two captures in the same second still get
        // distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // tmpDir serves as the directory. If it is null, the system temp directory is used.
        return File.createTempFile(imageFileName, ".jpg", client.tmpDir);
    }


    @Override
    public final boolean onShowFileChooser (WebView webView, ValueCallback callback, WebChromeClient.FileChooserParams params)
    {
        String camera[] = {Manifest.permission.CAMERA};
        FileChooserCallback fileChooserCallback = new FileChooserCallback(this, params, callback);
        CordovaPlugin plugin = new CameraPermissionPlugin(fileChooserCallback);

        // The helper plugin needs the cordova interface for its permission calls, so it is set
        // before use.
        plugin.cordova = cordova;
        // If permission is already granted, the chooser opens straight away. Otherwise
        // CameraPermissionPlugin opens it once the request returns.
        if (PermissionHelper.hasPermission(plugin, Manifest.permission.CAMERA)) {
            fileChooserCallback.onReceiveValue(true);
        } else {
            PermissionHelper.requestPermissions(plugin, 1001, camera);
        }

        // Returning true tells the webview the callback will be answered, either now or after the
        // permission result.
        return true;
    }


    /**
     * Constructor
     * @param parentEngine The main application content bridge instance
     */
    public CameraFileChromeClient (SystemWebViewEngine parentEngine)
    {
        super(parentEngine);
    }

}
