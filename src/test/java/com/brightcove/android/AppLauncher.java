/*
 * Runs the whole app in Robolectric from a command file. It builds the main activity and prints
 * the home view with its loaded url. It then feeds each non-blank line through the page-side
 * wrapper of whichever view is current, settling after each line. The JavaScript calls collected
 * by AppTestSupport are printed last, in the order they happened.
 */
package com.brightcove.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the app in its host: Robolectric builds KatamaApplication and KatamaDroid from the real
 * manifest and assets. The host's WebView runs no JavaScript, so each line of the file named by
 * -Dcommands (one command JSON a line) is sent to the current view's JavaScript interface as a
 * page would; then every JavaScript call the views received is printed, in order. Not part of the
 * test run: mvn -q test -Dtest=AppLauncher [-Dcommands=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        System.out.println("home view " + app.getCurrentViewIndex() + " loaded "
                + shadowOf(app.getViewStack().getCurrentView().getWebView()).getLastLoadedUrl());
        // Settling first lets startup work finish before any command arrives.
        settle();
        String file = System.getProperty("commands");
        if (file != null && !file.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    // A new wrapper is made for each line, using the view current at that moment.
                    // A command that navigates therefore sends the following lines to the new
                    // view.
                    app.getPluginManager().new PluginManagerWrapper(app.getCurrentViewIndex()).enqueue(line);
                    settle();
                }
            }
        }
        for (String call : AppTestSupport.javaScriptCalls()) {
            System.out.println(call);
        }
    }

    /**
     * Lets the main looper and the background tasks finish: returns once all are quiet for five
     * checks in a row, as a command handed from one task queue to the next looks quiet for a moment.
     */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        while (quiet < 5) {
            // Idling before and after the short sleep gives background threads time to post their
            // results, which the second idle then runs.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            // Any busy check resets the count. Only five quiet checks in a row, at least about 100
            // ms, end the wait.
            quiet = busy ? 0 : quiet + 1;
        }
    }
}
