/*
 * Tests plugins reached through the generic plugin action, whose options carry a plugin uri, a
 * method and that plugin's own options. A local HttpServer on a free loopback port starts before
 * each test and stops after it. Its /upload context records each request's Transfer-Encoding,
 * Cookie and Content-Type headers and body into uploads, then replies with uploadStatus.
 * /manifest.json serves whatever manifest holds, letting a test launch the app with its own plugin
 * list. Content resolver, package manager, storage and activity-result shadows play the gallery,
 * the camera and the mail app. The log shadow shows how plugins load.
 */
package com.brightcove.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import com.brightcove.plugins.mediaupload.MediaUpload;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ExternalPluginsTest {

    private HttpServer server;
    /** Each upload the server received: its Transfer-Encoding, Cookie and Content-Type headers, then its body. */
    private final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The handler runs on the server's thread while tests set this on theirs, hence volatile.
     */
    private volatile int uploadStatus = 200;
    /**
     * Set by a test before it launches the app with the manifest URL; read on the server thread.
     */
    private volatile String manifest;
    /**
     * Last callback number used. call increments it first, so a test's first call is numbered 1.
     */
    private int callbacks;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url reads the real one back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // Reads to the end of the stream. HttpServer removes any chunked framing, so the
            // recorded body is the multipart payload itself.
            for (int b = in.read(); b >= 0; b = in.read()) {
                body.write(b);
            }
            // ISO-8859-1 maps each byte to one char, so a binary body survives in the String byte
            // for byte.
            uploads.add(exchange.getRequestHeaders().getFirst("Transfer-Encoding") + "\n"
                    + exchange.getRequestHeaders().getFirst("Cookie") + "\n"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + body.toString("ISO-8859-1"));
            // A non-200 status answers refused, the text the error event later quotes.
            byte[] answer = (uploadStatus == 200 ? "stored" : "refused").getBytes(StandardCharsets.UTF_8);
            // The length is given up front, so the response itself is not chunked.
            exchange.sendResponseHeaders(uploadStatus, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/manifest.json", exchange -> {
            byte[] answer = manifest.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for exchanges still running.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends a `plugin` command as a page does; returns the callback id suffix n (success "sn", failure "fn"). */
    private int call(KatamaDroid app, String uri, String method, String options) {
        callbacks++;
        // The inner options object is passed through to the plugin; the plugin action routes the
        // command by uri and method.
        app.getPluginManager().new PluginManagerWrapper(0).enqueue("{\"action\": \"plugin\", \"options\": {\"uri\": \""
                + uri + "\", \"method\": \"" + method + "\", \"options\": " + options + "}, \"successCallbackId\": \"s"
                + callbacks + "\", \"failureCallbackId\": \"f" + callbacks + "\"}");
        return callbacks;
    }

    private static IntentForResult awaitStartedForResult(KatamaDroid app) {
        final IntentForResult[] started = new IntentForResult[1];
        // The assignment inside the condition keeps the intent, which
        // getNextStartedActivityForResult removes from the queue.
        AppTestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** The content resolver serves the media at uri, with the file path the MediaStore DATA column gives. */
    private static void servePickedMedia(Uri uri, byte[] content, final String path) {
        // registerInputStream provides the bytes the upload reads. The cursor answers any query on
        // uri with one row whose DATA column is path.
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStream(uri, new ByteArrayInputStream(content));
        resolver.setCursor(uri, new BaseCursor() {
            @Override
            public int getColumnIndex(String column) {
                // Fails the test if anything but the DATA column is asked for.
                assertEquals(MediaStore.Images.Media.DATA, column);
                return 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return path;
            }
        });
    }

    @Test
    public void emailComposerOpensTheMailComposer() {
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();

        int n = call(app, "emailcomposer", "showEmailComposer", "{\"toRecipients\": \"a@x.org,b@x.org\","
                + " \"ccRecipients\": \"c@x.org\", \"bccRecipients\": \"d@x.org,e@x.org\", \"subject\": \"Hi\","
                + " \"body\": \"<b>Hello</b>\", \"isHTML\": true}");
        // Success answers s<n> with an empty object, for example bc.callback("s1", {});.
        assertEquals("bc.callback(\"s" + n + "\", {});", AppTestSupport.awaitJavaScript(0, "\"s" + n + "\""));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        // Comma-separated recipient strings are split into one array per field.
        assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] {"d@x.org", "e@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // isHTML true sets the type to text/html, and the HTML body goes into EXTRA_TEXT
        // unchanged.
        assertEquals("<b>Hello</b>", mail.getStringExtra(Intent.EXTRA_TEXT));

        n = call(app, "emailcomposer", "sendFax", "{}");
        // An unknown method fails with a result wrapper holding an empty object.
        assertEquals("bc.callback(\"f" + n + "\", {\"result\":{}});", AppTestSupport.awaitJavaScript(0, "\"f" + n + "\""));
    }

    @Test
    public void mediaUploadSendsThePickedMediaToTheServer() {
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        // The cookie stored for the upload URL must be sent with the upload.
        CookieManager.getInstance().setCookie(url("/upload"), "session=abc");
        Uri picked = Uri.parse("content://gallery.test/images/7");
        // The DATA path ends in .png, which supplies the extension of the uploaded file name.
        servePickedMedia(picked, "PNGDATA".getBytes(StandardCharsets.UTF_8), "/sdcard/DCIM/holiday.png");

        String options = "{\"serverURL\": \"" + url("/upload") + "\", \"fileKey\": \"file\","
                + " \"baseFileName\": \"beach\", \"mediaType\": [\"images\"], \"httpParams\": {\"album\": \"summer\"}}";
        int n = call(app, "mediaupload", "uploadMedia", options);
        IntentForResult picker = awaitStartedForResult(app);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // The picker returns the content uri with type image/png, which becomes the file part's
        // Content-Type.
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setDataAndType(picked, "image/png"));

        String complete = AppTestSupport.awaitJavaScript(0, "MediaUpload:complete");
        // The complete event carries the server's response body.
        assertEquals("bc.event(\"MediaUpload:complete\", {\"result\":{\"info\":{\"response\":\"stored\"}}});", complete);
        List<String> js = AppTestSupport.javaScriptCalls(0);
        assertTrue(js.contains("bc.callback(\"s" + n + "\", {\"result\":{}});"));
        // Progress reports 7 of 7, the length of PNGDATA.
        assertTrue(js.toString(), js.toString().contains("MediaUpload:progress\", {\"result\":{\"info\":{\"progress\":7,\"expected\":7}}}"));
        // Limit 4 keeps the body, which itself holds newlines, as one piece.
        String[] upload = uploads.get(0).split("\n", 4);
        assertEquals("chunked", upload[0]);
        assertEquals("session=abc", upload[1]);
        assertTrue(upload[2], upload[2].startsWith("multipart/form-data;boundary="));
        String boundary = upload[2].substring("multipart/form-data;boundary=".length());
        assertTrue(upload[3], upload[3].startsWith("--" + boundary + "\r\n") && upload[3].endsWith("--" + boundary + "--\r\n"));
        // httpParams become form fields. The file part is named by fileKey and takes baseFileName
        // plus the extension from the DATA path.
        assertTrue(upload[3], upload[3].contains("name=\"album\"; \r\n\r\nsummer\r\n"));
        assertTrue(upload[3], upload[3].contains("name=\"file\";filename=\"beach.png\"\r\nContent-Type: image/png\r\n\r\nPNGDATA\r\n"));

        // A cloud provider's media: no file path to take an extension from, and no bytes said to be available.
        Uri cloud = Uri.parse("content://cloud.test/document/9");
        // available() returns 0 and no cursor is set for this uri. The upload must still read the
        // whole stream, and with no path the file name is baseFileName alone.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(cloud,
                new ByteArrayInputStream("CLOUDDATA".getBytes(StandardCharsets.UTF_8)) {
                    @Override
                    public synchronized int available() {
                        return 0;
                    }
                });
        call(app, "mediaupload", "uploadMedia", options);
        shadowOf(app).receiveResult(awaitStartedForResult(app).intent, Activity.RESULT_OK, new Intent().setDataAndType(cloud, "image/png"));
        // No callback is awaited here; the second record on the server is the signal.
        AppTestSupport.waitFor(() -> uploads.size() == 2);
        assertTrue(uploads.get(1), uploads.get(1).contains("filename=\"beach\"\r\nContent-Type: image/png\r\n\r\nCLOUDDATA\r\n"));
    }

    @Test
    public void mediaUploadErrors() {
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();

        // A missing serverURL fails at once with errorCode 201, before any picker opens.
        int n = call(app, "mediaupload", "uploadMedia", "{\"fileKey\": \"file\"}");
        assertEquals("bc.callback(\"f" + n + "\", {\"result\":{\"errorCode\":201,\"errorMessage\":\"serverURL not specified\"}});",
                AppTestSupport.awaitJavaScript(0, "\"f" + n + "\""));

        n = call(app, "mediaupload", "uploadMedia", "{\"serverURL\": \"" + url("/upload") + "\", \"mediaType\": [\"videos\"]}");
        IntentForResult picker = awaitStartedForResult(app);
        assertEquals("video/*", picker.intent.getType());
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppTestSupport.awaitJavaScript(0, "\"f" + n + "\"").contains("\"errorCode\":204"));

        uploadStatus = 500;
        Uri picked = Uri.parse("content://gallery.test/videos/3");
        servePickedMedia(picked, new byte[] {1, 2, 3}, "/sdcard/DCIM/clip.mp4");
        call(app, "mediaupload", "uploadMedia", "{\"serverURL\": \"" + url("/upload") + "\", \"fileKey\": \"file\","
                + " \"baseFileName\": \"clip\", \"httpParams\": {}}");
        picker = awaitStartedForResult(app);
        assertEquals("*/*", picker.intent.getType());
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("bc.event(\"MediaUpload:error\", {\"result\":{\"info\":{\"error\":\"Response: 500, refused\"}}});",
                AppTestSupport.awaitJavaScript(0, "MediaUpload:error"));
    }

    @Test
    public void mediaUploadCapturesWithTheCameraAfterItsChecks() throws Exception {
        // Whether the device has a camera is probed once per process, when MediaUpload first initializes.
        Field cameraDetected = MediaUpload.class.getDeclaredField("sCameraDetected");
        // Setting it to null makes this test's MediaUpload probe again and see the camera feature
        // set below.
        cameraDetected.setAccessible(true);
        cameraDetected.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // 1000 blocks of 4096 bytes, 4,096,000 bytes, is above the 2 MiB floor.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        // Left open so each call can add mediaType or simply close the object.
        String options = "{\"serverURL\": \"" + url("/upload") + "\", \"source\": \"camera\"";

        int n = call(app, "mediaupload", "uploadMedia", options + "}");
        IntentForResult camera = awaitStartedForResult(app);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture file goes under Pictures on external storage with a name starting IMG__.
        assertTrue(output.getPath(), output.getPath().startsWith(Environment.getExternalStorageDirectory() + "/Pictures/IMG__"));
        // A null result intent still succeeds; only the callback is checked.
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppTestSupport.awaitJavaScript(0, "\"s" + n + "\"");

        call(app, "mediaupload", "uploadMedia", options + ", \"mediaType\": [\"videos\"]}");
        // mediaType videos switches the capture to ACTION_VIDEO_CAPTURE.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, awaitStartedForResult(app).intent.getAction());

        // 2 MiB free is too little.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 512, 512, 512);
        n = call(app, "mediaupload", "uploadMedia", options + "}");
        // Too little space fails with errorCode 210.
        assertTrue(AppTestSupport.awaitJavaScript(0, "\"f" + n + "\"").contains("\"errorCode\":210"));
        // With space restored, unmounted storage fails with 209, so the storage-state check stands
        // apart from the space check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        n = call(app, "mediaupload", "uploadMedia", options + "}");
        assertTrue(AppTestSupport.awaitJavaScript(0, "\"f" + n + "\"").contains("\"errorCode\":209"));
    }

    @Test
    public void aPluginThatCannotBeLoadedLeavesTheOthersWorking() {
        // broken names a class that does not exist, and emailcomposer is listed after it.
        manifest = "{\"views\": [{\"uri\": \"home.html\"}], \"plugins\": ["
                + "{\"uri\": \"broken\", \"class\": \"com.example.NoSuchPlugin\"},"
                + "{\"uri\": \"emailcomposer\", \"class\": \"com.brightcove.plugins.emailcomposer.EmailComposer\"}]}";
        // The ACTION_VIEW data points the app at the manifest served by the local server.
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url("/manifest.json")))).setup().get();
        // The mapping for broken is still logged when the plugin list is read.
        assertTrue(logged("PluginManager", "broken => com.example.NoSuchPlugin"));

        call(app, "broken", "anything", "{}");
        // A call to broken answers no callback and only logs, so the test waits for the log line
        // instead.
        AppTestSupport.waitFor(() -> logged("PluginManager", "Can not find Plugin: broken"));
        int n = call(app, "emailcomposer", "showEmailComposer", "{}");
        AppTestSupport.awaitJavaScript(0, "\"s" + n + "\"");
        // The plugin listed after the broken one still loads and works.
        assertEquals(Intent.ACTION_SEND, shadowOf(app).getNextStartedActivity().getAction());
    }

    private static boolean logged(String tag, String text) {
        // Searches only entries logged under tag and matches any part of the message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
