/*
 * Static shared state and helpers: other components store the application context and a pending
 * Cordova callback here, read the default preferences through getPreferences, turn Uris into file
 * paths with getFilePath, and build a country-name lookup for the page with
 * getCountryNameToCodeMapping.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.browser.LocaleNonNullPredicate;
import app.browser.LocaleParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide state shared by the activity, the services and the plugins: the application
 * context, the callback a custom tab answers later, and small helpers around them.
 */
public final class AppContextHolder {
    /** Set by BaseNomadActivity and CallerIdService before Logger is first touched. */
    public static Context appContext;

    /** The CustomTabs callback waiting for the ?code= or ?error= redirect. */
    public static CallbackContext pendingCallback;

    private AppContextHolder() {
    }

    /** The default shared preferences of the app. */
    @SuppressWarnings("deprecation")
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Resolves a file or content Uri to a filesystem path. A document held only by a cloud
     * provider gives "cloud"; a Uri that cannot be resolved gives null.
     */
    public static String getFilePath(Context context, Uri uri) {
        // A file Uri already carries its path, so no content resolver lookup is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String authority = uri.getAuthority();
        // This check comes before the document check, so every Uri whose authority has this prefix
        // gives "cloud" and never a path.
        if (authority != null && authority.startsWith("com.google.android.apps.docs")) {
            return "cloud";
        }
        if (DocumentsContract.isDocumentUri(context, uri) && "com.android.externalstorage.documents".equals(authority)) {
            // The document id is split at the first colon only: "primary:Download/a.pdf" gives the
            // external storage directory plus "/Download/a.pdf", while "ABCD-1234:Music/x.mp3", or
            // an id with no colon, gives null.
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            return "primary".equalsIgnoreCase(split[0]) && split.length > 1 ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
        }
        // The last resort for other Uris asks the provider for its DATA column; a null cursor, no
        // rows, a missing column or any exception all end in null, and try-with-resources closes
        // the cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Maps the name of every country, as written in each of the given locales ("en_US"), to its
     * ISO code. Locale strings that LocaleParser rejects are skipped.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject getCountryNameToCodeMapping(JSONArray localeStrings) throws JSONException {
        List<Object> strings = new ArrayList<>();
        for (int i = 0; i < localeStrings.length(); i++) {
            strings.add(localeStrings.getString(i));
        }
        // The casts let the Object-typed function objects be used in the stream; the later
        // (Locale) cast expects every kept parser result to be a Locale.
        List<Object> locales = strings.stream().map((Function<Object, Object>) new LocaleParser())
                .filter((Predicate<Object>) new LocaleNonNullPredicate()).collect(Collectors.toList());
        JSONObject mapping = new JSONObject();
        for (Object locale : locales) {
            // Each ISO code is named in each locale's language, so "en_US" and "de_DE" enter DE as
            // both "Germany" and "Deutschland"; if two codes share a display name, the later put
            // wins.
            for (String code : Locale.getISOCountries()) {
                mapping.put(new Locale("", code).getDisplayCountry((Locale) locale), code);
            }
        }
        return mapping;
    }
}
