/*
 * Exposes one cached update APK to other apps through a content URI. file() fixes its location in
 * the app cache, uri() builds the address, and openFile only serves that file for reading. query
 * answers with its name and size, and getType reports the APK type; inserts, deletes and updates
 * change nothing.
 */
package tv.valbevio.app;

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

/**
 * Serves the downloaded update APK through a content:// URI, read-only.
 * Only the single update file can be opened; writes are ignored.
 */
public class ApkProvider extends ContentProvider {

    private static final String NAME = "update.apk";

    /** The single update file in the app cache. */
    static File file(Context c) {
        // Calling file() also creates the update directory, so a writer can create the file
        // without first checking the folder.
        File dir = new File(c.getCacheDir(), "update");
        dir.mkdirs();
        return new File(dir, NAME);
    }

    static Uri uri(Context c) {
        // The authority is the package name plus ".apk", and the path is the fixed file name.
        return Uri.parse("content://" + c.getPackageName() + ".apk/" + NAME);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other last path segment, or any mode other than exactly "r" (such as "rw" or "w"),
        // is refused the same way as a missing file.
        if (!NAME.equals(uri.getLastPathSegment()) || !"r".equals(mode)) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The projection and selection are ignored: every query gets one row with the display name
        // and the current size, and File.length gives 0 while no file exists.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE});
        cursor.addRow(new Object[]{NAME, file(getContext()).length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
