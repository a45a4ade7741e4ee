/*
 * Registers on the shadow system the hardware that MainActivity needs before an activity is built.
 * It registers two cameras (0 back, 1 front), an accelerometer, and media info so that every sound
 * reports a 500 ms length and prepares at once.
 */
package com.melvivex.projectorface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The phone's part that Robolectric leaves out: two cameras (0 back, 1 front), an accelerometer
 * and sound that plays.
 */
class Phone {
    static void setUp() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The camera ids match what the tests expect: 0 opens the back camera and 1 the front.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // MediaInfo takes a duration of 500 ms and a preparation delay of 0 ms, so playback of any
        // source can complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }
}
