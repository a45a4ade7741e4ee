/*
 * Helpers around the app's private preferences and picked images. setVar stores string values, and
 * checkWazzAdShow reads a show time back from that store to decide whether the start-up ad may
 * run. The two static helpers are used in sequence: getPath turns a picked image Uri into a file
 * path, and getCameraPhotoOrientation reads that file's EXIF orientation as degrees.
 */
package com.melvivex.projectorface;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Calendar;

public class SFun {
    /**
     * The Wazz start-up ad is shown at most once in this many milliseconds.
     */
    private static final long WAZZ_AD_INTERVAL = 60 * 60 * 1000;
    /**
     * The preference file is named after the package and is private, so every SFun instance in the
     * app reads and writes the same values.
     */
    private SharedPreferences prefs;

    public SFun(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
    public void setVar(String key, String value) {
        // apply() writes to disk in the background. Every value is a String, so times are stored
        // as decimal text.
        prefs.edit().putString(key, value).apply();
    }
    /**
     * True when no Wazz ad was shown within WAZZ_AD_INTERVAL. Then it also starts
     * MainActivity.WazzWaitRun, which shows the start-up ad as soon as one is ready.
     */
    public boolean checkWazzAdShow() {
        // A missing key parses as 0, so a first run always passes the interval. Non-numeric text
        // throws NumberFormatException.
        long shown = Long.parseLong(prefs.getString("wazzad_showtime", "0"));
        // Example: shown 1,000,000 ms ago is under 3,600,000, so the method returns false and
        // posts nothing.
        if (Calendar.getInstance().getTimeInMillis() - shown < WAZZ_AD_INTERVAL)
            return false;
        // The wait Runnable is posted only on the path that returns true.
        MainActivity.WazzWaitHdl.post(MainActivity.WazzWaitRun);
        return true;
    }
    /**
     * The file path of a picked image: the path of a file Uri, or the MediaStore DATA column of a
     * content Uri. Null when neither is known.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        String path = null;
        // Only the DATA column is requested.
        Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            // An empty cursor leaves path null. getColumnIndexOrThrow throws if the provider has
            // no DATA column.
            if (cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            cursor.close();
        }
        return path;
    }
    /**
     * The rotation in degrees (0, 90, 180 or 270) that the file's EXIF orientation asks for.
     */
    public static int getCameraPhotoOrientation(Context context, Uri uri, String path) {
        try {
            // A missing tag defaults to ORIENTATION_NORMAL. Like any other value without a case,
            // such as a flip, it ends at return 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
            Log.e("SFun", "getCameraPhotoOrientation(" + uri + "): " + e.toString());
        }
        return 0;
    }
}
