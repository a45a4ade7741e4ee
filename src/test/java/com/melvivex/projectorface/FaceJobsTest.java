/*
 * Robolectric tests of the camera-driven paths of MainActivity. setUp opens the camera screen with
 * the camera permission granted and AsyncTasks run inline. Each test then drives the activity from
 * outside: it feeds synthetic preview frames through the shadow camera, clicks views, replays a
 * gallery pick across a stop and restart, and sends accelerometer events. State is checked through
 * view visibility, alpha, drawables and private fields read by reflection. Time only moves when
 * idle() advances the paused main looper, so delayed steps such as the end of an analysis must be
 * waited for explicitly.
 */
package com.melvivex.projectorface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The jobs that see a face: live scanning, the shot, the gallery search, the cameras and the tilt. */
@RunWith(RobolectricTestRunner.class)
public class FaceJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Phone.setUp();
        // Running AsyncTasks on the calling thread makes their background work and result
        // callbacks finish within the click or callback that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granting before setup keeps the start click below from opening a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // idle(0) runs whatever the click posted without moving the clock.
        activity.findViewById(R.id.menu_start).performClick();
        idle(0);
    }
    private void idle(int ms) {
        // The main looper is paused, so posted and delayed tasks run only when the clock is
        // advanced here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
    private View view(int id) {
        return activity.findViewById(id);
    }
    private Camera camera() {
        // Reads the private field mCam by reflection. Renaming that field breaks these tests at
        // run time, not at compile time.
        return ReflectionHelpers.getField(activity, "mCam");
    }
    /** An upright face: a light oval with two dark round eyes and a wide mouth, on grey. */
    private static Bitmap face(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The skin has far more red than blue. The colour and grey checks in the shot test rely on
        // that difference.
        paint.setColor(0xFFF0C8A0);
        canvas.drawOval(new RectF(width * 0.25f, height * 0.25f, width * 0.75f, height * 0.75f), paint);
        paint.setColor(Color.BLACK);
        // The eyes are 0.2 w apart, with radius 0.04 w. The bracket position asserted below is
        // derived from this distance.
        canvas.drawCircle(width * 0.4f, height * 0.42f, width * 0.04f, paint);
        canvas.drawCircle(width * 0.6f, height * 0.42f, width * 0.04f, paint);
        canvas.drawRect(width * 0.4f, height * 0.6f, width * 0.6f, height * 0.62f, paint);
        return picture;
    }
    private static Bitmap blank(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A uniform grey with no features, so no detector can find a face in it.
        picture.eraseColor(Color.GRAY);
        return picture;
    }
    /**
     * Sends the picture as the camera's next NV21 preview frame. The back camera's sensor sees a
     * portrait picture turned by -90 degrees, the front camera's mirrored too; in landscape it
     * sees the picture as it stands.
     */
    private void frame(boolean withFace) {
        // The preview size is given in sensor (landscape) terms. In portrait the picture is drawn
        // with the sides swapped and then turned back. Example: a 640 x 480 preview gives a 480 x
        // 640 picture, and after the -90 turn it is 640 x 480 again.
        Camera.Size size = camera().getParameters().getPreviewSize();
        boolean portrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        int pictureWidth = portrait ? size.height : size.width, pictureHeight = portrait ? size.width : size.height;
        Bitmap picture = withFace ? face(pictureWidth, pictureHeight) : blank(pictureWidth, pictureHeight);
        if (portrait) {
            picture = MainActivity.RotateBitmap(picture, -90, false);
            // Camera id 1 is the front camera set up by Phone.
            if (ShadowCamera.getLastOpenedCameraId() == 1)
                picture = MainActivity.RotateBitmap(picture, 0, true);
        }
        int width = picture.getWidth(), height = picture.getHeight();
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        // NV21 is a full-size Y plane followed by interleaved V and U at quarter resolution.
        // Example: 640 x 480 gives 307,200 + 153,600 = 460,800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = (argb[y * width + x] >> 16) & 0xff, g = (argb[y * width + x] >> 8) & 0xff, b = argb[y * width + x] & 0xff;
                // BT.601 luma. For values from 128 to 255, the byte cast keeps the low 8 bits,
                // which is what NV21 expects.
                nv21[y * width + x] = (byte) (0.299f * r + 0.587f * g + 0.114f * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    // Only even x and even y write chroma. The V byte goes at w*h + (y/2)*w + x
                    // and the U byte right after it, which is NV21's V-before-U order.
                    nv21[width * height + y / 2 * width + x] = (byte) (0.5f * r - 0.419f * g - 0.081f * b + 128);
                    nv21[width * height + y / 2 * width + x + 1] = (byte) (-0.169f * r - 0.331f * g + 0.5f * b + 128);
                }
            }
        }
        // Advancing 100 ms first runs whatever is due before the frame arrives.
        idle(100);
        shadowOf(camera()).invokePreviewCallback(nv21);
    }

    @Test
    public void liveFaceDrawsTheBracketsAndArmsTheShutter() {
        frame(true);
        // Full alpha on the photo button marks the shutter as armed.
        assertEquals(1f, view(R.id.photo).getAlpha(), 0);
        assertEquals(View.INVISIBLE, view(R.id.info_anal).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv).getVisibility());
        Bitmap overlay = ((BitmapDrawable) ((ImageView) view(R.id.iv)).getDrawable()).getBitmap();
        int w = overlay.getWidth(), h = overlay.getHeight();
        // Eyes at (0.4 w, 0.42 h) and (0.6 w, 0.42 h): the brackets stand 1.5 eye distances around
        // the midpoint, so the top left corner is at (0.2 w, 0.42 h - 0.3 w).
        assertEquals(Color.WHITE, overlay.getPixel((int) (0.2f * w), (int) (0.42f * h - 0.3f * w)));
        // The midpoint between the eyes stays clear, so only the corner brackets are drawn, not a
        // filled box.
        assertEquals(Color.TRANSPARENT, overlay.getPixel(w / 2, (int) (0.42f * h)));
        // A frame without a face undoes all three changes.
        frame(false);
        assertEquals(0.5f, view(R.id.photo).getAlpha(), 0);
        assertEquals(View.VISIBLE, view(R.id.info_anal).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeFaceArmsTheShutter() {
        // In landscape the helper sends the picture unturned and unmirrored.
        frame(true);
        assertEquals(1f, view(R.id.photo).getAlpha(), 0);
    }

    @Test
    public void shotAnalysesTheFaceThenShowsTheResult() {
        // Declaring a flash makes the flash control visible after the shot.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        view(R.id.photo).performClick();
        // A click before any face frame does not start the analysis.
        assertEquals(View.INVISIBLE, view(R.id.anal).getVisibility());
        frame(true);
        view(R.id.photo).performClick();
        assertEquals(View.VISIBLE, view(R.id.anal).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.flash).getVisibility());
        Bitmap cut = ((BitmapDrawable) ((ImageView) view(R.id.cutface_anal)).getDrawable()).getBitmap();
        // The skin just under the eyes, in colour on the analysis screen and grey on the card.
        int skin = cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2);
        assertNotEquals(Color.red(skin), Color.blue(skin));
        int grey = ((BitmapDrawable) ((ImageView) view(R.id.cutface)).getDrawable()).getBitmap().getPixel(cut.getWidth() / 2, cut.getHeight() / 2);
        assertEquals(Color.red(grey), Color.blue(grey));
        // After the shot, the back camera (id 0) is the last one opened, even though setUp opened
        // the front one.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // 5200 ms carries the clock past the analysis delay, so the result screen replaces it.
        idle(5200);
        assertEquals(View.INVISIBLE, view(R.id.anal).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.mask).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.bottombar).getVisibility());
        // Once the result is shown, the back camera's flash is in torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
    }

    @Test
    public void backDuringTheAnalysisStaysOnTheMenu() {
        frame(true);
        view(R.id.photo).performClick();
        activity.onBackPressed();
        // Idling past the analysis delay checks that its delayed step does not pull the screen off
        // the menu after Back.
        idle(5200);
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bottombar).getVisibility());
    }

    /**
     * Picks the picture from the gallery as a phone would: the activity stops, gets the result as
     * it restarts, and its camera surface is made anew once it is back.
     */
    private AlertDialog pick(Bitmap picture) throws Exception {
        // The picked file lives in the activity's cache dir, so a plain file Uri reaches it.
        File file = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (picture != null) // else an empty file, which no decoder reads
                picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        view(R.id.gallery).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The result is delivered between restart and resume, as on a device, so the code must
        // cope with a stopped camera.
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.resume();
        SurfaceView surface = (SurfaceView) view(R.id.surface_camera);
        // Robolectric creates no real surface, so the holder callbacks are called by hand to
        // reopen the camera preview.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        // 500 ms lets the search finish and its dialog appear.
        idle(500);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void galleryFindsASidewaysFaceAndGoesOnToTheAnalysis() throws Exception {
        // Turning a 240 x 320 face by 90 degrees gives a 320 x 240 sideways photo.
        AlertDialog found = pick(MainActivity.RotateBitmap(face(240, 320), 90, false));
        assertEquals(activity.getString(R.string.found), shadowOf(found).getMessage().toString());
        assertEquals(View.VISIBLE, view(R.id.image_gallery).getVisibility());
        // Found only once the search turned the photo upright.
        Bitmap searched = ReflectionHelpers.getField(activity, "photo_bmp");
        // The stored photo is taller than wide, which proves it was turned back to portrait.
        assertTrue(searched.getHeight() > searched.getWidth());
        found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(View.VISIBLE, view(R.id.anal).getVisibility());
        Bitmap cutface = ReflectionHelpers.getField(activity, "cutface");
        // assertSame checks that the analysis screen shows the very Bitmap kept in cutface, not a
        // copy.
        assertSame(cutface, ((BitmapDrawable) ((ImageView) view(R.id.cutface_anal)).getDrawable()).getBitmap());
    }

    @Test
    public void galleryWithoutAFaceGoesBackToTheCamera() throws Exception {
        AlertDialog notFound = pick(blank(240, 320));
        assertEquals(activity.getString(R.string.notfound), shadowOf(notFound).getMessage().toString());
        assertEquals(View.VISIBLE, view(R.id.info_anal).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.surface_camera).getVisibility());
        // The preview is running again, so a live face arms the shutter as before.
        frame(true);
        assertEquals(1f, view(R.id.photo).getAlpha(), 0);
    }

    @Test
    public void galleryFileThatCannotBeReadSaysNotFound() throws Exception {
        // A null picture leaves the file empty, so decoding fails and the search reports not
        // found.
        assertEquals(activity.getString(R.string.notfound), shadowOf(pick(null)).getMessage().toString());
    }

    @Test
    public void switchCameraReleasesOneAndOpensTheOther() {
        Camera front = camera();
        // setUp left the front camera (id 1) open.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        view(R.id.useOtherCamera).performClick();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The back camera opened by the switch is already previewing.
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void tiltShowsTheHint() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The first reading puts most of gravity on x (a tilted phone). The second puts almost all
        // of it on y (nearly upright).
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {-7, 6, 0}).build());
        assertEquals(View.VISIBLE, view(R.id.reset).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, 9.7f, 0}).build());
        assertEquals(View.INVISIBLE, view(R.id.reset).getVisibility());
    }

    @Test
    public void pauseReleasesTheCameraAndTheSensorResumeReopensThem() {
        Camera camera = camera();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        // The activity itself is the registered sensor listener, and pausing removes it.
        assertEquals(false, shadowOf(sensors).hasListener(activity));
        controller.resume();
        assertTrue(shadowOf(camera()).isPreviewing());
        assertTrue(shadowOf(sensors).hasListener(activity));
        controller.pause().stop().destroy();
        // After destroy, no pending find updates remain posted on findHdl.
        assertFalse(activity.findHdl.hasCallbacks(activity.findUpdater));
    }
}
