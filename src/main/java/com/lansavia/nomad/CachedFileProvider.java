/*
 * Lets other apps read files from this app's cache directory by content URI. onCreate builds the
 * matcher that openFile depends on, so it must run before any openFile call. openFile joins the
 * URI's last segment to the cache directory and compares canonical paths to keep the result inside
 * that directory. It then opens the file read-only. query, getType, insert, update and delete only
 * return null or 0, so openFile is the one method that serves data.
 */
package com.lansavia.nomad;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import io.sentry.android.core.performance.AppStartMetrics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CachedFileProvider extends ContentProvider {
  public UriMatcher uriMatcher;

  @SuppressLint("NewApi")
  @Override
  public final boolean onCreate() {
    AppStartMetrics.onContentProviderCreate(this);
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // '*' matches a single path segment of any text under this authority, which gives code 1.
    // Deeper paths or other authorities give NO_MATCH.
    uriMatcher.addURI("com.lansavia.nomad.provider", "*", 1);
    AppStartMetrics.onContentProviderPostCreate(this);
    return true;
  }

  @Override
  public final Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public final String getType(Uri uri) {
    return null;
  }

  @Override
  public final Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    Logger.logDebug(
        "CachedFileProvider - openFile",
        "Called with uri: '" + uri + "'." + uri.getLastPathSegment());

    switch (uriMatcher.match(uri)) {
      case 1:
        String id = uri.getLastPathSegment();
        String completePath = getContext().getCacheDir() + File.separator + id;
        File file = new File(completePath);

        // only files inside the cache directory may be opened
        String cacheRoot;
        String target;
        try {
          cacheRoot = getContext().getCacheDir().getCanonicalPath();
          // Canonical paths resolve "..", "." and symbolic links. A segment of "../shared_prefs"
          // therefore ends up outside cacheRoot and is rejected below.
          target = file.getCanonicalPath();
        } catch (IOException e) {
          throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        // Adding the separator stops a sibling directory whose name only starts with the cache
        // directory's name, such as cache2 beside cache, from counting as inside it.
        if (!target.equals(cacheRoot) && !target.startsWith(cacheRoot + File.separator)) {
          throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }

        // The mode argument is ignored: access is always read-only. A file that does not exist
        // makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      default:
        Logger.logDebug("CachedFileProvider - openFile", "Unsupported uri: '" + uri + "'.");
        throw new FileNotFoundException("Unsupported uri: " + uri.toString());
    }
  }
}
