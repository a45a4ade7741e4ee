/*
 * Robolectric tests for two SFun helpers: turning a Uri into a filesystem path, for both a file
 * Uri and a MediaStore content Uri, and reading a photo's rotation in degrees from its EXIF
 * orientation tag. Each test builds its own input in the Robolectric app's storage before calling
 * SFun.
 */
package com.melvivex.projectorface;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class SFunTest {
    private Context context = RuntimeEnvironment.getApplication();

    @Test
    public void getPathOfAFileAndOfAContentUri() throws Exception {
        assertEquals("/sdcard/DCIM/face.jpg", SFun.getPath(context, Uri.parse("file:///sdcard/DCIM/face.jpg")));
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "face.jpg");
        picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picked = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        try (OutputStream out = context.getContentResolver().openOutputStream(picked)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The path must name a file holding exactly the three bytes written above. That ties it to
        // this content Uri without fixing its text.
        assertEquals(3, new File(SFun.getPath(context, picked)).length());
    }

    @Test
    public void orientationFromTheExifTag() throws Exception {
        File photo = new File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.fromFile(photo);
        // A JPEG written by Bitmap.compress carries no orientation tag, and that must give 0.
        assertEquals(0, SFun.getCameraPhotoOrientation(context, uri, photo.getPath()));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        // ORIENTATION_ROTATE_270 must come back as 270 degrees.
        assertEquals(270, SFun.getCameraPhotoOrientation(context, uri, photo.getPath()));
        // A path to a file that was never written must give 0 rather than throw. The Uri still
        // names the photo tagged 270, so this shows that the path, not the Uri, is what gets read.
        assertEquals(0, SFun.getCameraPhotoOrientation(context, uri, new File(context.getCacheDir(), "gone.jpg").getPath()));
    }
}
