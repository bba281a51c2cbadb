package com.fenvidor.cordova;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a chosen content URI into a local file.
 */
public class ImageFilePath {

    /**
     * Copies what the URI holds into the app's cache folder, under the name its provider gives
     * (OpenableColumns.DISPLAY_NAME), and returns the copy's path.
     */
    public static String getDriveFilePath(Uri uri, Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String name;
        try (Cursor cursor = contentResolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            cursor.moveToFirst();
            name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        }
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = contentResolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getPath();
    }
}
