package com.brilavex.platform.android.logreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lends the log files in the app's private "glogs/" folder to the mail app, read only, through
 * content://com.brilavex.app.hornbill.logs/name URIs that LogReaderActivity grants it.
 */
public class LogFileProvider extends ContentProvider {
  static final Uri CONTENT_URI = Uri.parse("content://com.brilavex.app.hornbill.logs");

  public boolean onCreate() {
    return true;
  }

  /** Only the last path segment names the file, so the file always lies in the log folder. */
  private File getFile(Uri uri) {
    return new File(getContext().getFilesDir() + "/glogs/", new File(uri.getLastPathSegment()).getName());
  }

  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    File file = getFile(uri);
    MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
    cursor.addRow(new Object[] { file.getName(), Long.valueOf(file.length()) });
    return cursor;
  }

  public String getType(Uri uri) {
    return "text/plain";
  }

  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
