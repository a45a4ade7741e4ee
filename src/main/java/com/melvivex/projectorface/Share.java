/*
 * Turns a Bitmap into a JPEG and hands it to one destination chosen by the where string. "save"
 * writes into a public Pictures folder and asks the media scanner to index it. Every other value
 * writes a single cache file and wraps it in a FileProvider content Uri. That Uri goes either to
 * MainActivity.createInstagramIntent or into an ACTION_SEND intent. The VK request code ties
 * shareButtons to activityResultVK.
 */
package com.melvivex.projectorface;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hands the result picture on: "save" to the gallery, "share" through the chooser, "in" to
 * Instagram and "vk" to the VK app. Only saving needs a permission; the others pass a cache file
 * through the FileProvider.
 */
public class Share {
    /**
     * Passed to startActivityForResult for the VK share. activityResultVK recognises that result
     * by this code.
     */
    private static final int REQUEST_VK = 101;
    private static final String VK_PACKAGE = "com.vkontakte.android";
    private MainActivity activity;

    public Share(MainActivity activity) {
        this.activity = activity;
    }
    public void shareButtons(Bitmap picture, String where, String text) {
        try {
            if (where.equals("save")) {
                // The folder is named after the app's name string. mkdirs() does nothing when the
                // folder already exists.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
                dir.mkdirs();
                // The millisecond timestamp gives each save its own file, so earlier saves are
                // kept.
                File file = writePicture(picture, new File(dir, "face_" + System.currentTimeMillis() + ".jpg"));
                // Scanning lets the gallery list the new file without waiting for a later scan.
                MediaScannerConnection.scanFile(activity, new String[] {file.getPath()}, null, null);
                Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
                return;
            }
            // All non-save targets reuse one cache file, so each call overwrites the last. The
            // authority must match a FileProvider declared for the package, or getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                    writePicture(picture, new File(activity.getCacheDir(), "face.jpg")));
            if (where.equals("in")) {
                activity.createInstagramIntent(uri, text);
                return;
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TEXT, text);
            // The read grant lets the receiving app open the content Uri.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (where.equals("vk")) {
                // Without the VK app, ActivityNotFoundException is thrown and the chooser opens.
                try {
                    // A copy is given the package, so the chooser fallback below still sends the
                    // unrestricted intent.
                    activity.startActivityForResult(new Intent(share).setPackage(VK_PACKAGE), REQUEST_VK);
                    return;
                } catch (ActivityNotFoundException anfe) { }
            }
            // Any where value other than "save", "in" or "vk" also ends here.
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_to)));
        } catch (IOException e) {
            Log.e("Share", "shareButtons(" + where + "): " + e.toString());
        }
    }
    private File writePicture(Bitmap picture, File file) throws IOException {
        // The finally block closes the stream even when compress throws.
        FileOutputStream out = new FileOutputStream(file);
        try {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
        return file;
    }
    /**
     * 0 when the result is the VK share's own, 1 for any other request.
     */
    public int activityResultVK(int request, int result, Intent data) {
        // The result code and data are ignored.
        return request == REQUEST_VK ? 0 : 1;
    }
}
