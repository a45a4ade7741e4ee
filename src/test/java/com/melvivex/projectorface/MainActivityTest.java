/*
 * Robolectric tests of the menu, ads, permissions and sharing in MainActivity. Each test builds
 * its own activity through start(), so it can prepare preferences, permissions or installed apps
 * first. Apps are faked by adding activities with intent filters to the shadow package manager.
 * Started intents are then read back from the shadow activity in the order they were launched.
 * Because the main looper is paused, clicks go through click(), which runs the work the click
 * posted.
 */
package com.melvivex.projectorface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // Each test has its own cache dir; FileProvider keeps the roots of its first one.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }
    private View view(int id) {
        return activity.findViewById(id);
    }
    private void click(int id) {
        view(id).performClick();
        // Without this idle, work posted by the click would not run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
    private void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }
    /** Installs an app whose activity handles action with the given data scheme or MIME type. */
    private void install(String pkg, String action, String scheme, String type) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity only resolves filters that carry the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startsOnTheMenu() {
        start();
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.menu_inner).getVisibility());
        int displayH = activity.getResources().getDisplayMetrics().heightPixels;
        // Example: a display height of 800 gives a start width of 280 and a more height of (int)
        // 93.33 = 93.
        assertEquals((int) (displayH * 0.35), view(R.id.menu_start).getLayoutParams().width);
        assertEquals((int) (displayH * 0.35 / 3), view(R.id.menu_more).getLayoutParams().height);
        String tip = ((TextView) view(R.id.tip)).getText().toString();
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.tips)).contains(tip));
        assertNotEquals(Typeface.DEFAULT, ((TextView) view(R.id.tresult)).getTypeface());
        assertNotNull(view(R.id.analyzing).getAnimation());
    }

    @Test
    public void backReturnsToTheMenuAndLeavesFromIt() {
        start();
        grant(Manifest.permission.CAMERA);
        click(R.id.menu_start);
        assertEquals(View.INVISIBLE, view(R.id.menu).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.mask).getVisibility());
        assertFalse(activity.isFinishing());
        click(R.id.menu_start);
        click(R.id.back);
        assertEquals(View.VISIBLE, view(R.id.menu_inner).getVisibility());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateAndMoreAppsOpenTheMarketOrElseTheWebPage() throws Exception {
        start();
        // With activity checking on, startActivity throws when no app handles the intent, so the
        // chosen link depends on which fake apps are installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install("com.example.browser", Intent.ACTION_VIEW, "http", null);
        // With only an http handler installed, rate and more apps fall back to the web page.
        click(R.id.rate_menu);
        assertEquals("http://play.google.com/store/apps/details?id=com.melvivex.projectorface", nextStarted().getDataString());
        click(R.id.menu_more);
        assertEquals("http://play.google.com/store/search?q=pub:SamplePublisher", nextStarted().getDataString());
        // Once a market handler exists, the market scheme is used.
        install("com.example.market", Intent.ACTION_VIEW, "market", null);
        click(R.id.rate_menu);
        assertEquals("market://details?id=com.melvivex.projectorface", nextStarted().getDataString());
        click(R.id.menu_more);
        assertEquals("market://search?q=pub:SamplePublisher", nextStarted().getDataString());
    }

    @Test
    public void startUpAdShowsOnceReadyThenEveryOtherCallWithGAdvWhenWazzHasNone() {
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Two seconds give the wait Runnable time to find the ad ready and show it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Wazz", adShown(1));
        String shown = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("wazzad_showtime", null);
        // The show time was stored as millisecond text within the last minute.
        assertTrue(System.currentTimeMillis() - Long.parseLong(shown) < 60000);
        grant(Manifest.permission.CAMERA);
        click(R.id.menu_start);
        // The first start click shows a second Wazz ad.
        assertEquals("Wazz", adShown(2));
        click(R.id.back);
        // Going back adds no dialog.
        assertEquals("Wazz", adShown(2));
        click(R.id.menu_start);
        // The next start shows the third dialog, and this time it comes from the other network.
        assertEquals("AdMob", adShown(3));
    }
    /** The title of the latest ad, after checking that count dialogs were shown in all. */
    private String adShown(int count) {
        assertEquals(count, ShadowAlertDialog.getShownDialogs().size());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void noStartUpAdWithinTheInterval() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.melvivex.projectorface", Context.MODE_PRIVATE)
                .edit().putString("wazzad_showtime", String.valueOf(System.currentTimeMillis() - 60000)).commit();
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The ad is still ready, because it was not consumed.
        assertTrue(MainActivity.wazzAdvertising.isAdReady());
    }

    @Test
    public void grantedPermissionRunsTheActionDeniedOnlySaysSo() {
        start();
        click(R.id.gallery);
        // Without the permission, the gallery click only requests READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        // A denial shows a toast and starts nothing.
        assertNull(nextStarted());
        activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        // A grant runs the pending action, which starts a chooser that wraps an ACTION_PICK
        // intent.
        Intent pick = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
    }

    @Test
    public void saveWritesThePictureToTheGallery() {
        start();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.gal);
        // The folder name is the app name under public Pictures.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ProjectorFace").listFiles();
        assertEquals(1, saved.length);
        // The saved JPEG has the same width as the mask2 view.
        assertEquals(view(R.id.mask2).getWidth(), BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        assertEquals("Saved to the gallery", ShadowToast.getTextOfLatestToast());
    }

    private void assertSharesThePicture(Intent share) throws Exception {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("My face, analysed in the app ProjectorFace"));
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Decoding through the content resolver proves that the FileProvider Uri can be read.
        assertNotNull(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(picture)));
    }

    @Test
    public void shareSendsPictureAndTextThroughTheChooser() throws Exception {
        start();
        click(R.id.share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertSharesThePicture((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
    }

    @Test
    public void instagramGetsPictureAndText() throws Exception {
        start();
        install("com.instagram.android", Intent.ACTION_SEND, null, "image/*");
        click(R.id.in);
        Intent share = nextStarted();
        assertEquals("com.instagram.android", share.getPackage());
        assertSharesThePicture(share);
    }

    @Test
    public void vkGetsPictureAndTextForAResultOrElseTheChooser() throws Exception {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A chooser handler is needed because activity checking is on. Without VK, the click falls
        // back to the chooser.
        install("com.android.intentresolver", Intent.ACTION_CHOOSER, null, null);
        click(R.id.vk);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        install("com.vkontakte.android", Intent.ACTION_SEND, null, "image/*");
        click(R.id.vk);
        // Once VK is installed, the share goes out through startActivityForResult.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.vkontakte.android", share.getPackage());
        assertSharesThePicture(share);
    }
}
