/*
 * Runs the proxy plugin's fetchContentsOfURL and postDataToURL commands and the app's remote
 * manifest loading against an in-process HTTP server. Before each test the server starts on a free
 * port and the app's AppConfig server host is pointed at it; handle then answers from mRoutes,
 * logs each request and keeps the last POST's exchange and body for the assertions. Commands are
 * enqueued as JSON from view 0 and their outcomes are read from that view's JavaScript callbacks.
 * handle also checks whether the main thread is inside ProxyPlugin while a request is served,
 * which would mean a fetch blocked the main thread.
 */
package com.brightcove.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The proxy plugin's commands and the remote manifest, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * The JSON manifest has a relative view under views/ and one beside the manifest, so
     * resolution against the manifest URL can be checked.
     */
    private static final String JSON_MANIFEST = "{\"views\": [{\"uri\": \"views/home.html\"}, {\"uri\": \"second.html\"}]}";
    private static final String XML_MANIFEST = "<manifest><views><view uri=\"main.html\"/></views></manifest>";

    private HttpServer mServer;
    private String mBase;
    /** path -> {status, body or Location} */
    private final Map<String, String[]> mRoutes = new HashMap<String, String[]>();
    /** "METHOD path" of each request, in order. */
    private final List<String> mRequests = new ArrayList<String>();
    /**
     * Written on the server's handler thread and read by the test thread, so these fields are
     * volatile.
     */
    private volatile HttpExchange mLastPost;
    private volatile String mLastPostBody;
    private final Thread mMainThread = Thread.currentThread();
    /**
     * Latches to true once any request arrives while the main thread is running ProxyPlugin code.
     */
    private volatile boolean mMainThreadFetching;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which mBase then records.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // The app-status check at start goes to this server too (it answers 404).
        KatamaApplication application = (KatamaApplication) RuntimeEnvironment.getApplication();
        // The application component is created first so its injector can supply the AppConfig
        // whose server host is redirected here.
        application.onComponentCreate();
        application.getInjector().getInstance(AppConfig.class).setProperty(AppConfig.SERVER_HOST_PORT, mBase);
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (mRequests) {
            mRequests.add(ex.getRequestMethod() + " " + path);
        }
        // The main thread must not be the one waiting for this answer.
        mMainThreadFetching |= Arrays.stream(mMainThread.getStackTrace())
                .anyMatch(e -> e.getClassName().endsWith("ProxyPlugin"));
        if ("POST".equals(ex.getRequestMethod())) {
            // The POST body is read in full before the response is sent, and the exchange is kept
            // for its headers.
            mLastPostBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            mLastPost = ex;
        }
        String[] route = mRoutes.get(path);
        // Paths without a route answer 404 with an empty body.
        int status = route == null ? 404 : Integer.parseInt(route[0]);
        byte[] body = new byte[0];
        // For a 3xx route the second entry is sent as the Location header instead of a body.
        if (status >= 300 && status < 400) {
            ex.getResponseHeaders().add("Location", route[1]);
        } else if (route != null) {
            body = route[1].getBytes(StandardCharsets.UTF_8);
        }
        // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the response stream completes the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private List<String> requests() {
        synchronized (mRequests) {
            // A copy is returned under the lock because the handler thread keeps appending.
            return new ArrayList<String>(mRequests);
        }
    }

    private static void send(KatamaDroid app, String action, JSONObject options, String id) throws Exception {
        JSONObject command = new JSONObject().put("action", action).put("options", options)
                .put("successCallbackId", "s" + id).put("failureCallbackId", "f" + id);
        app.getPluginManager().new PluginManagerWrapper(0).enqueue(command.toString());
    }

    @Test
    public void fetchContentsOfURLAnswersTheBodyOrFails() throws Exception {
        // The body holds a non-ASCII letter and double quotes, so the callback must decode it as
        // UTF-8 and escape the quotes inside the JavaScript string.
        mRoutes.put("/data.txt", new String[] {"200", "héllo \"proxy\""});
        mRoutes.put("/moved", new String[] {"302", "/data.txt"});
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();

        send(app, "fetchContentsOfURL", new JSONObject().put("url", mBase + "/data.txt"), "1");
        assertEquals("bc.callback(\"s1\", \"héllo \\\"proxy\\\"\");", AppTestSupport.awaitJavaScript(0, "\"s1\""));
        send(app, "fetchContentsOfURL", new JSONObject().put("url", mBase + "/moved"), "2");
        // The 302 is followed, so the moved URL answers the same body.
        assertEquals("bc.callback(\"s2\", \"héllo \\\"proxy\\\"\");", AppTestSupport.awaitJavaScript(0, "\"s2\""));
        // Another scheme and a missing page are failures.
        send(app, "fetchContentsOfURL", new JSONObject().put("url", "file:///android_asset/manifest.json"), "3");
        // A non-HTTP URL fails with an errorMessage, and a 404 fails with the status in the
        // failure payload.
        assertTrue(AppTestSupport.awaitJavaScript(0, "\"f3\"").contains("errorMessage"));
        send(app, "fetchContentsOfURL", new JSONObject().put("url", mBase + "/missing"), "4");
        assertTrue(AppTestSupport.awaitJavaScript(0, "\"f4\"").contains("404"));
        // Neither failing request also gets a success callback.
        assertTrue(AppTestSupport.javaScriptCalls(0).stream().noneMatch(js -> js.contains("\"s3\"") || js.contains("\"s4\"")));
        assertFalse("fetched on the main thread", mMainThreadFetching);
    }

    @Test
    public void postDataToURLPostsStringsAsGivenAndObjectsURLEncoded() throws Exception {
        mRoutes.put("/post", new String[] {"200", "{\"ok\":true}"});
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();

        // A string is posted unchanged with the given headers, and the form content type is still
        // set.
        send(app, "postDataToURL", new JSONObject().put("url", mBase + "/post").put("data", "raw=a b&c")
                .put("headers", new JSONObject().put("X-Token", "t1")), "1");
        assertEquals("bc.callback(\"s1\", \"{\\\"ok\\\":true}\");", AppTestSupport.awaitJavaScript(0, "\"s1\""));
        assertEquals("raw=a b&c", mLastPostBody);
        assertEquals("t1", mLastPost.getRequestHeaders().getFirst("X-Token"));
        assertEquals("application/x-www-form-urlencoded", mLastPost.getRequestHeaders().getFirst("Content-Type"));

        // An object is sent as k=v pairs joined by '&', names and values URL-encoded as UTF-8;
        // non-string values are sent as their JSON text.
        send(app, "postDataToURL", new JSONObject().put("url", mBase + "/post")
                .put("data", new JSONObject().put("a b", "x&y=z").put("n", 5).put("u", "é/ü")), "2");
        AppTestSupport.awaitJavaScript(0, "\"s2\"");
        // Pairs are compared as a set because the order of a JSONObject's keys is not fixed.
        List<String> pairs = List.of(mLastPostBody.split("&"));
        assertEquals(3, pairs.size());
        // Worked example: "a b" becomes "a+b", "x&y=z" becomes "x%26y%3Dz", 5 becomes "n=5", and
        // "é/ü" becomes "%C3%A9%2F%C3%BC".
        assertTrue(pairs.toString(), pairs.containsAll(List.of("a+b=x%26y%3Dz", "n=5", "u=%C3%A9%2F%C3%BC")));
        // Headers from the first request are not carried over to the second.
        assertEquals(null, mLastPost.getRequestHeaders().getFirst("X-Token"));
        assertEquals("application/x-www-form-urlencoded", mLastPost.getRequestHeaders().getFirst("Content-Type"));

        // Data that is neither a string nor an object is a failure.
        send(app, "postDataToURL", new JSONObject().put("url", mBase + "/post").put("data", 3), "3");
        AppTestSupport.awaitJavaScript(0, "\"f3\"");
    }

    private KatamaDroid startWith(String url) {
        // The manifest URL arrives as the data of an ACTION_MAIN intent, as a launching link would
        // provide it.
        return Robolectric.buildActivity(KatamaDroid.class,
                new Intent(Intent.ACTION_MAIN).setData(Uri.parse(url))).setup().get();
    }

    @Test
    public void remoteManifestFollowsRedirectsAndInfersTheFileName() {
        mRoutes.put("/app/manifest.json", new String[] {"200", JSON_MANIFEST});
        mRoutes.put("/xml/manifest.xml", new String[] {"200", XML_MANIFEST});
        // The short path redirects to the JSON app folder, for checking that redirects are
        // followed before a file name is added.
        mRoutes.put("/short", new String[] {"301", "/app/"});

        // A folder URL tries manifest.json first; the views resolve against the manifest's URL.
        KatamaDroid app = startWith(mBase + "/app/");
        // The folder URL becomes the folder's manifest.json, and its first view resolves to
        // views/home.html within that folder.
        assertEquals(mBase + "/app/manifest.json", app.getManifest().getUrl());
        assertEquals(mBase + "/app/views/home.html", shadowOf(app.getViewStack().getCurrentView().getWebView()).getLastLoadedUrl());
        assertEquals(mBase + "/app/second.html", app.getManifest().getViewUri(1));

        // Without manifest.json the XML one is used, also for a URL without the trailing '/'.
        assertEquals(mBase + "/xml/main.html", startWith(mBase + "/xml/").getManifest().getViewUri(0));
        assertEquals(mBase + "/xml/main.html", startWith(mBase + "/xml").getManifest().getViewUri(0));

        // Redirects are followed before the file name is inferred.
        assertEquals(mBase + "/app/manifest.json", startWith(mBase + "/short").getManifest().getUrl());
        // A URL naming the manifest is loaded as is.
        assertEquals(mBase + "/xml/manifest.xml", startWith(mBase + "/xml/manifest.xml").getManifest().getUrl());
        // The request log proves the JSON file was tried in the xml folder before the fallback.
        assertTrue(requests().toString(), requests().contains("GET /xml/manifest.json"));
    }
}
