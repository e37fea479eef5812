/*
 * Exposes files below the app's files directory to other apps as content URIs, read only.
 * getUriForFile builds a URI whose path is the file's canonical path relative to the canonical
 * files directory. getFile does the reverse: it resolves the URI path against that root and
 * refuses anything that ends up outside it. openFile and query both go through getFile, so one
 * check guards both data and metadata. getType works from the file name alone, and insert, delete
 * and update always throw.
 */
package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets share targets read the media the SDK keeps under the app's files directory, through
 * content://{authority}/{path below the files directory} URIs. Read only.
 */
public class GarladorFileProvider extends ContentProvider {
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * Throws NullPointerException when no provider with this authority is declared in the
     * manifest, and IllegalArgumentException for a file outside the files directory.
     */
    @NonNull
    static Uri getUriForFile(@NonNull Context context, @NonNull String authority, @NonNull File file) {
        // resolveContentProvider returns null when no provider is declared for the authority, so
        // the check runs before any path work.
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            throw new NullPointerException("No provider declared for authority " + authority);
        }
        String root = canonicalPath(context.getFilesDir());
        String path = canonicalPath(file);
        // Canonical paths resolve ".." and symlinks first. The added slash keeps a sibling such as
        // files2 from passing as inside files, and it also rejects the files directory itself.
        if (!path.startsWith(root + "/")) {
            throw new IllegalArgumentException("File is not in the files directory: " + path);
        }
        // For root /r/files and file /r/files/gifs/a b.gif, the path is /gifs/a b.gif and is
        // encoded as /gifs/a%20b.gif. The slashes are left unescaped.
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .encodedPath(Uri.encode(path.substring(root.length()), "/"))
                .build();
    }

    /**
     * The checked IOException becomes an unchecked IllegalArgumentException, which callers must
     * expect.
     */
    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to resolve " + file, e);
        }
    }

    @NonNull
    private File getFile(@NonNull Uri uri) throws FileNotFoundException {
        String root = canonicalPath(getContext().getFilesDir());
        String path = uri.getPath();
        // A null path resolves to the root itself, which fails the check below. So does a path
        // whose ".." segments climb out of the root.
        File file = new File(root, path == null ? "" : path);
        String filePath = canonicalPath(file);
        if (!filePath.startsWith(root + "/")) {
            throw new FileNotFoundException("No file for " + uri);
        }
        // The canonical file is returned, so the file opened is the same one that was checked.
        return new File(filePath);
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared here, since the files directory is read again on each call.
        return true;
    }

    /**
     * The MIME type of the SDK's media formats by extension, else the platform's guess.
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) {
            return null;
        }
        // SDK formats are tried in declaration order and the first matching extension wins.
        // Formats with a null or empty extension are skipped.
        for (ImageFormat format : ImageFormat.values()) {
            if (format.extension != null && !format.extension.isEmpty() && name.endsWith(format.extension)) {
                return format.mimeType;
            }
        }
        // For "clip.webm", "webm" goes to MimeTypeMap. A name without a dot, or with an unknown
        // extension, falls back to octet-stream.
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted, so "w", "rw" and "rwt" all throw.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read only: " + uri);
        }
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers the display name and size, the columns share targets ask for.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        File file;
        try {
            // A URI outside the files directory gives a null cursor instead of an exception.
            file = getFile(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // A null projection yields both default columns. Any other requested column stays null in
        // the single row.
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
