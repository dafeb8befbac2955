/*
 * Serves one fixed file to other apps through a content URI. openFile ignores the URI path and
 * always opens the same file in the files directory read-write, creating it if absent. The table
 * operations do nothing.
 */
package com.rallelin.iirsi.Util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera write the profile photo into the app's files directory when there is no
 * external storage. The file is the one the profile screens crop: getFilesDir()/profilePic.jpg.
 */
public class InternalStorageContentProvider extends ContentProvider {

    private static final String AUTHORITY = "com.rallelin.asicon2016.internalstorage";
    /**
     * The authority has to match the provider entry in the manifest for this URI to resolve to
     * this class.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

    private static final String PHOTO_FILE_NAME = "profilePic.jpg";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Neither the uri nor the requested mode is used, so every URI under the authority opens
        // this file with write access.
        File file = new File(getContext().getFilesDir(), PHOTO_FILE_NAME);
        return ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public String getType(Uri uri) {
        // A fixed type for every URI, since there is only one file.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // There are no rows to query; insert, delete and update likewise change nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
