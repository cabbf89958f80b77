/*
 * Hands other apps a read-only descriptor for a file in the cache's share folder, chosen by the
 * Uri's last path segment. openFile is the only working entry point. query and getType answer
 * null, and insert, delete and update throw.
 */
package com.dalbeto.kvat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves content://com.dalbeto.kvat.pdf/<name>: the file cache/share/<name>, read-only. */
public final class ShareProvider extends ContentProvider {
  /**
   * Returning true reports a successful start, since nothing is prepared ahead of the first
   * openFile.
   */
  @Override public boolean onCreate() { return true; }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The folder is rebuilt from the cache dir on every call, so no state is kept between
    // requests.
    File dir = new File(getContext().getCacheDir(), "share");
    // String.valueOf turns a missing last segment into the name "null", so a Uri with no path
    // still yields a File object here.
    File file = new File(dir, String.valueOf(uri.getLastPathSegment()));
    // Only a plain name inside the share folder, and only for reading.
    if (!"r".equals(mode) || !dir.equals(file.getParentFile())) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
