package app.fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads Typefaces for font requests and keeps recent results in a bounded in-memory cache (16
 * entries) keyed by font name only.
 */
public abstract class TypefaceLoader {

    /**
     * A static memory cache for Typefaces
     */
    public static final collection.BoundedCache typefaceCache =
            new collection.BoundedCache(16);

    public static final ThreadPoolExecutor executor;
    public static final Object lock;
    public static final collection.SimpleMap loadLock;

    static {
        // A single background thread that is released after 10 seconds without work
        FontThreadFactory threadFactory = new FontThreadFactory();
        // Core size 0, max 1 and an unbounded queue, so tasks run one at a time on at most one
        // thread, which ends after 10000 ms idle.
        ThreadPoolExecutor pool =
                new ThreadPoolExecutor(0,
                        1,
                        10000,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingDeque<>(),
                        threadFactory);
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
        lock = new Object();
        loadLock = new collection.SimpleMap();
    }

    /**
     * Returns the cached Typeface for the font name, or loads it from the fonts
     * returned for the request.
     *
     * @param context The context for loading resources.
     */
    public static TypefaceResult fetchTypeface(String fontName,
                                       Context context,
                                       FontRequest requestStruct,
                                       int style) {

        /* A map to hold created Typeface based on the name of the font. */
        Typeface result = (Typeface) typefaceCache.get(fontName);

        // A cache hit skips the fetch entirely, so the first Typeface stored under a name is
        // returned for every later style or request.
        if (result != null){
            return new TypefaceResult(result);
        }

        support.FontFetchResult fontRequestResult;
        try {
            fontRequestResult = FontFetcher.fetchFonts(context,requestStruct);
        } catch (PackageManager.NameNotFoundException e) {
            // A font provider package that cannot be found is reported as -1.
            return new TypefaceResult(-1);
        }
        // With status 0 and a non-empty array, the first nonzero per-font code wins; negative
        // codes become -3 and positive ones pass through unchanged.
        FontInfo[] fonts = fontRequestResult.status == 0 ? (FontInfo[])fontRequestResult.result : null;
        int loadError;
        if (fontRequestResult.status == 0 && fonts != null && fonts.length != 0) {
            loadError = 0;
            int fontCount = fonts.length;

            for(int index = 0; index < fontCount; ++index) {
                loadError = fonts[index].resultCode;
                if (loadError != 0) {
                    if (loadError < 0) {
                        loadError = -3;
                    }
                    break;
                }
            }
        } else if (fontRequestResult.status == 0) {
            // The request succeeded but returned no fonts
            loadError = 1;
        } else if (fontRequestResult.status == 1) {
            // Status 1 maps to -2; any other nonzero status maps to -3.
            loadError = -2;
        } else {
            loadError = -3;
        }
        if(loadError != 0){
            return new TypefaceResult(loadError);
        }
        else{
            // Only reached with loadError 0, which needs status 0 and a non-empty font array.
            Typeface typeface = graphics.TypefaceBuilder.impl.createFromFonts(context, (FontInfo[])fontRequestResult.result, style);
            if(typeface != null){
                //Cache the loaded font
                typefaceCache.put(fontName, typeface);
                return new TypefaceResult(typeface);
            }else{
                // A null Typeface is reported as -3 and is not cached, so the next call fetches
                // again.
                return new TypefaceResult(-3);
            }

        }


    }
}
