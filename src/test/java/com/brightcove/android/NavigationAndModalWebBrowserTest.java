/*
 * Drives the app through its page-side command path, enqueuing JSON commands as a view's page
 * would and checking the JavaScript each view receives back. It covers NavigateToView and GoBack
 * over the view history with their blur and focus events, rotation, the back key, and OpenURI
 * choosing between ModalWebViewActivity and the system viewer. It then exercises the modal
 * browser's menu against the page history, its close event back to the calling view, and HTML5
 * video shown full-screen until back or completion. The view index passed to the helpers selects
 * whose JavaScript is recorded or awaited.
 */
package com.brightcove.android;

import static com.brightcove.android.AppTestSupport.awaitJavaScript;
import static com.brightcove.android.AppTestSupport.javaScriptCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationAndModalWebBrowserTest {

    private static final String HOME = "file:///android_asset/views/home.html";
    private static final String PAGE = "http://127.0.0.1/page.html";

    /**
     * setup() runs the full create, start and resume sequence, so the home view is already loaded
     * when a test begins.
     */
    private KatamaDroid startApp() {
        return Robolectric.buildActivity(KatamaDroid.class).setup().get();
    }

    /** Sends a command from a view as its page does, and waits for its success callback. */
    private static String send(KatamaDroid app, int view, String id, String action, String options) {
        // The command is routed through the wrapper for the given view index, so callbacks and
        // events come back to that view's JavaScript.
        app.getPluginManager().new PluginManagerWrapper(view).enqueue("{\"action\": \"" + action
                + "\", \"options\": " + options + ", \"successCallbackId\": \"" + id
                + "\", \"failureCallbackId\": \"f" + id + "\"}");
        // Matching on the opening quote after the parenthesis selects the success callback only,
        // because the failure id is the same id prefixed with "f".
        return awaitJavaScript(view, "(\"" + id + "\"");
    }

    private static int count(List<String> calls, String text) {
        int n = 0;
        for (String call : calls) {
            // Counts scripts that contain the text, not how many times it occurs within one
            // script.
            n += call.contains(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void navigateToViewAndGoBackWalkTheHistoryWithBlurAndFocusEvents() {
        KatamaDroid app = startApp();
        // The main layout holds only the current view's layout, which the assertions below check
        // after every move.
        LinearLayout main = app.findViewById(R.id.app_main_view);
        AdEnabledWebView home = app.getViewStack().getCurrentView();

        assertEquals("bc.callback(\"n1\", {});",
                send(app, 0, "n1", "NavigateToView", "{\"uri\": \"views/second.html\", \"fragmentID\": \"top\"}"));
        AdEnabledWebView second = app.getViewStack().getCurrentView();
        assertEquals(1, app.getCurrentViewIndex());
        assertEquals("file:///android_asset/views/second.html", shadowOf(second.getWebView()).getLastLoadedUrl());
        assertEquals(1, main.getChildCount());
        assertSame(second.getLinearLayout(), main.getChildAt(0));
        // The new view first gets its focus event and then the hash set from fragmentID, before
        // any other script.
        assertEquals(Arrays.asList("bc.event(\"viewfocus\", null);", "window.location.hash = \"top\";"),
                javaScriptCalls(1).subList(0, 2));
        // The view being left is sent a blur event.
        assertTrue(javaScriptCalls(0).contains("bc.event(\"viewblur\", null);"));

        // Absolute URI back to home: the existing view is shown again, not a new one.
        send(app, 1, "n2", "NavigateToView", "{\"uri\": \"" + HOME + "\"}");
        // Navigating to a URI already open reuses that view, so the stack stays at two views while
        // the history grows to three entries.
        assertEquals(0, app.getCurrentViewIndex());
        assertSame(home, app.getViewStack().getCurrentView());
        assertSame(home.getLinearLayout(), main.getChildAt(0));
        assertEquals(2, app.getViewStack().size());
        // The blur event is second to last on view 1 because the last script there is the success
        // callback for the command it sent.
        assertEquals("bc.event(\"viewblur\", null);", javaScriptCalls(1).get(javaScriptCalls(1).size() - 2));

        // A URI the manifest lacks changes nothing.
        int before = javaScriptCalls().size();
        send(app, 0, "n3", "NavigateToView", "{\"uri\": \"views/missing.html\"}");
        assertEquals(0, app.getCurrentViewIndex());
        // Exactly one new script, the success callback, is recorded, so an unknown URI sends no
        // blur or focus events.
        assertEquals(before + 1, javaScriptCalls().size());

        // History [home, second, home]: back to second, back to home, then the activity finishes.
        assertEquals("bc.callback(\"b1\", \"Good!\");", send(app, 0, "b1", "GoBack", "{}"));
        assertEquals(1, app.getCurrentViewIndex());
        assertSame(second.getLinearLayout(), main.getChildAt(0));
        // Two focus events on the second view: one for the first visit and one for this return.
        assertEquals(2, count(javaScriptCalls(1), "viewfocus"));
        send(app, 1, "b2", "GoBack", "{}");
        assertEquals(0, app.getCurrentViewIndex());
        assertFalse(app.isFinishing());
        send(app, 0, "b3", "GoBack", "{}");
        // With a single history entry left, GoBack finishes the activity instead of moving.
        assertTrue(app.isFinishing());
    }

    @Test
    public void rotationKeepsTheActivityAndItsSession() {
        ActivityController<KatamaDroid> controller = Robolectric.buildActivity(KatamaDroid.class).setup();
        KatamaDroid app = controller.get();
        send(app, 0, "n1", "NavigateToView", "{\"uri\": \"views/second.html\"}");

        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance after the configuration change shows the activity is not recreated, so
        // the view index and session survive and no sessionend event is sent.
        assertSame(app, controller.get());
        assertEquals(1, app.getCurrentViewIndex());
        assertEquals(0, count(javaScriptCalls(), "sessionend"));
    }

    @Test
    public void backKeySendsBackButtonPressedToTheCurrentView() {
        KatamaDroid app = startApp();
        send(app, 0, "n1", "NavigateToView", "{\"uri\": \"views/second.html\"}");

        // The key is reported as consumed, and the event goes only to the current view, view 1.
        assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        awaitJavaScript(1, "bc.event(\"backbuttonpressed\", null);");
        assertEquals(0, count(javaScriptCalls(0), "backbuttonpressed"));
        // The back key neither moves the history nor finishes the activity; the page decides what
        // to do.
        assertEquals(1, app.getCurrentViewIndex());
        assertFalse(app.isFinishing());
    }

    @Test
    public void openURIStartsTheModalWebViewOrTheSystemViewer() {
        KatamaDroid app = startApp();
        // The requested orientation is set first so it can be checked as the extra handed to the
        // modal activity.
        app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        send(app, 0, "o1", "OpenURI", "{\"uri\": \"" + PAGE + "\", \"modalWebBrowser\": true}");
        Intent modal = shadowOf(app).getNextStartedActivity();
        // With modalWebBrowser true the intent is explicit, naming ModalWebViewActivity and
        // carrying the URI as its data.
        assertEquals(new ComponentName(app, ModalWebViewActivity.class), modal.getComponent());
        assertEquals(PAGE, modal.getDataString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, modal.getIntExtra("request_orientation", -1));

        // Without the modalWebBrowser flag, even a non-web scheme is handed to the system as an
        // implicit ACTION_VIEW intent with no component.
        send(app, 0, "o2", "OpenURI", "{\"uri\": \"tel:5551234\"}");
        Intent system = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals("tel:5551234", system.getDataString());
        assertEquals(null, system.getComponent());
    }

    /** Opens the modal web browser from the home view through OpenURI. */
    private ModalWebViewActivity openModal(KatamaDroid app) {
        send(app, 0, "open", "OpenURI", "{\"uri\": \"" + PAGE + "\", \"modalWebBrowser\": true}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The modal activity is built from the very intent the app started, so it receives the
        // same data and orientation extra.
        return Robolectric.buildActivity(ModalWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void modalMenuFollowsThePageHistoryAndOpenInBrowserClosesIt() {
        KatamaDroid app = startApp();
        ModalWebViewActivity modal = openModal(app);
        WebView web = modal.findViewById(R.id.modal_webview);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(PAGE, shadowWeb.getLastLoadedUrl());

        // A link followed in the page stays in the modal view; the page history then holds both.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "?next"));
        assertEquals(PAGE + "?next", web.getUrl());
        assertEquals(null, shadowOf(modal).getNextStartedActivity());
        // The history is filled by hand so it holds two entries with the newest current, which the
        // menu's back and forward items read.
        shadowWeb.pushEntryToHistory(PAGE);
        shadowWeb.pushEntryToHistory(PAGE + "?next");

        Menu menu = new RoboMenu(modal);
        assertTrue(modal.onCreateOptionsMenu(menu));
        // The options menu has five items.
        assertEquals(5, menu.size());
        modal.onPrepareOptionsMenu(menu);
        // At the newest entry only back is enabled; after one goBack the states swap, so
        // onPrepareOptionsMenu must be run again to refresh them.
        assertTrue(menu.findItem(R.id.go_back).isEnabled());
        assertFalse(menu.findItem(R.id.go_forward).isEnabled());

        assertTrue(shadowOf(modal).clickMenuItem(R.id.go_back));
        assertEquals(1, shadowWeb.getGoBackInvocations());
        modal.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.go_back).isEnabled());
        assertTrue(menu.findItem(R.id.go_forward).isEnabled());
        assertTrue(shadowOf(modal).clickMenuItem(R.id.go_forward));
        assertEquals(1, shadowWeb.getGoForwardInvocations());
        // Refresh reloads the page without closing the modal.
        assertTrue(shadowOf(modal).clickMenuItem(R.id.refresh_webview));
        assertEquals(1, shadowWeb.getReloadInvocations());
        assertFalse(modal.isFinishing());

        // Open in browser hands the current page, the followed link rather than the first URL, to
        // the system viewer and finishes the modal.
        assertTrue(shadowOf(modal).clickMenuItem(R.id.open_in_browser));
        Intent browser = shadowOf(modal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE + "?next", browser.getDataString());
        assertTrue(modal.isFinishing());
        // Exactly one modalwebbrowserclosed event reaches the home view that opened the modal.
        assertEquals(1, count(javaScriptCalls(0), "bc.event(\"modalwebbrowserclosed\", null);"));
    }

    @Test
    public void doneClosesTheModalAndTellsTheCurrentView() {
        KatamaDroid app = startApp();
        app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ModalWebViewActivity modal = openModal(app);
        // The portrait orientation requested by the app is applied to the modal activity through
        // the intent extra.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, modal.getRequestedOrientation());
        // No close event is sent while the modal is still open.
        assertEquals(0, count(javaScriptCalls(0), "modalwebbrowserclosed"));

        assertTrue(shadowOf(modal).clickMenuItem(R.id.done_for_now));
        assertTrue(modal.isFinishing());
        // The close event is awaited on view 0, the view that sent OpenURI.
        awaitJavaScript(0, "bc.event(\"modalwebbrowserclosed\", null);");
    }

    /** The view a WebView hands out for an HTML5 video: a frame whose focused child plays it. */
    private static FrameLayout videoFrame(ModalWebViewActivity modal) {
        FrameLayout frame = new FrameLayout(modal);
        VideoView video = new VideoView(modal);
        // Being focusable in touch mode lets requestFocus succeed outside touch mode, so the
        // frame's focused child is the video.
        video.setFocusableInTouchMode(true);
        frame.addView(video);
        assertTrue(video.requestFocus());
        return frame;
    }

    @Test
    public void html5VideoTakesTheScreenUntilBackOrCompletion() {
        KatamaDroid app = startApp();
        ModalWebViewActivity modal = openModal(app);
        WebView web = modal.findViewById(R.id.modal_webview);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ViewGroup content = modal.findViewById(android.R.id.content);
        // A one-element array serves as a counter the lambda can change, and it counts each
        // onCustomViewHidden call.
        final int[] hidden = new int[1];
        WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;

        FrameLayout frame = videoFrame(modal);
        // Showing the custom view makes the video frame the first child of the content view,
        // taking the screen.
        chrome.onShowCustomView(frame, callback);
        assertTrue(modal.getVideoViewDisplayed());
        assertSame(frame, content.getChildAt(0));
        // Back dismisses the video first; the activity stays.
        modal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        modal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(modal.getVideoViewDisplayed());
        // After dismissal the WebView is found again under its id, and the callback has been told
        // once that the view is hidden.
        assertSame(web, modal.findViewById(R.id.modal_webview));
        assertEquals(1, hidden[0]);
        assertFalse(modal.isFinishing());

        frame = videoFrame(modal);
        chrome.onShowCustomView(frame, callback);
        assertSame(frame, content.getChildAt(0));
        // Completion of the focused VideoView also dismisses the video, so the hide count reaches
        // 2 and the activity stays open.
        shadowOf((VideoView) frame.getFocusedChild()).getOnCompletionListener().onCompletion(null);
        assertNotNull(modal.findViewById(R.id.modal_webview));
        assertEquals(2, hidden[0]);
        assertFalse(modal.isFinishing());
    }
}
