/*
 * Runs a face-scan screen on the Android camera. A repeating handler raises a flag every 100 ms,
 * and the next preview frame is turned into a bitmap and given to FaceDetector, which draws a
 * bracket overlay around one face. Pressing the photo button crops the face square, fills a
 * progress ring for about five seconds, then shows the result and share buttons. A picked gallery
 * image takes another path: it is decoded, handed to onResume through the imageUploaded flag, and
 * searched off the UI thread at several rotations. The flags needScan, uploadPhoto and screenshot,
 * and the face fields fpx, fpy, distance, count and cutface, are shared by all these paths.
 */
package com.melvivex.projectorface;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

/**
 * Implements the surface, preview-frame, autofocus and accelerometer callbacks itself, so the
 * camera and sensor call straight back into this activity.
 */
public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback, SensorEventListener, WazzTrackedActivity {
    /**
     * Static so that the static WazzWaitRun can store the ad show time through it.
     */
    public static SFun sFun;
    private Share shareAll;
    private GAdv adV;
    public static WazzAdvertising wazzAdvertising;
    /**
     * Request code for the gallery picker, checked again in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private MediaPlayer end;
    private MediaPlayer camera_click;
    /**
     * Size of the preview view, worked out in surfaceCreated from the preview aspect ratio.
     */
    private int h, w;
    private int displayH, displayW;
    private final int WAITING = 5000;
    /**
     * Face midpoint in bitmap pixels. Detection caps count at 1, so only index 0 is ever filled.
     */
    private int[] fpx = null, fpy = null, fpx_eye = null, fpy_eye = null;
    /**
     * distance is 1.5 times the detector's eye distance and serves as the half-side of the face
     * square.
     */
    private float distance = 0, eyesdist = 0;
    /**
     * Number of faces from the last detection. The photo button acts only while it is above zero.
     */
    private int count = 0;
    private String TAG = "";
    /**
     * Master switch for live scanning: preview frames, the photo button and the tilt hint all
     * check it.
     */
    private boolean needScan = false;
    /**
     * Ratio of menu width to the mask square side. A 1100 px menu gives a 1000 px square.
     */
    private final float KS = 1.1f;
    private final int MAX_FACES = 1;
    /**
     * Set by findUpdater and cleared when a frame is used, so at most about ten frames a second
     * reach face detection.
     */
    private boolean screenshot = false; // скрин в onPreviewFrame
    /**
     * Makes the click sound and flash play once per capture. It is set back to true after the
     * analysis screen opens.
     */
    private boolean checkPhoto = true;   //check mask
    private RelativeLayout.LayoutParams lp = null;
    private Bitmap cam_bmp; // from camera
    /**
     * Set to RGB_565 in onCreate and used to decode preview frames, because the FaceDetector
     * constructor needs 565 bitmaps.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    private String sharerText; //for other share intents
    private int currentCameraId = 0;
    Bitmap cutface;
    private AlphaAnimation flashAnim;
    private Sensor senAccelerometer;
    private SensorManager senSensorManager;
    ProgressDialog progressD;
    private Bitmap photo_bmp_temp;
    private Bitmap photo_bmp;
    Timer timer;
    public Camera.Parameters params;
    private SurfaceView mCamSV;
    private SurfaceHolder mCamSH;
    private Camera mCam;
    DonutProgress donutProgress;
    /**
     * True while a gallery image is in use. It stops live frame processing and stops the photo
     * button from cropping cam_bmp.
     */
    boolean uploadPhoto = false;
    /**
     * Set in onActivityResult and read in onResume, which then starts the gallery face search.
     */
    boolean imageUploaded = false;
    /**
     * Read by surfaceCreated to pick torch or off flash mode. It is only applied when the device
     * reports a flash.
     */
    private boolean torchOn = false;  //back light for camera
    /**
     * Its parity decides whether showAd shows anything.
     */
    private int countGames = 0;
    ImageView start_scan;
    /**
     * Rotation angles SearchFace tries, in list order.
     */
    ArrayList<Integer> degrees;
    public static Handler WazzWaitHdl = new Handler();
    /**
     * Once posted, polls every 500 ms until an ad is ready, then shows it and stores the current
     * epoch milliseconds under a key. The start button, the more button and onStop remove it.
     */
    public static Runnable WazzWaitRun = new Runnable()
    {
        @Override
        public void run() {
            if (wazzAdvertising.isAdReady()) {
                wazzAdvertising.showAd();
                Calendar c = Calendar.getInstance();
                long curTime = c.getTimeInMillis();
                sFun.setVar("wazzad_showtime", String.valueOf(curTime));
            }
            else {
                WazzWaitHdl.postDelayed(WazzWaitRun,500);

            }
        }
    };
    /**
     * Runs 5200 ms after a capture, once the progress ring has had time to reach 100.
     */
    final Handler shotHdl = new Handler();
    // shows the result screen once the analysis animation is over
    final Runnable shotUpdater = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.anal).setVisibility(View.INVISIBLE);
            // Stops the progress timer in case it has not yet reached 100 by itself.
            timer.cancel();
            // With torchOn set, surfaceCreated turns the torch on when the device has a flash.
            torchOn = true;
            // Calling surfaceCreated directly re-applies camera parameters, layout and
            // startPreview on the open camera.
            surfaceCreated(mCamSH);
            findViewById(R.id.bottombar).setVisibility(View.INVISIBLE);
            Animation animBounce_re = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_vk = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_sv = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            Animation animBounce_sh = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_scale);
            // The offsets rise in 200 ms steps from 400 to 1200, so the five result buttons bounce
            // one after another.
            animBounce_re.setStartOffset(400);
            animBounce_sv.setStartOffset(600);
            animBounce_vk.setStartOffset(800);
            animBounce_in.setStartOffset(1000);
            animBounce_sh.setStartOffset(1200);
            findViewById(R.id.repeat).startAnimation(animBounce_re);
            findViewById(R.id.gal).startAnimation(animBounce_sv);
            findViewById(R.id.vk).startAnimation(animBounce_vk);
            findViewById(R.id.in).startAnimation(animBounce_in);
            findViewById(R.id.share).startAnimation(animBounce_sh);
            showAd();
        }
    };
    final Handler findHdl = new Handler();
    // requests a preview frame for face detection every 100 ms
    final Runnable findUpdater = new Runnable() {
        @Override
        public void run() {
            screenshot = true;
            findHdl.postDelayed(findUpdater, 100);
        }
    };
    @Override
    public String getActivityName()
    {
        // Name returned for the WazzTrackedActivity interface.
        return MainActivity.class.getSimpleName();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView so the layout is first drawn full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        setTip();
        TAG = getResources().getString(R.string.log_tag);
        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registered here and in onResume, and unregistered in onPause.
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/MYRIADPROCOND.OTF");
        ((TextView) findViewById(R.id.topbar_text)).setTypeface(tf);
        ((TextView) findViewById(R.id.tip)).setTypeface(tf);
        ((TextView) findViewById(R.id.portrait_text)).setTypeface(tf);
        ((TextView) findViewById(R.id.analyzing)).setTypeface(tf);
        ((TextView) findViewById(R.id.tresult1)).setTypeface(tf);
        ((TextView) findViewById(R.id.tresult)).setTypeface(tf);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;
        Log.d(TAG, "display: " + String.valueOf(displayW) + " " + String.valueOf(displayH));
        // Sizes the two menu buttons from the display height. Their width is 35% of the height and
        // their height keeps the image's aspect. For example, 1920 px gives a width of 672, and a
        // 400x200 image (ratio 0.5) gives a height of 336.
        BitmapDrawable bd1 = (BitmapDrawable) getResources().getDrawable(R.mipmap.button11);
        float ratio1 = (float) bd1.getBitmap().getHeight() / bd1.getBitmap().getWidth();
        BitmapDrawable bd2 = (BitmapDrawable) getResources().getDrawable(R.mipmap.button21);
        float ratio2 = (float) bd2.getBitmap().getHeight() / bd2.getBitmap().getWidth();
        findViewById(R.id.menu_start).getLayoutParams().width = (int) (displayH * 0.35);
        findViewById(R.id.menu_start).getLayoutParams().height = (int) (displayH * 0.35 * ratio1);
        findViewById(R.id.menu_more).getLayoutParams().width = (int) (displayH * 0.35);
        findViewById(R.id.menu_more).getLayoutParams().height = (int) (displayH * 0.35 * ratio2);
        // The helpers are built before any click listener can use them through showAd or the share
        // buttons.
        sFun = new SFun(this);
        shareAll = new Share(this);
        adV = new GAdv(this);
        wazzAdvertising = new WazzAdvertising(this);
        // loadAd takes its argument from sFun.checkWazzAdShow.
        wazzAdvertising.loadAd(sFun.checkWazzAdShow());
        // Polling starts at once. Frames are still ignored until needScan is set by the start
        // button.
        findHdl.post(findUpdater);
        end = MediaPlayer.create(this, R.raw.ok);
        camera_click = MediaPlayer.create(this, R.raw.camera_click);
        // Pulses alpha between 0.5 and 1, taking one second each way, for as long as the activity
        // lives.
        AlphaAnimation aa = new AlphaAnimation(0.5f,1f);
        aa.setRepeatCount(Animation.INFINITE);
        aa.setRepeatMode(Animation.REVERSE);
        aa.setDuration(1000);
        findViewById(R.id.analyzing).startAnimation(aa);
        AlphaAnimation aa2 = new AlphaAnimation(0.4f,0.8f);
        aa2.setRepeatCount(Animation.INFINITE);
        aa2.setRepeatMode(Animation.REVERSE);
        aa2.setDuration(1000);
        findViewById(R.id.cutface).startAnimation(aa2);
        donutProgress = findViewById(R.id.donut_progress);
        // The flash view fades from opaque to clear in 200 ms. fillAfter keeps it clear, and the
        // end listener hides it.
        flashAnim = new AlphaAnimation(1.0f, 0.0f) ;
        flashAnim.setDuration(200) ; // You can manage the blinking time with this parameter
        flashAnim.setFillAfter(true) ;
        flashAnim.setAnimationListener(new Animation.AnimationListener () {
            @Override
            public void onAnimationStart(Animation animation) {    }
            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.flash).setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {    }
        });
        // Order 0, 90, -90, 180: SearchFace stops at the first angle that yields a face.
        degrees = new ArrayList<Integer>();
        degrees.add(0);
        degrees.add(90);
        degrees.add(-90);
        degrees.add(180);
        // The empty listener makes the view clickable, so taps on it are consumed.
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.rate_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tries the store app URI first and falls back to the web URL when no activity
                    // can handle it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
        findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If read access is already granted the picker opens at once. Otherwise
                // onRequestPermissionsResult continues once the user answers.
                if (requestPermission(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ))
                {
                    resultRequest(REQUEST_READ);
                }
            }
        });
        findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A capture needs scanning on, a face in the last detection and a fully opaque
                // button. setFace and onPostExecute set alpha to 1 only when a face was found.
                if (needScan && count>0 && findViewById(R.id.photo).getAlpha()==1) {
                    needScan = false;
                    if (checkPhoto) {
                        // Rewinding lets the click sound restart even if the previous click is
                        // still playing.
                        if (camera_click.isPlaying())
                            camera_click.pause();
                        camera_click.seekTo(0);
                        camera_click.start();
                        checkPhoto = false;
                        ImageView flash = findViewById(R.id.flash);
                        flash.setVisibility(View.VISIBLE);
                        flash.clearAnimation() ;
                        flash.startAnimation(flashAnim) ;
                    }
                    // Crops a square 3 times distance on each side, with the face midpoint 40%
                    // down and 50% across. For fpx 500, fpy 600 and distance 100: left 350, top
                    // 480, size 300x300. The edges are clamped so the crop stays inside cam_bmp. A
                    // gallery image skips this and keeps the cutface from setFacePhoto.
                    if (!uploadPhoto) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
                        float aspect = 3;
                        lp.topMargin = (int) (fpy[0] - distance*0.8*aspect / 2);
                        lp.leftMargin = (int) (fpx[0] - distance*aspect/2);
                        lp.height = (int) (aspect*distance);
                        lp.width = (int) (aspect*distance);
                        if (lp.topMargin < 0)
                            lp.topMargin = 0;
                        if (lp.leftMargin < 0)
                            lp.leftMargin = 0;
                        if (lp.topMargin + lp.height > cam_bmp.getHeight())
                            lp.height = cam_bmp.getHeight() - lp.topMargin;
                        if (lp.leftMargin + lp.width > cam_bmp.getWidth())
                            lp.width = cam_bmp.getWidth() - lp.leftMargin;
                        cutface = Bitmap.createBitmap(cam_bmp, lp.leftMargin, lp.topMargin, lp.width, lp.height); // cut ROI
                    }
                    start_scan = findViewById(R.id.cutface_anal);
                    start_scan.setImageBitmap(cutface);
                    // The analysis container is given the current measured size of the face image
                    // view.
                    int ssh = start_scan.getHeight();
                    int ssw = start_scan.getWidth();
                    findViewById(R.id.linear_anal).requestLayout();
                    findViewById(R.id.linear_anal).getLayoutParams().height = ssh;
                    findViewById(R.id.linear_anal).getLayoutParams().width = ssw;
                    findViewById(R.id.adLayout).setBackgroundResource(0);
                    findViewById(R.id.anal).setVisibility(View.VISIBLE);
                    checkPhoto=true;
                    // Adds 1 to the ring every 50 ms after a 100 ms delay and stops at 100. That
                    // takes about 100 + 100×50 = 5100 ms, just before shotUpdater fires at 5200.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    donutProgress.setProgress(donutProgress.getProgress() + 1);
                                    if (donutProgress.getProgress()==100)
                                        timer.cancel();
                                }
                            });
                        }
                    }, 100, 50);
                    ((ImageView)findViewById(R.id.cutface)).setImageBitmap(blackAndWhite(cutface));
                    findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
                    ((ImageView)findViewById(R.id.image_gallery)).setImageResource(0);
                    findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);
                    if (Camera.getNumberOfCameras()==1) {
                        Log.d(TAG, "Just one camera :((");
                    }
                    else  {
                        // If camera 1 is active, it is released and camera 0 opened for the result
                        // screen. A failed open is swallowed and leaves mCam null, so
                        // surfaceCreated then only stores the holder.
                        if (currentCameraId == 1) {
                            currentCameraId = 0;
                            if (mCam != null) {
                                mCam.setPreviewCallback(null);
                                mCam.stopPreview();
                                mCam.release();
                                mCam = null;
                            }
                            try {
                                mCam = Camera.open(currentCameraId);
                            } catch (Exception e) {   }
                            surfaceCreated(mCamSH);
                        }
                    }
                    findViewById(R.id.mask).setVisibility(View.VISIBLE);
                    findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                    shotHdl.postDelayed(shotUpdater, 5200);
                }
            }
        });
        findViewById(R.id.menu_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts scanning: hides the menu, sizes the masks, turns the torch off, then
                // binds the preview once camera permission is granted.
                needScan = true;
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.menu_inner).setVisibility(View.INVISIBLE);
                findViewById(R.id.iv).setVisibility(View.VISIBLE);
                findViewById(R.id.adLayout).setBackgroundResource(R.mipmap.down);
                makeScreen();
                torchOn = false;
                if (requestPermission(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA))
                {
                    resultRequest(REQUEST_CAMERA);
                }
                showAd();
                // Cancels any pending ad polling, because showAd has just handled the ad for this
                // step.
                WazzWaitHdl.removeCallbacks(WazzWaitRun);
            }
        });
        ImageView useOtherCamera = findViewById(R.id.useOtherCamera);
        // With one camera the switch button is hidden. Otherwise scanning starts on camera 1,
        // which onResume opens because it runs after onCreate.
        if (Camera.getNumberOfCameras()==1) {
            Log.d(TAG, "Just one camera :((");
            useOtherCamera.setVisibility(View.INVISIBLE);
        }
        else {
            currentCameraId=1;
            useOtherCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old camera is released before the other one is opened. Its preview
                    // callback is cleared first so no frame reaches a released camera.
                    if (mCam != null) {
                        mCam.setPreviewCallback(null);
                        mCam.stopPreview();
                        mCam.release();
                        mCam = null;
                    }
                    if (currentCameraId == 0)
                        currentCameraId = 1;
                    else
                        currentCameraId = 0;
                    try {
                        mCam = Camera.open(currentCameraId);
                    } catch (Exception e) {    }
                    surfaceCreated(mCamSH);

                }
            });
        }
        mCamSV = findViewById(R.id.surface_camera);
        mCamSH = mCamSV.getHolder();
        mCamSH.addCallback(this);
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Assigned here rather than where the field is declared, before the first preview frame
        // can be decoded.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Shared caption built from string resources, in a fixed order separated by spaces.
        sharerText = getString(R.string.post_desc) + " " + getString(R.string.inapp) + " " + getString(R.string.app_name) + " "+ getString(R.string.hash) +" " + getString(R.string.applink);
        ImageView vk = findViewById(R.id.vk);
        vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sharePic is called at click time, so each share uses the mask as it looks at
                // that moment.
                shareAll.shareButtons(sharePic(), "vk", sharerText);
            }
        });
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAll.shareButtons(sharePic(), "share", sharerText);
            }
        });
        findViewById(R.id.in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAll.shareButtons(sharePic(), "in", sharerText);
            }
        });
        findViewById(R.id.gal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (requestPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE))
                {
                    resultRequest(REQUEST_WRITE);
                }
            }
        });
        // Consumes taps on the analysis overlay so they do nothing while it is shown.
        findViewById(R.id.anal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {      }
        });
        // The repeat, back and back2 buttons all go back to the menu through repeat.
        findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });
        findViewById(R.id.back2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeat();
            }
        });
        findViewById(R.id.menu_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreTests();
                WazzWaitHdl.removeCallbacks(WazzWaitRun);
            }
        });
    }
    /**
     * Acts only on even counts: 0, 2, 4 and so on. A ready WazzAdvertising ad is preferred,
     * otherwise adV.showAD(0). The counter rises on every call, so every other call shows nothing.
     */
    private void showAd() {
        if (countGames%2==0) {
            if (wazzAdvertising.isAdReady()) wazzAdvertising.showAd();
            else adV.showAD(0);
        }
        countGames++;
    }
    /**
     * Pauses the end player only while it is playing.
     */
    public void stopSound() {
        if (end.isPlaying()) end.pause();
    }
    private void makeScreen() {
        // Called from a click, after layout, so the widths are real. A 1080 px menu gives size 981
        // and a text size of 0.11 × 981 ≈ 107.9 px.
        int size = (int) (findViewById(R.id.menu).getWidth() / KS); //square
        RelativeLayout.LayoutParams lpmask2 = (RelativeLayout.LayoutParams) findViewById(R.id.mask2).getLayoutParams();
        lpmask2.width = size;
        lpmask2.height = size;
        // Centres the square vertically within the preview view.
        lpmask2.topMargin = (findViewById(R.id.surface_camera).getHeight() - size)/2;
        findViewById(R.id.mask2).setLayoutParams(lpmask2);
        Log.d("sizes", String.valueOf(size));
        ((TextView)findViewById(R.id.tresult1)).setTextSize(TypedValue.COMPLEX_UNIT_PX , (float) (0.11*size));
        ((TextView)findViewById(R.id.tresult)).setTextSize(TypedValue.COMPLEX_UNIT_PX , (float) (0.11*size));
        RelativeLayout.LayoutParams topMarginText = (RelativeLayout.LayoutParams) findViewById(R.id.tresult1).getLayoutParams();
        // 4.5% and 6.5% of the side: 44 and 63 px for a 981 px square.
        topMarginText.topMargin = (int)(0.045*size);
        findViewById(R.id.tresult1).setLayoutParams(topMarginText);
        RelativeLayout.LayoutParams bottomMarginText = (RelativeLayout.LayoutParams) findViewById(R.id.tresult).getLayoutParams();
        bottomMarginText.bottomMargin = (int)(0.065*size);
        findViewById(R.id.tresult).setLayoutParams(bottomMarginText);
        RelativeLayout.LayoutParams lpmask1 = (RelativeLayout.LayoutParams) findViewById(R.id.mask1).getLayoutParams();
        lpmask1.width = size;
        lpmask1.height = size;
        lpmask1.topMargin = 0;
        findViewById(R.id.mask1).setLayoutParams(lpmask1);
        RelativeLayout.LayoutParams lpmask3 = (RelativeLayout.LayoutParams) findViewById(R.id.mask3).getLayoutParams();
        // mask3 sits below mask1 by the square side, plus half the 10% margin, plus back2's
        // height. For 981 that is 981 + 49 + back2's height.
        lpmask3.topMargin = lpmask1.topMargin + lpmask1.height + (int)((KS - 1)*size/2)+ findViewById(R.id.back2).getHeight();
        findViewById(R.id.mask3).setLayoutParams(lpmask3);
    }
    private void moreTests() {
        try {
            // Same store-then-web fallback as the rate button.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SamplePublisher")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:SamplePublisher")));
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        // Stops the sound and the ad polling when the activity is no longer visible.
        stopSound();
        WazzWaitHdl.removeCallbacks(WazzWaitRun);
    }
    @Override
    public void onPause()  {
        super.onPause();
        // The camera is released on every pause and opened again in onResume. The preview callback
        // is cleared before stopPreview and release.
        senSensorManager.unregisterListener(this);
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
        try {
            // A failed open is swallowed and leaves mCam null. surfaceCreated then only records
            // the holder.
            mCam = Camera.open(currentCameraId);
        } catch (Exception e) { }
        // Rebinds the preview only while scanning. Otherwise the start button or a permission
        // result binds it later.
        if (needScan)
            surfaceCreated(mCamSH);
        Log.d(TAG, "onResume()");
        // onActivityResult runs before onResume when the picker returns, so the flag set there is
        // acted on here, 500 ms later.
        if(imageUploaded){
            imageUploadedHdl.postDelayed(imageUploadedRun, 500);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the frame-request loop before the media players are released.
        findHdl.removeCallbacks(findUpdater);
        end.release();
        camera_click.release();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the menu key and passes every other key to the default handling.
        return (keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event));
    }

    @Override
    public void onBackPressed() {
        // With the menu hidden, on the scan or result screen, back returns to the menu instead of
        // leaving the activity.
        if (findViewById(R.id.menu).getVisibility()==View.INVISIBLE) {
            repeat();
        }
        else super.onBackPressed();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) { //only for accelerometer
        Sensor mySensor = sensorEvent.sensor;
        if (!uploadPhoto) { //if gallery
            if (needScan) { //if preview is on
                if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];
                    Log.d(TAG, String.valueOf(x) + "," + String.valueOf(y) + "," + String.valueOf(z));
                    if (Math.abs(x) > 5)
                        findViewById(R.id.reset).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.reset).setVisibility(View.INVISIBLE);
                }
            }
            else
                findViewById(R.id.reset).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {    }

    private Bitmap blackAndWhite(Bitmap bitmap) {
        // Draws the source through a zero-saturation colour matrix into a new ARGB_8888 bitmap and
        // leaves the input unchanged.
        Bitmap bmpMonochrome = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpMonochrome);
        ColorMatrix ma = new ColorMatrix();
        ma.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(ma));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bmpMonochrome;
    }
    private void repeat() {
        // The pending result screen and the progress timer are cancelled first, so neither fires
        // after the reset.
        shotHdl.removeCallbacks(shotUpdater);
        if (timer != null) timer.cancel();
        stopSound();
        donutProgress.setProgress(0);
        findViewById(R.id.adLayout).setBackgroundResource(0);
        findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.image_gallery)).setImageResource(0);
        findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);
        setTip();
        uploadPhoto = false;
        imageUploaded = false;
        // With torchOn false, the next surfaceCreated call turns the flash off and lays out the
        // preview again.
        torchOn = false;
        surfaceCreated(mCamSH);
        findViewById(R.id.mask).setVisibility(View.INVISIBLE);
        ((ImageView)findViewById(R.id.iv)).setImageBitmap(null);
        findViewById(R.id.photo).setAlpha(0.5f);
        findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_inner).setVisibility(View.VISIBLE);
        findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
        // Frames are ignored from here until the start button sets this again.
        needScan=false;
        // Scrolling is posted 10 ms later so that it runs after the visibility changes take
        // effect.
        findViewById(R.id.mask).postDelayed(new Runnable() {
            public void run() {
                ((ScrollView) findViewById(R.id.mask)).fullScroll(ScrollView.FOCUS_UP);
            }
        }, 10);
        showAd();
    }
    private void setTip() {
        // Picks a random entry from the tips array. Random.nextInt throws if the array is empty.
        Random rnd = new Random();
        String[] tips = getResources().getStringArray(R.array.tips);
        ((TextView)findViewById(R.id.tip)).setText(tips[rnd.nextInt(tips.length)]);

    }
    /**
     * Sends the image with a caption. If an activity handling the send has a package name starting
     * with the hard-coded prefix, it is targeted directly. Otherwise a chooser is shown.
     */
    void createInstagramIntent(Uri uri, String caption) {

        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);

        // Set the MIME type
        share.setType("image/*");

        // Add the URI and the caption to the Intent.
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, caption);
        boolean sel = false;
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
                share.setPackage(info.activityInfo.packageName);
                sel = true;
                break;
            }
        }
        if (!sel)
        startActivity(Intent.createChooser(share, "Share to"));
        else startActivity(share);

    }
    public boolean checkFlash() {
        // Used by surfaceCreated to decide whether to touch the flash mode at all.
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // shareAll.activityResultVK sees every result first. super is called only when it returns
        // 1.
        if (shareAll.activityResultVK(requestCode, resultCode, data) == 1) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Decodes the picked file at RGB_565 for FaceDetector. Face search waits for onResume, and
        // a null decode is handled in SearchFace. The rotation matrix is built here.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {//from gallery
            Uri selectedImage = data.getData();
            String picturePath = SFun.getPath(this, selectedImage);
            int rotateImage=SFun.getCameraPhotoOrientation(this, selectedImage, picturePath);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateImage);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            photo_bmp_temp = BitmapFactory.decodeFile(picturePath,opts);

            imageUploaded = true;
        } else {
            // Any other result, including a cancelled pick, goes back to live scanning. The camera
            // was released in onPause, so this stores the holder and onResume binds the preview
            // because needScan is now true.
            surfaceCreated(mCamSH);
            findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
            uploadPhoto = false;
            imageUploaded = false;
            needScan = true;
        }
        Log.d("imageuploaded", "imageuploaded");

    }
    private Handler imageUploadedHdl = new Handler();
    /**
     * Shows a progress dialog that cannot be cancelled, hides the overlay and preview, and sets
     * uploadPhoto so live frames and tilt readings are ignored. It then starts SearchFace with
     * false, meaning no face has been found yet.
     */
    private Runnable imageUploadedRun = new Runnable() {
        @Override
        public void run() {
            Log.d("imageUploaded", String.valueOf(imageUploaded));
            if (imageUploaded) {
                progressD = new ProgressDialog(MainActivity.this);
                progressD.setMessage(getString(R.string.loading));
                progressD.show();
                progressD.setCancelable(false);
                findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                findViewById(R.id.surface_camera).setVisibility(View.INVISIBLE);
                uploadPhoto = true;
                new SearchFace().execute(false);
            }
        }
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without a camera it only records the holder, for a later call once the camera is open.
        if (mCam == null) { mCamSH = holder; }
        else {
            try {
                mCam.setPreviewDisplay(holder);
                mCam.setPreviewCallback(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Camera.Size previewSize = mCam.getParameters().getPreviewSize();
            float aspect = (float) previewSize.width / previewSize.height;

            if (checkFlash()) {
                params = mCam.getParameters();
                if (torchOn) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCam.setParameters(params);
                } else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCam.setParameters(params);
                }
            }
            int previewSurfaceWidth = mCamSV.getWidth();
            int previewSurfaceHeight = mCamSV.getHeight();
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) { //portrait
                try {
                    mCam.setDisplayOrientation(90);
                } catch (Exception e) { }
                w = previewSurfaceWidth;
                h = (int) (previewSurfaceWidth * aspect);
            } else { //land
                try {
                    mCam.setDisplayOrientation(0);
                } catch (Exception e) {  }
                w = (int) (previewSurfaceHeight * aspect);
                h = previewSurfaceHeight;
            }
            lp = new RelativeLayout.LayoutParams(w, h);
            int top = findViewById(R.id.topbar).getHeight();
            lp.topMargin = top;
            findViewById(R.id.surface_camera).setLayoutParams(lp);
            mCam.startPreview();

        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { }
    @Override
    public void onAutoFocus(boolean success, Camera camera) { }
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (needScan) {
            if(screenshot && !uploadPhoto) {
                screenshot = false;
                Camera.Parameters parameters = camera.getParameters();
                int width = parameters.getPreviewSize().width;
                int height = parameters.getPreviewSize().height;
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                Rect rect = new Rect(0, 0, width, height);
                YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
                yuv.compressToJpeg(rect, 90, outstr);
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) { //portrait
                    if(currentCameraId == 0) {
                        cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, false);
                    }
                    else{
                        cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, true);
                    }
                }
                else cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options);

                if (!(mCamSV.getWidth() <= 0 || mCamSV.getHeight() <= 0))
                {
                    cam_bmp = Bitmap.createScaledBitmap(cam_bmp, mCamSV.getWidth(), mCamSV.getHeight(), false);
                    setFace();
                }
            }
        }
    }
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip)
    {
        Matrix matrix = new Matrix();
        if (flip) matrix.preScale(-1, 1);
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
    public void setFace() {
        // Detects up to MAX_FACES faces in cam_bmp with a new FaceDetector each frame. It then
        // draws two 8-segment corner brackets of a square with half-side distance, each arm
        // distance/2 long. For a midpoint of (540,900) and an eye distance of 80, distance is 120:
        // the square spans (420,780) to (660,1020) with 60 px arms. The photo button is enabled
        // only when a face is found.
        if (needScan) {
            Bitmap originalBitmap=cam_bmp;
            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            PointF midpoint = new PointF();
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();
            count = 0;
            try {
                // bitmap must be in 565 format for this constructor
                // (internal to the OS)
                FaceDetector fd = new FaceDetector(width, height, MAX_FACES);
                count = fd.findFaces(originalBitmap, faces);
            }
            catch(Exception e) {
                Log.e("face", "setFace(): " + e.toString());
                return;
            }
            Log.d(TAG, "face cnt " + String.valueOf(count));

            if (count > 0) {
                findViewById(R.id.info_anal).setVisibility(View.INVISIBLE);
                findViewById(R.id.photo).setAlpha(1f);
                count = 1;
                fpx = new int[count];
                fpy = new int[count];
                fpx_eye = new int[count*2];
                fpy_eye = new int[count*2];
                Bitmap bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmOverlay);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                for (int i = 0; i < count; i++) {
                    try {
                        faces[i].getMidPoint(midpoint);
                        fpx[i] = (int) midpoint.x;
                        fpy[i] = (int) midpoint.y;
                        distance = faces[i].eyesDistance() * 1.5f; //face as square with eyes on 3 and 9
                        paint.setStrokeWidth(4);
                        canvas.drawLine(fpx[i] - distance, fpy[i] - distance, fpx[i] - distance/2, fpy[i] - distance, paint);
                        canvas.drawLine(fpx[i] + distance/2, fpy[i] - distance, fpx[i] + distance, fpy[i] - distance, paint);
                        canvas.drawLine(fpx[i] - distance, fpy[i] - distance, fpx[i] - distance, fpy[i] - distance/2, paint);
                        canvas.drawLine(fpx[i] - distance, fpy[i] + distance/2, fpx[i] - distance, fpy[i] + distance, paint);
                        canvas.drawLine(fpx[i] + distance, fpy[i] - distance, fpx[i] + distance, fpy[i] - distance/2, paint);
                        canvas.drawLine(fpx[i] + distance, fpy[i] + distance/2, fpx[i] + distance, fpy[i] + distance, paint);
                        canvas.drawLine(fpx[i] - distance, fpy[i] + distance, fpx[i] - distance/2, fpy[i] + distance, paint);
                        canvas.drawLine(fpx[i] + distance/2, fpy[i] + distance, fpx[i] + distance, fpy[i] + distance, paint);
                        Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", " + String.valueOf(fpy[i]));
                    } catch (Exception e) {
                        Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                    }
                }
                ((ImageView) findViewById(R.id.iv)).setImageBitmap(bmOverlay);
                findViewById(R.id.iv).setVisibility(View.VISIBLE);

            } else { //no face
                findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
                findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                findViewById(R.id.photo).setAlpha(0.5f);
            }
        }
    }
    public boolean setFacePhoto() {
        // Runs on the SearchFace worker thread and touches no views. It detects on photo_bmp and
        // crops cutface with the same 3×distance formula as the photo button. It writes the shared
        // face fields and returns whether any face was found.
        Bitmap originalBitmap=photo_bmp;
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        PointF midpoint = new PointF();
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        count = 0;
        try {
            // bitmap must be in 565 format for this constructor
            // (internal to the OS)
            FaceDetector fd = new FaceDetector(width, height, MAX_FACES);
            count = fd.findFaces(originalBitmap, faces);
        }
        catch(Exception e) {
            Log.e("face", "setFace(): " + e.toString());
            return false;
        }
        Log.d(TAG, "face cnt photo " + String.valueOf(count));
        if (count > 0) {
            count = 1;
            fpx = new int[count];
            fpy = new int[count];
            for (int i = 0; i < count; i++) {
                try {
                    faces[i].getMidPoint(midpoint);
                    fpx[i] = (int) midpoint.x;
                    fpy[i] = (int) midpoint.y;
                    distance = faces[i].eyesDistance() * 1.5f; //face as square with eyes on 3 and 9
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
                    float aspect = 3;
                    lp.topMargin = (int) (fpy[0] - distance*0.8*aspect / 2);
                    lp.leftMargin = (int) (fpx[0] - distance*aspect/2);
                    lp.height = (int) (aspect*distance);
                    lp.width = (int) (aspect*distance);
                    if (lp.topMargin < 0)
                        lp.topMargin = 0;
                    if (lp.leftMargin < 0)
                        lp.leftMargin = 0;
                    if (lp.topMargin + lp.height > photo_bmp.getHeight())
                        lp.height = photo_bmp.getHeight() - lp.topMargin;
                    if (lp.leftMargin + lp.width > photo_bmp.getWidth())
                        lp.width = photo_bmp.getWidth() - lp.leftMargin;
                    cutface = Bitmap.createBitmap(photo_bmp, lp.leftMargin, lp.topMargin, lp.width, lp.height); // cut ROI

                    Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", " + String.valueOf(fpy[i]));
                } catch (Exception e) {
                   Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                }
            }
            return true;
        }
        else return false;
    }

    public void detecFaceBitmap(Bitmap myBitmap){
        // Detects faces in the given bitmap and marks estimated eye centres on a copy at the
        // midpoint ± half the eye distance, on the same row. For a midpoint of (200,150) and an
        // eye distance of 60, the circles have radius 10 at (170,150) and (230,150). The result
        // goes to cutface_anal.
        int numberOfFaceDetected;
        FaceDetector.Face[] myFace = new FaceDetector.Face[MAX_FACES];
        FaceDetector myFaceDetect = new FaceDetector(myBitmap.getWidth(), myBitmap.getHeight(), MAX_FACES);
        numberOfFaceDetected = myFaceDetect.findFaces(myBitmap, myFace);
        PointF myMidPoint = new PointF();
        Bitmap bmOverlayFace = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasFace = new Canvas(bmOverlayFace);
        canvasFace.drawBitmap(myBitmap, 0, 0, null);
        Paint myPaint = new Paint();
        myPaint.setColor(Color.WHITE);
        myPaint.setStrokeWidth(2);
        fpx_eye = new int[count*2];
        fpy_eye = new int[count*2];
        Log.d("numberOfFaceDetected", String.valueOf(numberOfFaceDetected));
        for(int i = 0; i < numberOfFaceDetected; i++){
            myFace[i].getMidPoint(myMidPoint);
            eyesdist = myFace[i].eyesDistance(); //distance between the eyes
            fpx_eye[i * 2] = (int) (myMidPoint.x - eyesdist / 2);
            fpy_eye[i * 2] = (int) (myMidPoint.y);
            fpx_eye[i * 2 + 1] = (int) (myMidPoint.x + eyesdist / 2);
            fpy_eye[i * 2 + 1] =(int) (myMidPoint.y);
            Log.d("eye_x", String.valueOf(fpx_eye[i * 2]));
            Log.d("eye_y", String.valueOf(fpy_eye[i * 2 + 1]));
            canvasFace.drawCircle(fpx_eye[i*2], fpy_eye[i*2], 10, myPaint);
            canvasFace.drawCircle(fpx_eye[i*2+1], fpy_eye[i*2+1], 10, myPaint);
        }
        ((ImageView) findViewById(R.id.cutface_anal)).setImageBitmap(bmOverlayFace);
    }
    public Bitmap sharePic() {
        // Snapshots the mask2 view through its drawing cache, which is enabled only for the
        // capture.
        findViewById(R.id.mask2).setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(findViewById(R.id.mask2).getDrawingCache());
        findViewById(R.id.mask2).setDrawingCacheEnabled(false);
        return bitmap;

    }
    /******************************************
     * PERMISSIONS
     ******************************************/

    private final int REQUEST_CAMERA = 1;
    private  final int REQUEST_WRITE = 2;
    private  final int REQUEST_READ = 3;
    private boolean requestPermission(String permission[], int REQUEST)
    {
        if (ActivityCompat.checkSelfPermission(this, permission[0]) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            ActivityCompat.requestPermissions(this, permission, REQUEST);
            return false;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // All three codes share one handler: the action runs only if the first result is a
            // grant.
            case REQUEST_CAMERA:
            case REQUEST_WRITE:
            case REQUEST_READ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    resultRequest(requestCode);
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(this, R.string.permission_notgranted, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    private void resultRequest(int requestId)
    {
        switch (requestId)
        {
            case REQUEST_CAMERA:
                surfaceCreated(mCamSH);
                break;
            case REQUEST_WRITE:
                shareAll.shareButtons(sharePic(), "save", sharerText);
                break;
            case REQUEST_READ:
                findViewById(R.id.info_anal).setVisibility(View.INVISIBLE);
                needScan = false;
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), RESULT_LOAD_IMAGE);
                break;
        }
    }

    /******************************************
     * ASYNCTASK
     ******************************************/
    private class SearchFace extends AsyncTask<Boolean, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            boolean facedetect = params[0];
            if (!facedetect)
            {
                if (photo_bmp_temp == null) return false; // the picked file could not be read
                for (Integer degree : degrees)
                {
                    photo_bmp = RotateBitmap(photo_bmp_temp, degree, false); //photo_bmp - global
                    facedetect = setFacePhoto();
                    if (facedetect)
                    {
                        break;
                    }
                }
            }
            if (!facedetect)
            {
                for (Integer degree : degrees)
                {
                    photo_bmp = RotateBitmap(photo_bmp_temp, degree, true); //photo_bmp - global
                    facedetect = setFacePhoto();
                    if (facedetect)
                    {
                        break;
                    }
                }
            }
            return facedetect;
        }
        @Override
        protected void onPostExecute(Boolean facedetect)
        {
            progressD.dismiss();
            imageUploaded = false;
            needScan = true;
            if (facedetect)
            {
                findViewById(R.id.image_gallery).setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.found));
                builder.setCancelable(false);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                findViewById(R.id.photo).performClick();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                findViewById(R.id.photo).setAlpha(1f);
                ImageView imageGallery = findViewById(R.id.image_gallery);
                imageGallery.setImageBitmap(cutface);
            } else {
                // On failure the live preview comes back and uploadPhoto is cleared, so camera
                // frames are used again.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.notfound));
                builder.setCancelable(false);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                findViewById(R.id.info_anal).setVisibility(View.VISIBLE);
                findViewById(R.id.photo).setAlpha(0.5f);
                ((ImageView) findViewById(R.id.image_gallery)).setImageResource(0);
                findViewById(R.id.image_gallery).setVisibility(View.INVISIBLE);
                findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
                uploadPhoto = false;
            }
        }
    }
}
