package net.telmevio.panel;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    static Uri buildUpdateUri(Context context, String version) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".updates")
                .appendPath("Telmevio_" + version + ".apk")
                .build();
    }

    /**
     * Accepts only a URI equal to the one built for the current pending version, so a URI for an
     * older staged version fails.
     */
    private File getUpdateFile(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        String version = AppUpdater.getPendingVersion(context);
        if (version.isEmpty() || !buildUpdateUri(context, version).equals(uri)) {
            throw new FileNotFoundException();
        }
        return AppUpdater.getVerifiedApk(context);
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, because all state is read from AppUpdater on each call.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        try {
            getUpdateFile(uri);
            return APK_MIME_TYPE;
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain "r" is allowed; "w", "rw" or "rwt" throw before the file is looked up.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(getUpdateFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sortOrder) {
        // A null projection gives the display name and size columns; any other requested column
        // stays null in the row.
        if (projection == null) projection = new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        };
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File file = getUpdateFile(uri);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    // The display name is the URI's file name, e.g. Telmevio_1.4.2.apk.
                    row[i] = uri.getLastPathSegment();
                }
                if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
        } catch (FileNotFoundException ignored) {
        }
        // For a URI that does not match, the cursor has its columns but no rows.
        return cursor;
    }

    /**
     * Insert, delete and update all throw, so the provider cannot be written through.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
