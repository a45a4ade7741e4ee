/*
 * Smoke run that builds MainActivity through its full start-up lifecycle on the phone that
 * Phone.setUp describes. It then renders the decor view into a PNG so the start screen can be
 * inspected.
 */
package com.melvivex.projectorface;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would: MainActivity through its lifecycle on a phone with two cameras,
 * then draws the screen to target/screen.png. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Phone.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during start-up, so the screen is drawn in its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // The decor view has been laid out by now, so its size gives the bitmap's dimensions.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drew target/screen.png");
    }
}
