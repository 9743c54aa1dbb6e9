/*
 * Drives each device command end to end through a KatamaDroid activity built fresh before every
 * test. send builds the command JSON with a numbered pair of callback ids and enqueues it through
 * view 0's PluginManagerWrapper. answer then waits for the bc.callback JavaScript that view
 * receives and cuts it down to its data. Tests set Robolectric shadows (window flags, location
 * providers, package features, external storage state and stats) to shape the device the plugin
 * sees. They also play the camera, picker and scanner by delivering activity results. The counter
 * next is the only state the helpers share.
 */
package com.brightcove.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * The device plugins, each run as a page runs it: the command JSON in through view 0's plugin
 * manager interface, the callback out as JavaScript in that view.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

    /**
     * The activity under test. The installation test replaces it mid-test to simulate a restart,
     * so helpers read this field each time rather than keeping a copy.
     */
    private KatamaDroid app;
    /**
     * Source of callback ids c0, c1 and so on. JUnit makes a new instance per test, so numbering
     * restarts at 0 and ids are unique only within one test.
     */
    private int next;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so the plugin manager and
        // view 0 exist before any command is sent.
        app = Robolectric.buildActivity(KatamaDroid.class).setup().get();
    }

    /** Sends the command from view 0 and returns the id whose callback answers it. */
    private String send(String action, String options) {
        // The third send in a test, for example, yields c2, which is answered by either c2-ok or
        // c2-fail.
        String id = "c" + (next++);
        // Both callback ids begin with the same id plus a hyphen, so answer can wait for either
        // outcome with one prefix.
        app.getPluginManager().new PluginManagerWrapper(0).enqueue("{\"action\": \"" + action
                + "\", \"options\": " + options + ", \"successCallbackId\": \"" + id
                + "-ok\", \"failureCallbackId\": \"" + id + "-fail\"}");
        return id;
    }

    /** Waits for the callback of the command and returns its data; "-ok" or "-fail" says which. */
    private String answer(String id, String which) {
        // The prefix both outcomes share is what is awaited, so a callback of either kind ends the
        // wait and the assert below tells which one came.
        String js = AppTestSupport.awaitJavaScript(0, "bc.callback(\"" + id + "-");
        String prefix = "bc.callback(\"" + id + which + "\", ";
        assertTrue(js, js.startsWith(prefix));
        // Drops the prefix and the closing two characters ");". For bc.callback("c0-ok", true);
        // the result is the text true.
        return js.substring(prefix.length(), js.length() - 2);
    }

    /**
     * For commands expected to succeed: a failure callback trips the assert in answer, with the
     * whole call as its message.
     */
    private String run(String action, String options) {
        return answer(send(action, options), "-ok");
    }

    /** The string a callback's JSON data holds. */
    private static String string(String data) throws Exception {
        // Wrapping the data in an array lets a bare JSON string such as "abc" parse, and getString
        // returns it without quotes.
        return new JSONArray("[" + data + "]").getString(0);
    }

    private boolean statusBarHidden() {
        // True only while FLAG_FULLSCREEN is set on the window, which is how a hidden status bar
        // shows up here.
        return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void fullScreenHidesTheStatusBarOnlyWhenAskedAndShowsOnlyWhatItHid() throws Exception {
        // A fresh activity starts out of full screen; the JSON literal false is compared as raw
        // text.
        assertEquals("false", run("isFullScreen", "{}"));
        run("enterFullScreen", "{\"hideStatusBar\": true}");
        assertTrue(statusBarHidden());
        assertEquals("true", run("isFullScreen", "{}"));
        run("exitFullScreen", "{}");
        assertFalse(statusBarHidden());
        assertEquals("false", run("isFullScreen", "{}"));

        // Full screen without hiding the bar: exit leaves the window's own flag as it was.
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The flag was set by the test, not by the plugin, so entering without hideStatusBar must
        // not count it as the plugin's own to clear.
        run("enterFullScreen", "{}");
        run("exitFullScreen", "{}");
        assertTrue(statusBarHidden());
    }

    @Test
    public void autorotateDirectionsLockOneOrientationOrFollowTheSensor() {
        // Paired by index with the orientation each must request: one direction locks the screen,
        // while "1,3" and "all" both follow the sensor.
        String[] directions = {"3", "1", "1,3", "all", "2,4"};
        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_SENSOR,
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}; // no supported direction: portrait
        for (int i = 0; i < directions.length; i++) {
            run("setAutorotateOrientations", "{\"directions\": \"" + directions[i] + "\"}");
            // The direction string is the assert message, so a failure names its case.
            assertEquals(directions[i], orientations[i], app.getRequestedOrientation());
        }
    }

    @Test
    public void alertAnswersWhenOkIsPressedAndVibrateVibrates250Ms() {
        // send rather than run: the alert answers only after the OK press below, so run would wait
        // for a callback that cannot come yet.
        String id = send("alert", "{\"message\": \"Hello\"}");
        // The dialog appears after the command is taken off the queue, not during send, so the
        // test polls for it before reading its message.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        // No JavaScript may name this id before the press: the answer belongs to OK, not to
        // showing the dialog.
        assertTrue(AppTestSupport.javaScriptCalls(0).stream().noneMatch(js -> js.contains(id)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK answers an empty object, and the dialog is dismissed by then.
        assertEquals("{}", answer(id, "-ok"));
        assertFalse(dialog.isShowing());

        run("vibrate", "{}");
        // vibrate takes no options; the shadow vibrator records the duration of the last request,
        // 250 ms.
        assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void getLocationAnswersTheNextFixOrFailsWithNoProvider() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the first request has nothing to listen to and fails.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        answer(send("GetLocation", "{}"), "-fail");
        // Turned on after the first request, the provider still gets the listener.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String id = send("GetLocation", "{}");
        // Simulating the fix before the plugin has registered its GPS listener would reach nobody
        // and leave the request unanswered.
        AppTestSupport.waitFor(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.36);
        fix.setLongitude(-71.06);
        shadowOf(lm).simulateLocation(fix);
        // The answer is an object whose latitude and longitude match the simulated fix within
        // 1e-9.
        JSONObject location = new JSONObject(answer(id, "-ok"));
        assertEquals(42.36, location.getDouble("latitude"), 1e-9);
        assertEquals(-71.06, location.getDouble("longitude"), 1e-9);

        // Turning GPS off again makes the next request fail, so provider availability is checked
        // per request and not remembered from the last success.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        answer(send("GetLocation", "{}"), "-fail");
    }

    @Test
    public void installIdStaysTheSameAcrossCallsAndRestartsAndIsWorkshopInWorkshopMode() throws Exception {
        // Each start below is a new process: no id cached from an earlier test.
        Field cached = Installation.class.getDeclaredField("sID");
        // sID is static and outlives the activity inside the test JVM, so setting it to null makes
        // Installation produce the id anew rather than answer from the field.
        cached.setAccessible(true);
        cached.set(null, null);
        String id = string(run("getInstallID", "{}"));
        // 36 characters of lowercase hex and hyphens, the shape of a UUID string.
        assertTrue(id, id.matches("[0-9a-f-]{36}"));
        assertEquals(id, string(run("getInstallID", "{}")));

        // With the field cleared again and a new activity built, the same id can only come back if
        // it was stored somewhere other than the static field.
        cached.set(null, null);
        app.finish();
        app = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        assertEquals(id, string(run("getInstallID", "{}")));

        // Workshop mode answers the fixed JSON string "workshop" in place of the stored id, hence
        // the escaped quotes.
        app.getAppConfig().setProperty(AppConfig.WORKSHOP_MODE, true);
        assertEquals("\"workshop\"", run("getInstallID", "{}"));
    }

    /**
     * Satisfies every camera check except space, which the caller chooses: camera feature on,
     * storage mounted, and a 10000-block volume with availableBlocks both free and available. A
     * later call replaces the stats for the same path.
     */
    private void cameraAndSpace(int availableBlocks) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, availableBlocks, availableBlocks);
    }

    private IntentForResult nextActivity() {
        // getNextStartedActivityForResult removes the entry, so each started activity is taken
        // once; the wait loops only peek and leave it for this call.
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertNotNull(started);
        return started;
    }

    @Test
    public void takePhotoAnswersTheCameraOutputFileOrItsDataInWorkshopMode() throws Exception {
        cameraAndSpace(1000);
        // Once the camera feature is on, IsCameraAvailable answers the raw literal true.
        assertEquals("true", run("IsCameraAvailable", "{}"));

        String id = send("TakePhoto", "{}");
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        IntentForResult camera = nextActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write an IMG_ file under DCIM/camera on external storage, and that
        // path is what the command answers.
        assertTrue(output.getPath(), output.getPath().startsWith(Environment.getExternalStorageDirectory().getPath() + "/DCIM/camera/IMG_"));
        // The result intent is null, as a camera that wrote to EXTRA_OUTPUT may return, so the
        // path can only come from the plugin's own record of the output file.
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(output.getPath(), string(answer(id, "-ok")));

        app.getAppConfig().setProperty(AppConfig.WORKSHOP_MODE, true);
        id = send("TakePhoto", "{}");
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        camera = nextActivity();
        output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // In workshop mode the plugin reads the file the camera wrote, so a real 40×30 JPEG is
        // written there before the result is delivered.
        FileOutputStream out = new FileOutputStream(output.getPath());
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The workshop answer is the file's bytes as a base64 data URL rather than its path.
        String data = string(answer(id, "-ok"));
        assertTrue(data, data.startsWith("data:image/jpg;base64,/9j/")); // a JPEG's first bytes
    }

    @Test
    public void takePhotoFailsWhenStorageIsNotWritableOrHasTwoMegabytesOrLess() throws Exception {
        // 513 blocks is enough space, so only the read-only state below can cause this failure.
        cameraAndSpace(513);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        String error = answer(send("TakePhoto", "{}"), "-fail");
        assertEquals("Internal storage is not writable.", new JSONObject(error).getString("errorMessage"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cameraAndSpace(512); // 512 blocks of 4096 bytes: exactly 2 MB
        error = answer(send("TakePhoto", "{}"), "-fail");
        assertEquals("Available internal storeage is low", new JSONObject(error).getString("errorMessage"));
        // Having failed the space check, the plugin started no camera activity.
        assertNull(shadowOf(app).peekNextStartedActivityForResult());

        // 513 blocks is 2,101,248 bytes, just over 2,097,152, so the check passes and the camera
        // is started.
        cameraAndSpace(513);
        send("TakePhoto", "{}");
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void getPhotoAnswersThePickedFileAndACancelledPickerAnswersError101() throws Exception {
        // GetPhoto needs no camera or storage setup: it opens a content picker restricted to
        // images.
        String id = send("GetPhoto", "{}");
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        IntentForResult picker = nextActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        File picked = new File(app.getFilesDir(), "picked.jpg");
        // The picked file Uri's path is the answer; the file is never created, so only the Uri
        // matters.
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(picked.getPath(), string(answer(id, "-ok")));

        id = send("GetPhoto", "{}");
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        // Cancelling the picker fails the command with errorCode 101.
        shadowOf(app).receiveResult(nextActivity().intent, Activity.RESULT_CANCELED, null);
        assertEquals(101, new JSONObject(answer(id, "-fail")).getInt("errorCode"));
    }

    @Test
    public void getQRCodeStartsTheScannerAndAnswersItsScanResult() throws Exception {
        String id = send("GetQRCode", "{}");
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        IntentForResult scanner = nextActivity();
        // The scanner is started by explicit component, and its SCAN_RESULT extra becomes the
        // answer string.
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(app).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello qr"));
        assertEquals("hello qr", string(answer(id, "-ok")));
    }

    private AdView adAt(int index) {
        // Index 0 is the top slot and 1 the bottom, as the position tests below show. Any child
        // that is not an AdView gives null.
        LinearLayout layout = app.getViewStack().getChildView(0).getLinearLayout();
        return layout.getChildAt(index) instanceof AdView ? (AdView) layout.getChildAt(index) : null;
    }

    @Test
    public void setAdPolicyShowsTheFirstAdCodeAtItsPositionAndHidesIt() {
        // SetAdPolicy answers no callback: the ad itself is the outcome.
        send("SetAdPolicy", "{\"should_show_ad\": true, \"ad_code\": \" first \", \"ad_position\": \"bottom\"}");
        // The ad code is trimmed, so " first " becomes unit id first. Without USE_TEST_AD the
        // request lists no test devices.
        AppTestSupport.waitFor(() -> adAt(1) != null);
        assertNull(adAt(0));
        assertEquals("first", adAt(1).getAdUnitId());
        assertTrue(adAt(1).getAdRequest().getTestDevices().isEmpty());

        send("SetAdPolicy", "{\"should_show_ad\": true, \"ad_code\": \"second\", \"ad_position\": \"top\"}");
        AppTestSupport.waitFor(() -> adAt(0) != null);
        // A second policy moves the existing ad to the top but keeps its first code. The count
        // stays at two, so no second AdView was added.
        assertEquals("first", adAt(0).getAdUnitId());
        assertEquals(2, app.getViewStack().getChildView(0).getLinearLayout().getChildCount());

        send("SetAdPolicy", "{\"should_show_ad\": false}");
        // should_show_ad false removes the AdView, leaving only the content child.
        AppTestSupport.waitFor(() -> app.getViewStack().getChildView(0).getAdView() == null);
        assertEquals(1, app.getViewStack().getChildView(0).getLinearLayout().getChildCount());
    }

    @Test
    public void setAdPolicyAsksForTestAdsWhenUseTestAdIsSet() {
        // Set before the ad is built; the request then names the emulator as a test device.
        app.getAppConfig().setProperty(AppConfig.USE_TEST_AD, true);
        send("SetAdPolicy", "{\"should_show_ad\": true, \"ad_code\": \"code\", \"ad_position\": \"top\"}");
        AppTestSupport.waitFor(() -> adAt(0) != null);
        assertTrue(adAt(0).getAdRequest().getTestDevices().contains(AdRequest.TEST_EMULATOR));
    }
}
