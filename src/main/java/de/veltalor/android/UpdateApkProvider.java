/*
 * Lends one content URI, naming the update archive in the app's private files directory, to other
 * apps such as the package installer. apk and uri give the file and its address. getType, openFile
 * and query compare each request with uri exactly. Anything else is refused, and only reading is
 * supported.
 */
package de.veltalor.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/// Lends the downloaded update archive, read-only, to the installer that holds the URI grant.
public final class UpdateApkProvider extends ContentProvider {
  private static final String TYPE = "application/vnd.android.package-archive";

  /**
   * The file lives under getFilesDir, which other apps cannot open directly, so they read it only
   * through this provider.
   */
  static File apk(Context context) { return new File(context.getFilesDir(), "update.apk"); }

  static Uri uri(Context context) {
    // The authority is the package name plus .update, and it must match the authority this
    // provider is registered under.
    return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".update")
        .path("update.apk").build();
  }

  /**
   * Exact equality: any other path, query or authority counts as unknown.
   */
  private boolean served(Uri uri) { return uri.equals(uri(getContext())); }

  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri uri) { return served(uri) ? TYPE : null; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only mode r passes; w, rw or rwt throw, so the installer can read the archive but never
    // change it.
    if (!served(uri) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    if (!served(uri)) return null;
    MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    // The size is read from the file on each query and is 0 when the file is missing; the
    // projection is ignored and both columns always come back.
    cursor.addRow(new Object[]{"veltalor-update.apk", apk(getContext()).length()});
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
