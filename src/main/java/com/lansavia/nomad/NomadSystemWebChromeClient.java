package com.lansavia.nomad;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Chrome client that adds a camera option to the web file chooser when camera permission is
 * granted.
 */
public class NomadSystemWebChromeClient extends SystemWebChromeClient {

    private static final String LOG_TAG = "NomadSystemWebChromeClient";
    private static final String TMP_DIR = "tmp";
    /**
     * Request code for the chooser activity; onActivityResult answers null for any other code.
     */
    public static final int FILECHOOSER_RESULTCODE = 51730;

    protected CordovaInterfaceImpl cordova;
    protected File tmpDir;
    private Context appContext;
    private Uri takePictureUri = null;

    public NomadSystemWebChromeClient(
            SystemWebViewEngine parentEngine,
            CordovaInterfaceImpl cordova
    ) {
        super(parentEngine);
        this.cordova = cordova;
        appContext = parentEngine.getView().getContext();

        // Scratch area for camera shots under the app's external files directory; it is emptied or
        // created on every construction.
        tmpDir = new File(appContext.getExternalFilesDir(null), TMP_DIR);
        cleanTempDir();
    }

    /**
     * Clean up the temp directory located at external file private directory
     */
    public void cleanTempDir() {
        if (tmpDir.exists()) {
            // Only delete non directory files. Add in subdirectories if needed in the future
            String[] fileNames = tmpDir.list();
            // Each entry is deleted; File.delete fails on a non-empty subdirectory, so such
            // entries remain.
            for (String fileName : fileNames) {
                File target = new File(tmpDir, fileName);
                target.delete();
            }
        } else {
            tmpDir.mkdirs();
        }
    }

    /**
     * Request the camera permission on demand
     * @param resultCallback callback triggered by the request
     */
    public void requestCameraPermission(ValueCallback<Boolean> resultCallback) {
        String[] permissions = {Manifest.permission.CAMERA};
        // Throwaway plugin that only receives the permission result; it needs cordova set before
        // PermissionHelper uses it.
        CordovaPlugin permissionRequester = new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                // A single denial reports false; an empty grantResults array reports true.
                for (int r : grantResults) {
                    if (r == PackageManager.PERMISSION_DENIED) {
                        LOG.d(LOG_TAG, "The camera permission is not granted!");
                        resultCallback.onReceiveValue(false);
                        return;
                    }
                }
                resultCallback.onReceiveValue(true);
            }
        };
        permissionRequester.cordova = this.cordova;

        if (PermissionHelper.hasPermission(permissionRequester, Manifest.permission.CAMERA)) {
            resultCallback.onReceiveValue(true);
        } else {
            PermissionHelper.requestPermissions(permissionRequester, 1001, permissions);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // createTempFile adds random digits between the prefix and ".jpg", so shots taken in the
        // same second get distinct names.
        return File.createTempFile(imageFileName, ".jpg", tmpDir);
    }

    /**
     * Override the WebChromeClient in SystemWebViewEngine
     * Call the callback after granting the camera permission
     * @param webView The WebView instance that is initiating a request for the user to choose a file.
     * @param filePathCallback Invoke this callback to supply the list of paths to files to upload, or NULL to cancel. Must only be called if the {@link #onShowFileChooser(WebView, ValueCallback, FileChooserParams)} implementation returns true.
     * @param fileChooserParams Describes the mode of file chooser to be opened, and options to be used with it.
     * @return always true
     */
    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning true commits to answering filePathCallback once, either from onActivityResult
        // or from the catch below.
        requestCameraPermission(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean hasPermission) {


                // Intent to start activity with empty result, valid result if the end-user chose to use camera.
                Intent takePictureIntent = null;
                // Set to 1 only when a camera intent carries an output URI; it decides whether the
                // pre-chooser is built.
                int pictureTaken = 0;
                PackageManager packageManager = appContext.getPackageManager();

                if (hasPermission) {
                    // Prepare intent for pre-chooser for camera
                    takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent of taking pictures
                    if (takePictureIntent.resolveActivity(packageManager) != null) {
                        // Create the file where the picture should go
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            LOG.w("Error occurred while creating the file.", ex);
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            pictureTaken = 1;
                            String packageName = appContext.getPackageName();
                            // Must match the provider authority declared for this package, or
                            // getUriForFile throws IllegalArgumentException.
                            String authorities = packageName + ".fileviwerplugin.provider"; //use the file provider authority of this package
                            // Kept in a field so onActivityResult can return it when the camera
                            // reply carries no data.
                            takePictureUri = FileProvider.getUriForFile(appContext, authorities, photoFile); //turn the photoFile into a URI using authority
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, takePictureUri);
                        }
                    }
                }

                // Store whether the camera permission was denied in sharedPreferences
                SharedPreferences sharedPreferences = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Stores true when the camera permission was not granted.
                editor.putBoolean("USER_ASKED_CAMERA_ACCESS", !hasPermission);
                editor.apply();

                Intent chooserIntent = fileChooserParams.createIntent();
                // Several files may be picked only in MODE_OPEN_MULTIPLE.
                chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);

                try {
                    // Enable pre-chooser if a camera intent was prepared
                    if (pictureTaken != 0) {
                        // Wrapping in a chooser lets the camera intent appear beside the file
                        // pickers.
                        chooserIntent = Intent.createChooser(chooserIntent, null);
                        Parcelable[] parcels = {takePictureIntent};
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcels);
                    }
                    cordova.startActivityForResult(new CordovaPlugin() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            // Stays null on cancel or for another request code, which tells the
                            // WebView nothing was chosen.
                            Uri[] result = null;

                            if (requestCode == FILECHOOSER_RESULTCODE) {
                                if (resultCode == Activity.RESULT_OK) {
                                    if (data != null) {
                                        // Multiple picks arrive as ClipData, a single pick as
                                        // getData; neither means the camera wrote to
                                        // takePictureUri.
                                        if (data.getClipData() != null) {  // checking multiple selection or not
                                            int count = data.getClipData().getItemCount();
                                            result = new Uri[count];
                                            for (int i = 0; i < count; i++) {
                                                result[i] = data.getClipData().getItemAt(i).getUri();
                                            }
                                        } else if (data.getData() != null) {
                                            result = FileChooserParams.parseResult(resultCode, data);
                                        } else {
                                            result = new Uri[] { takePictureUri };
                                        }
                                    } else {
                                        result = new Uri[] { takePictureUri };
                                    }

                                }
                            }
                            LOG.d(LOG_TAG, "Received chooser Uri: " + result);
                            filePathCallback.onReceiveValue(result);
                        }
                    }, chooserIntent, FILECHOOSER_RESULTCODE);
                } catch (ActivityNotFoundException e)  {
                    LOG.w("No activity found to handle file chooser intent.", e);
                    // The callback still has to be answered because onShowFileChooser already
                    // returned true.
                    filePathCallback.onReceiveValue(null);
                }
            }
        });
        return true;
    }
}
