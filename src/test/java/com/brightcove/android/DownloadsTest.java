/*
 * Exercises the download commands against Robolectric's shadow DownloadManager. Requests are
 * enqueued with a title, notification visibility and a destination file under the app's external
 * download directory. Completion broadcasts turn into downloadcomplete or downloaderror events in
 * view 0. The static send helper returns the parsed callback data whether the success or the -f
 * failure callback came, so error cases are read from its return value. dmId finds a
 * DownloadManager id by the resource URI, and finish sets a request's status before broadcasting
 * ACTION_DOWNLOAD_COMPLETE as the system would. State that must outlast the activity is checked by
 * destroying it and building a new one.
 */
package com.brightcove.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Each resource is a distinct URL, because dmId finds a request by its exact URI.
     */
    private static final String CLIP = "https://media.example.com/shows/clip.mp4";
    private static final String PODCAST = "https://media.example.com/feeds/episode.mp3?token=a.b";
    private static final String LATE = "https://media.example.com/shows/late.mp4";

    @Test
    public void downloadIsEnqueuedReportedWhenFinishedAndListedAfterARestart() throws Exception {
        ActivityController<KatamaDroid> controller = Robolectric.buildActivity(KatamaDroid.class).setup();
        KatamaDroid app = controller.get();
        // isDownloadAvailable answers the JSON literal true, which eventDataValue parses to
        // Boolean.TRUE.
        assertEquals(Boolean.TRUE, send(app, "isDownloadAvailable", "{}", "avail"));

        // clip asks for a title, for no system progress and for its resource to be swapped for the
        // local file once finished; pod gives only an id and a URL.
        send(app, "requestDownload", "{\"downloadID\": \"clip\", \"resource\": \"" + CLIP
                + "\", \"downloadTitle\": \"My clip\", \"showAndroidNativeProgress\": false,"
                + " \"swapFileURIForResource\": true}", "req1");
        send(app, "requestDownload", "{\"downloadID\": \"pod\", \"resource\": \"" + PODCAST + "\"}", "req2");
        DownloadManager.Request clipRequest = dm().getRequest(dmId(CLIP));
        assertEquals("My clip", shadowOf(clipRequest).getTitle().toString());
        // showAndroidNativeProgress false hides the system notification. Left out, visibility
        // defaults to visible and the title defaults to the download id.
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, shadowOf(clipRequest).getNotificationVisibility());
        assertEquals("pod", shadowOf(dm().getRequest(dmId(PODCAST))).getTitle().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE,
                shadowOf(dm().getRequest(dmId(PODCAST))).getNotificationVisibility());
        String clipFile = localFile(app, "clip", ".mp4");
        // The destination is the MD5-named file with the .mp4 extension, computed independently by
        // localFile.
        assertEquals(clipFile, shadowOf(clipRequest).getDestination().getPath());

        // Marking clip successful and broadcasting must produce a downloadcomplete event in view
        // 0.
        finish(app, dmId(CLIP), DownloadManager.STATUS_SUCCESSFUL);
        JSONObject info = eventData(AppTestSupport.awaitJavaScript(0, "bc.event(\"downloadcomplete\""))
                .getJSONObject("info");
        assertEquals("clip", info.getString("downloadID"));
        assertEquals("COMPLETE", info.getString("state"));
        assertEquals(clipFile, Uri.parse(info.getString("localFileURI")).getPath());
        // With swapFileURIForResource the event's resource is the local file URI itself.
        assertEquals("swapped for the local file", info.getString("localFileURI"), info.getString("resource"));

        // A failed status yields downloaderror with state ERRORED, and pod keeps its original URL
        // because it did not ask for the swap.
        finish(app, dmId(PODCAST), DownloadManager.STATUS_FAILED);
        info = eventData(AppTestSupport.awaitJavaScript(0, "bc.event(\"downloaderror\"")).getJSONObject("info");
        assertEquals("pod", info.getString("downloadID"));
        assertEquals(PODCAST, info.getString("resource"));
        assertEquals("ERRORED", info.getString("state"));

        send(app, "requestDownload", "{\"downloadID\": \"late\", \"resource\": \"" + LATE + "\"}", "req3");
        controller.pause().stop().destroy();
        // Finishes while the app is away: the list reads its state from DownloadManager.
        shadowOf(dm().getRequest(dmId(LATE))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        JSONArray all = (JSONArray) send(app, "getDownloadInfo", "{}", "all");
        // After the restart all three downloads are listed in request order. clip keeps its title
        // and swapped resource, and late's status comes from DownloadManager.
        assertEquals(3, all.length());
        JSONObject clip = all.getJSONObject(0);
        assertEquals("clip", clip.getString("downloadID"));
        assertEquals("COMPLETE", clip.getString("state"));
        assertEquals("My clip", clip.getString("downloadTitle"));
        assertEquals(clipFile, Uri.parse(clip.getString("resource")).getPath());
        assertEquals(PODCAST, all.getJSONObject(1).getString("resource"));
        assertEquals("ERRORED", all.getJSONObject(1).getString("state"));
        assertEquals("late", all.getJSONObject(2).getString("downloadID"));
        assertEquals("COMPLETE", all.getJSONObject(2).getString("state"));

        // removeDownload answers the removed id and cancels the request in DownloadManager.
        // downloadIDs narrows the list to the named ids, and the full list now has two.
        assertEquals("clip", send(app, "removeDownload", "{\"downloadID\": \"clip\"}", "rm"));
        assertEquals("removed from DownloadManager", -1, dmId(CLIP));
        JSONArray left = (JSONArray) send(app, "getDownloadInfo", "{\"downloadIDs\": [\"pod\"]}", "left");
        assertEquals(1, left.length());
        assertEquals("pod", left.getJSONObject(0).getString("downloadID"));
        assertEquals(2, ((JSONArray) send(app, "getDownloadInfo", "{}", "rest")).length());
    }

    @Test
    public void localFileIsTheMd5OfTheIdWithTheExtensionOfTheUrlPath() throws Exception {
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        // The extension comes from the URL path only. Dots in the query and fragment are ignored,
        // case is kept (.MP4), a dot in a directory name does not count, and a trailing dot gives
        // no extension.
        String[][] cases = {
                // id, resource, expected file name
                {"a", "https://h.example.com/v/Movie.MP4?t=1.5#x.y", "0cc175b9c0f1b6a831c399e269772661.MP4"},
                {"b", "https://h.example.com/dir.d/file", "92eb5ffee6ae2fec3ad71c777531578f"},
                {"c", "http://h.example.com/dots/name.", "4a8a08f09d37b73795649038408b5f33"},
        };
        for (String[] c : cases) {
            send(app, "requestDownload", "{\"downloadID\": \"" + c[0] + "\", \"resource\": \"" + c[1] + "\"}", "r" + c[0]);
            File dir = app.getExternalFilesDir("download");
            // The resource URL is the assert message, so a failure names its case.
            assertEquals(c[1], new File(dir, c[2]).getPath(),
                    shadowOf(dm().getRequest(dmId(c[1]))).getDestination().getPath());
        }
    }

    @Test
    public void requestingAnIdAgainReplacesItsDownloadAndUnknownIdsAnswer10002() throws Exception {
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        // Requesting clip again cancels the earlier DownloadManager request, leaving no PODCAST
        // row and a single clip entry with the new resource, still PENDING.
        send(app, "requestDownload", "{\"downloadID\": \"clip\", \"resource\": \"" + PODCAST + "\"}", "req");
        send(app, "requestDownload", "{\"downloadID\": \"clip\", \"resource\": \"" + CLIP + "\"}", "again");
        assertEquals("earlier download cancelled", -1, dmId(PODCAST));
        // downloadIDs may be a single string as well as an array.
        JSONArray one = (JSONArray) send(app, "getDownloadInfo", "{\"downloadIDs\": \"clip\"}", "one");
        assertEquals(1, one.length());
        assertEquals(CLIP, one.getJSONObject(0).getString("resource"));
        assertEquals("PENDING", one.getJSONObject(0).getString("state"));
        // An empty array lists every download, here just the one clip.
        assertEquals(1, ((JSONArray) send(app, "getDownloadInfo", "{\"downloadIDs\": []}", "none")).length());

        // One unknown id among known ones fails the whole list with 10002. Removing an unknown id
        // fails the same way and echoes the id.
        JSONObject error = (JSONObject) send(app, "getDownloadInfo", "{\"downloadIDs\": [\"clip\", \"nope\"]}", "info");
        assertEquals(10002, error.getInt("errorCode"));
        error = (JSONObject) send(app, "removeDownload", "{\"downloadID\": \"nope\"}", "rm");
        assertEquals(10002, error.getInt("errorCode"));
        assertEquals("nope", error.getString("downloadID"));
        // send returns data from either callback, so these checks confirm the errors came through
        // the -f callbacks.
        assertTrue(AppTestSupport.javaScriptCalls(0).stream().anyMatch(js -> js.startsWith("bc.callback(\"info-f\"")));
        assertTrue(AppTestSupport.javaScriptCalls(0).stream().anyMatch(js -> js.startsWith("bc.callback(\"rm-f\"")));
    }

    /** Sends a command as view 0's page does and returns the callback's data. */
    private static Object send(KatamaDroid app, String action, String options, String id) throws Exception {
        app.getPluginManager().new PluginManagerWrapper(0).enqueue("{\"action\": \"" + action + "\", \"options\": "
                + options + ", \"successCallbackId\": \"" + id + "\", \"failureCallbackId\": \"" + id + "-f\"}");
        // A one-slot array lets the lambda hand the matched call back out.
        String[] js = new String[1];
        // The quote after the id makes the match exact, so req cannot match req1, and only this
        // command's success or failure callback ends the wait.
        AppTestSupport.waitFor(() -> AppTestSupport.javaScriptCalls(0).stream()
                .filter(c -> c.startsWith("bc.callback(\"" + id + "\"") || c.startsWith("bc.callback(\"" + id + "-f\""))
                .peek(c -> js[0] = c).findFirst().isPresent());
        return eventDataValue(js[0]);
    }

    private static JSONObject eventData(String js) throws Exception {
        return (JSONObject) eventDataValue(js);
    }

    /** The JSON after the name in `bc.x("name", <json>);`. */
    private static Object eventDataValue(String js) throws Exception {
        // Takes the text after the first quote, comma and space and drops the closing ");". For
        // bc.callback("all", [...]); that is the array. nextValue gives back a JSONObject,
        // JSONArray, Boolean, Number or String, as the text dictates.
        return new JSONTokener(js.substring(js.indexOf("\", ") + 3, js.length() - 2)).nextValue();
    }

    private static String localFile(KatamaDroid app, String id, String extension) throws Exception {
        java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
        // Signum 1 reads the digest as unsigned, and %032x pads leading zeros, so the name is
        // always 32 hex digits.
        String name = String.format("%032x", new java.math.BigInteger(1, md5.digest(id.getBytes("UTF-8"))));
        return new File(app.getExternalFilesDir("download"), name + extension).getPath();
    }

    /**
     * Shadow of the application's DownloadManager; its getRequest returns an enqueued Request for
     * inspection.
     */
    private static org.robolectric.shadows.ShadowDownloadManager dm() {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        return shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The DownloadManager id of the (last) request for this resource, or -1. */
    private static long dmId(String resource) {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = -1;
        // Scans every row and keeps the last match, so a re-request's newest id wins. A cancelled
        // or removed download leaves no row, giving -1.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                if (resource.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))) {
                    id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                }
            }
        }
        return id;
    }

    private static void finish(KatamaDroid app, long dmId, int status) {
        // The status is set before the broadcast, so it is already in place when the broadcast for
        // this id is handled.
        shadowOf(dm().getRequest(dmId)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, dmId));
        AppTestSupport.waitFor(() -> true);
    }
}
