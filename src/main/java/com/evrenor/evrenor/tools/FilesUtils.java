/*
 * File helpers over external storage and content URIs. createSDDir builds a folder under the
 * external storage root. getRealPathFromUri turns a URI into a readable file path: it first asks
 * the provider for a stored path, then falls back to copying the content into the app's cache
 * folder.
 */
package com.evrenor.evrenor.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Folders under the app's external storage folder and file paths. */
public class FilesUtils {

    /** Creates (if needed) and returns the folder dirName under external storage. */
    public File createSDDir(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        // The result of mkdirs is ignored; it is false both on failure and when the folder already
        // exists, so the File is returned either way.
        dir.mkdirs();
        return dir;
    }

    /**
     * A file path for a file: or content: uri. A content uri without a MediaStore path is copied
     * into the cache folder and that copy's path is returned; null when it cannot be read.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            try {
                // Providers without a DATA path, or with a null one, fall through to the copy
                // below.
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } finally {
                // Closed in finally so the early return above does not leave the cursor open.
                cursor.close();
            }
        }
        // Named by the current time in milliseconds; the copy stays in the cache folder after the
        // method returns.
        File copy = new File(context.getCacheDir(), "uri_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read or write failure gives null instead of a path.
            return null;
        }
        return copy.getPath();
    }

    public static boolean deleteFile(String path) {
        // False when the file does not exist or cannot be deleted; a folder is deleted only when
        // it is empty.
        return new File(path).delete();
    }

    public static File getFile(String path) {
        return new File(path);
    }
}
