/*
 * Gives the tests a polling wait and a view of the JavaScript the web views ran, read from the
 * Robolectric log under the AdEnabledWebView tag. waitFor drives the main looper between checks.
 * javaScriptCalls keeps only the log lines that start with "view ". The per-view and awaiting
 * variants narrow that list and poll it.
 */
package com.brightcove.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting for the app's background work, and the JavaScript the views
 * received (each view logs what it runs).
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds from now. A condition that never holds fails the test with "timed out" after
        // that.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs what background threads have posted, so the condition sees their
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition fails, so a condition that becomes
            // true at the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every JavaScript call the views received, in order, as "view N <- js". */
    public static List<String> javaScriptCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdEnabledWebView")) {
            // Other lines logged under the same tag are skipped.
            if (item.msg.startsWith("view ")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    /** The JavaScript calls one view received. */
    public static List<String> javaScriptCalls(int viewIndex) {
        List<String> calls = new ArrayList<String>();
        for (String call : javaScriptCalls()) {
            if (call.startsWith("view " + viewIndex + " <- ")) {
                // Example: for index 0, "view 0 <- bc.x()" gives "bc.x()". The trailing " <- "
                // stops view 1 from matching view 10.
                calls.add(call.substring(("view " + viewIndex + " <- ").length()));
            }
        }
        return calls;
    }

    /** Waits until a view received JavaScript containing the text, and returns that call. */
    public static String awaitJavaScript(final int viewIndex, final String text) {
        // A one-element array lets the lambda hand the matching call out.
        final String[] found = new String[1];
        waitFor(() -> {
            for (String js : javaScriptCalls(viewIndex)) {
                if (js.contains(text)) {
                    // The first match in log order is returned.
                    found[0] = js;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
