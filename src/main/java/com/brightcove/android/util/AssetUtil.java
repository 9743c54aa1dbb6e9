/*
 * Turns media Uris into file paths and builds paths and Uris under external storage. Every
 * relative path is resolved against Environment.getExternalStorageDirectory().
 */
package com.brightcove.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Media file helpers on external storage.
 */
public class AssetUtil {

    /**
     * Returns the file path behind a content or file Uri, or null when the content Uri has no
     * row.
     */
    public String getRealPathFromURI(Context context, Uri uri) {
        // Any other scheme, such as file, or no scheme at all, is read as already holding the
        // path.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        // A null cursor means the provider gave no answer, which is treated like a missing row.
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }
    }

    /**
     * Makes the directory under external storage; true when it exists afterwards.
     */
    public boolean mkdirs(String relativeDir) {
        File dir = new File(Environment.getExternalStorageDirectory(), relativeDir);
        // The result of mkdirs is ignored because it is false when the directory already exists.
        // isDirectory answers correctly in both cases.
        dir.mkdirs();
        return dir.isDirectory();
    }

    public Uri getUriForFileUsingExternalStorage(String relativePath) {
        return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), relativePath));
    }
}
