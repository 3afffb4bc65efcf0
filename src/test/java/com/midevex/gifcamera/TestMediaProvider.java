package com.midevex.gifcamera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's MediaStore for authority "media": image rows with an _ID and a file path (DATA),
 * filtered by "DATA=?" when asked; like the device's, it takes only image/* rows. Robolectric's
 * own provider refuses the DATA column that an app targeting SDK 28 may still write.
 */
public class TestMediaProvider extends ContentProvider {
    /**
     * Static, so the test reads the same rows the app's provider instance wrote; each provider
     * creation empties it.
     */
    static final List<String> paths = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        paths.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < paths.size(); i++) {
            // With a selection, only selectionArgs[0] is compared with the path; the selection
            // text itself is not read.
            if (selection == null || paths.get(i).equals(selectionArgs[0])) {
                // _ID is index + 1, matching the id insert appends: the first insert returns .../1
                // and its row has _ID 1. Every row is in bucket 1, "Camera".
                cursor.addRow(new Object[]{i + 1, paths.get(i), 1, "Camera"});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A row without MIME_TYPE fails here with a NullPointerException rather than this
        // exception.
        if (!values.getAsString(MediaStore.Images.Media.MIME_TYPE).startsWith("image/")) {
            throw new IllegalArgumentException("Only image/* goes into " + uri);
        }
        paths.add(values.getAsString(MediaStore.Images.Media.DATA));
        return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
