/*
 * Stand-in for Android's media store (the content provider of the authority "media"), which
 * Robolectric lacks. An insert adds a row whose _data is a new file's path in a temporary folder,
 * a query answers that column, opening the row's uri for writing writes that file, and a delete
 * removes the row and its file.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    /** The _data column, by row id - 1. */
    private final List<String> mPaths = new ArrayList<>();
    private File mFolder;

    @Override
    public boolean onCreate() {
        try {
            mFolder = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The inserted values are ignored and a row holds only its file path, where the media
        // store keeps the given values as the row's columns.
        mPaths.add(new File(mFolder, (mPaths.size() + 1) + ".png").getPath());
        return ContentUris.withAppendedId(uri, mPaths.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
        String path = path(uri);
        if (path != null) {
            cursor.addRow(new Object[] { path });
        }
        return cursor;
    }

    /** The row's _data, or null when the uri names no row or a deleted one. */
    private String path(Uri uri) {
        int row = (int) ContentUris.parseId(uri);
        return row >= 1 && row <= mPaths.size() ? mPaths.get(row - 1) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    @Override
    public String getType(Uri uri) {
        // Every row answers image/png and update changes nothing, unlike the media store, which
        // gives each row's own type and applies updates.
        return "image/png";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String path = path(uri);
        if (path == null) {
            return 0;
        }
        mPaths.set(mPaths.indexOf(path), null);
        new File(path).delete();
        return 1;
    }
}
