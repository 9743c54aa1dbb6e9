/*
 * Starts a local JDK HttpServer whose one handler records the requested path and answers every
 * request with mStatus. It points the app's server address there and starts activities. Each test
 * checks whether the main activity carries on or hands off to AppDeactivatedScreenActivity. Tests
 * set mStatus before starting anything, since the handler reads it on the server thread.
 * serverUnreachable switches the address to a dead port.
 */
package com.brightcove.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app status check against a publishing server on 127.0.0.1. The status task runs inline, so
 * each start or restart has its answer once the looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStatusTest {

    /**
     * The # and % in this HTML must come back unchanged from the base64 the screen loads.
     */
    private static final String DEACTIVATED = "{\"deactivated\": true, \"deactivationHTML\": \"<p>Closed #1, 100%</p>\"}";

    private HttpServer mServer;
    private String mBase;
    private volatile String mStatus;
    private volatile String mRequestedPath;
    private AppConfig mAppConfig;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into mBase after start.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            mRequestedPath = ex.getRequestURI().getPath();
            // mStatus is read on every request, so a test that changes it between starts gets the
            // new answer.
            byte[] body = mStatus.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // Running AsyncTask work on the calling thread makes the status check finish inside
        // activity setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        KatamaApplication application = (KatamaApplication) RuntimeEnvironment.getApplication();
        application.onComponentCreate();
        mAppConfig = application.getInjector().getInstance(AppConfig.class);
        // Every test begins with the app pointed at the local server.
        mAppConfig.setProperty(AppConfig.SERVER_HOST_PORT, mBase + "/");
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port at once.
        mServer.stop(0);
    }

    /** Points serverURL at a port of 127.0.0.1 that nothing listens on. */
    private void serverUnreachable() throws IOException {
        int port;
        // Binding port 0 and closing the socket right away yields a port that was just free and
        // now has no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        mAppConfig.setProperty(AppConfig.SERVER_HOST_PORT, "http://127.0.0.1:" + port);
    }

    private static String shownHtml(AppDeactivatedScreenActivity screen) {
        ShadowWebView.LoadData data = shadowOf((WebView) screen.findViewById(R.id.lock_screen)).getLastLoadData();
        // The screen loads its HTML base64-encoded, so the data is decoded back to compare the
        // text.
        assertEquals("base64", data.encoding);
        return new String(Base64.getDecoder().decode(data.data), StandardCharsets.UTF_8);
    }

    /** Starts the main activity; returns the deactivated screen it started instead, or null. */
    private AppDeactivatedScreenActivity start() {
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        // A deactivated app starts the other screen and finishes itself. An active app starts
        // nothing and keeps running.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            assertFalse(app.isFinishing());
            return null;
        }
        assertTrue(app.isFinishing());
        assertEquals(AppDeactivatedScreenActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the captured intent so it receives the same extras.
        return Robolectric.buildActivity(AppDeactivatedScreenActivity.class, next).setup().get();
    }

    @Test
    public void deactivatedAppShowsTheServersHtmlInsteadOfTheMainActivity() {
        mStatus = DEACTIVATED;
        AppDeactivatedScreenActivity screen = start();
        // The path shows which status url the app asked for.
        assertEquals("/apps/sample/status", mRequestedPath);
        assertEquals("<p>Closed #1, 100%</p>", shownHtml(screen));
    }

    @Test
    public void activeAppRunsAsUsual() {
        mStatus = "{\"deactivated\": false, \"deactivationHTML\": \"\"}";
        assertNull(start());
        assertEquals("/apps/sample/status", mRequestedPath);
    }

    @Test
    public void unreachableServerUsesTheLastKeptStatus() throws IOException {
        serverUnreachable();
        // With no kept status and no server to reach, the app starts normally.
        assertNull(start());

        // A status kept from an earlier answer decides while the server can't be reached.
        mStatus = DEACTIVATED;
        mAppConfig.setProperty(AppConfig.SERVER_HOST_PORT, mBase);
        assertEquals("<p>Closed #1, 100%</p>", shownHtml(start()));
        serverUnreachable();
        // The deactivated answer saved by the start just before decides this start, while the
        // server is unreachable again.
        assertEquals("<p>Closed #1, 100%</p>", shownHtml(start()));
    }

    @Test
    public void restartAsksAgainRefreshingTheHtmlOrLeavingWhenActive() {
        mStatus = "{\"deactivated\": true, \"deactivationHTML\": \"<p>Still closed</p>\"}";
        // The screen is built directly with HTML in its extra. It shows that HTML first and asks
        // the server nothing, as the null path confirms.
        ActivityController<AppDeactivatedScreenActivity> controller = Robolectric.buildActivity(
                AppDeactivatedScreenActivity.class,
                new Intent().putExtra(KatamaDroid.EXTRA_DEACTIVATION_HTML, "<p>Closed</p>")).setup();
        AppDeactivatedScreenActivity screen = controller.get();
        assertEquals("<p>Closed</p>", shownHtml(screen));
        assertNull(mRequestedPath);

        // Going through restart makes the screen ask the server again. The idle runs the posted
        // result.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p>Still closed</p>", shownHtml(screen));
        assertFalse(screen.isFinishing());

        mStatus = "{\"deactivated\": false}";
        // Once the answer says active, a restart sends the user back to the main activity and
        // finishes the screen.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(KatamaDroid.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
