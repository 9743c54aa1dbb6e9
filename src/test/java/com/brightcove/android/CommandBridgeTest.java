/*
 * Sends command JSON through the page-side wrapper of view 0 and reads the JavaScript answers from
 * view 0's log. A handled command calls back with its success id. A plugin error calls back with
 * the failure id and the error message. Unknown actions and bad JSON produce no call at all.
 */
package com.brightcove.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandBridgeTest {

    @Test
    public void commandsAreAnsweredInTheViewThatSentThem() {
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        // The wrapper is made for index 0, so every answer is expected in view 0's log.
        InternalPluginManager.PluginManagerWrapper page = app.getPluginManager().new PluginManagerWrapper(0);

        page.enqueue("{\"action\": \"CallMeBackDummy\", \"successCallbackId\": \"s1\", \"failureCallbackId\": \"f1\"}");
        assertEquals("bc.callback(\"s1\", {\"message\":\"Dummy never fails.\"});",
                AppTestSupport.awaitJavaScript(0, "\"s1\""));

        // A plugin that throws answers the failure callback with the error.
        page.enqueue("{\"action\": \"NavigateToView\", \"successCallbackId\": \"s2\", \"failureCallbackId\": \"f2\"}");
        String failure = AppTestSupport.awaitJavaScript(0, "\"f2\"");
        assertTrue(failure, failure.contains("Required option uri is not found."));
    }

    @Test
    public void unknownActionsAndMalformedJsonAreDropped() {
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();
        InternalPluginManager.PluginManagerWrapper page = app.getPluginManager().new PluginManagerWrapper(0);
        int before = AppTestSupport.javaScriptCalls().size();

        page.enqueue("{\"action\": \"NoSuchCommand\", \"successCallbackId\": \"s1\", \"failureCallbackId\": \"f1\"}");
        page.enqueue("{not json");
        // This command is the marker: it has no failure id, and its answer is awaited after the
        // two bad commands were sent.
        page.enqueue("{\"action\": \"CallMeBackDummy\", \"successCallbackId\": \"s3\"}");

        AppTestSupport.awaitJavaScript(0, "\"s3\"");
        // Exactly one new call, the s3 answer, shows the unknown action and the bad JSON added
        // none.
        assertEquals(before + 1, AppTestSupport.javaScriptCalls().size());
    }
}
