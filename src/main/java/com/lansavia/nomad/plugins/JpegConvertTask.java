/*
 * A Runnable that decodes the source into a Bitmap, writes it as JPEG to destination, deletes the
 * source if asked and answers the callback with destination; any failing step answers an error and
 * stops, leaving the source in place.
 */
package com.lansavia.nomad.plugins;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;

/**
 * Converts an image (HEIC among others) into a JPEG at the given quality, deletes the source if
 * asked, and answers the callback with the JPEG's path.
 */
public final class JpegConvertTask implements Runnable {
    public final File source;
    public final String destination;
    public final int quality;
    public final Boolean deleteAfter;
    public final CallbackContext callback;

    public JpegConvertTask(File source, String destination, int quality, Boolean deleteAfter, CallbackContext callback) {
        this.source = source;
        this.destination = destination;
        this.quality = quality;
        this.deleteAfter = deleteAfter;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // decodeFile yields null for a missing or undecodable file, and in that case no
        // destination file is created.
        Bitmap bitmap = BitmapFactory.decodeFile(this.source.getPath());
        if (bitmap == null) {
            this.callback.error("Unable to decode image.");
            return;
        }
        try (FileOutputStream out = new FileOutputStream(this.destination)) {
            // quality follows Bitmap.compress, from 0 to 100; try-with-resources closes the stream
            // even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, this.quality, out);
        } catch (Exception ex) {
            this.callback.error("Unable to write image: " + ex.getMessage());
            return;
        }
        // Deletion comes only after the write has succeeded, so a failed conversion never removes
        // the original.
        if (this.deleteAfter) {
            this.source.delete();
        }
        this.callback.success(this.destination);
    }
}
