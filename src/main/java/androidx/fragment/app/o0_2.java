package androidx.fragment.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;

/**
 * Converts an image (HEIC among others) into a JPEG at the given quality, deletes the source if
 * asked, and answers the callback with the JPEG's path.
 */
public final class o0_2 implements Runnable {
    public final File a;
    public final String b;
    public final int c;
    public final Boolean d;
    public final CallbackContext e;

    public o0_2(File source, String destination, int quality, Boolean deleteAfter, CallbackContext callback) {
        this.a = source;
        this.b = destination;
        this.c = quality;
        this.d = deleteAfter;
        this.e = callback;
    }

    @Override
    public final void run() {
        Bitmap bitmap = BitmapFactory.decodeFile(this.a.getPath());
        if (bitmap == null) {
            this.e.error("Unable to decode image.");
            return;
        }
        try (FileOutputStream out = new FileOutputStream(this.b)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, this.c, out);
        } catch (Exception ex) {
            this.e.error("Unable to write image: " + ex.getMessage());
            return;
        }
        if (this.d) {
            this.a.delete();
        }
        this.e.success(this.b);
    }
}
