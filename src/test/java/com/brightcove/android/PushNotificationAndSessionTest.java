/*
 * Robolectric tests for push messages and session events. A push broadcast becomes a JavaScript
 * pushnotification event in the front web view while an activity is resumed. With no activity in
 * front, it becomes a posted notification whose intent relaunches KatamaDroid with the payload.
 * The last test checks that sessionstart and sessionend fire only when the app as a whole comes in
 * or goes out, not when moving between its own activities. Pushes go through the real broadcast
 * path, then the main looper is drained and the JavaScript strings recorded by AppTestSupport are
 * counted per view index. Static receiver state is cleared before each test, and every built
 * activity is closed after it.
 */
package com.brightcove.android;

import static com.brightcove.android.AppTestSupport.awaitJavaScript;
import static com.brightcove.android.AppTestSupport.javaScriptCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.brightcove.android.c2dm.C2DMBroadcastReceiver;
import com.brightcove.android.c2dm.C2DMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationAndSessionTest {

    /**
     * A complete message with id, alert text and data. The expected events carry id and data but
     * no alert, while the notification shows the alert as its text.
     */
    private static final String PAYLOAD = "{\"id\": \"n1\", \"alert\": \"text\", \"data\": {\"k\": \"v\"}}";

    /** The app as shipped, but with pushNotificationEnabled "true" in its string resources. */
    public static class PushEnabledApplication extends KatamaApplication {
        /**
         * Built on the first call and then reused, so every caller gets the same wrapping
         * Resources object.
         */
        private Resources mResources;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (mResources == null) {
                // Shares the base assets, metrics and configuration, and overrides only the
                // one-argument getString, so the flag reads as true only through that method.
                mResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // The entry name is compared rather than the id, because the generated id
                        // number isn't known here; every other string comes from the base
                        // resources.
                        return "pushNotificationEnabled".equals(base.getResourceEntryName(id)) ? "true"
                                : base.getString(id);
                    }
                };
            }
            return mResources;
        }
    }

    /**
     * Every controller built in a test, so closeActivities can close them all and no activity
     * outlives its test.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

    /** Every activity is taken to destroyed, so no C2DMPlugin stays registered with the receiver. */
    /** Activities of other test classes stay resumed in this process: forget their push filters. */
    @Before
    public void forgetOtherTestsPushFilters() throws Exception {
        // Reflection is needed because the field is private; if it is renamed, getDeclaredField
        // throws NoSuchFieldException and every test here fails in setup.
        Field filters = C2DMBroadcastReceiver.class.getDeclaredField("sIntentFilters");
        filters.setAccessible(true);
        ((List<?>) filters.get(null)).clear();
    }

    @After
    public void closeActivities() {
        // close drives each activity through its remaining lifecycle to destroyed, in the order
        // the controllers were built.
        for (ActivityController<?> controller : mControllers) {
            controller.close();
        }
    }

    /**
     * Registers the controller for closing and returns it unchanged, so it can wrap
     * buildActivity(...).setup() inline.
     */
    private <T extends android.app.Activity> ActivityController<T> track(ActivityController<T> controller) {
        mControllers.add(controller);
        return controller;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sends the receive broadcast with the payload extra, then idles the main looper. The receiver
     * and anything it posts have run before this returns, so assertions right after can rely on
     * them.
     */
    private static void push(String payload) {
        app().sendBroadcast(new Intent(C2DMBroadcastReceiver.RECEIVE_ACTION).putExtra("payload", payload));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads what the shadowed NotificationManager recorded as posted.
     */
    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Counts exact whole-string matches, so a script differing in any character counts as zero.
     */
    private static int count(int viewIndex, String js) {
        return Collections.frequency(javaScriptCalls(viewIndex), js);
    }

    @Test
    @Config(application = PushEnabledApplication.class)
    public void firstComponentRegistersForPushWhenEnabled() {
        track(Robolectric.buildActivity(KatamaDroid.class).setup());

        // With the flag forced on, setting up the first activity must start one service: the
        // register request, sent to the push service package with the configured sender and an app
        // parcelable. The assertNull below proves no second start.
        Intent register = shadowOf(app()).getNextStartedService();
        assertEquals(C2DMessaging.REGISTER_ACTION, register.getAction());
        assertEquals(C2DMessaging.PUSH_SERVICE_PACKAGE, register.getPackage());
        assertEquals("sender@example.com", register.getStringExtra(C2DMessaging.EXTRA_SENDER));
        assertTrue(register.getParcelableExtra(C2DMessaging.EXTRA_APP) != null);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void pushInFrontIsAnEventForTheCurrentView() {
        ActivityController<KatamaDroid> controller = track(Robolectric.buildActivity(KatamaDroid.class).setup());
        assertNull("push is off by default", shadowOf(app()).getNextStartedService());
        // Enqueues a NavigateToView action as view 0's plugin bridge would, then polls until the
        // stack is at index 1, so the push must reach the new front view.
        controller.get().getPluginManager().new PluginManagerWrapper(0)
                .enqueue("{\"action\": \"NavigateToView\", \"options\": {\"uri\": \"views/second.html\"}}");
        AppTestSupport.waitFor(() -> controller.get().getCurrentViewIndex() == 1);

        // With an activity resumed, the push becomes an event in view 1 with appLaunched false,
        // not a notification.
        push(PAYLOAD);
        assertEquals("bc.event(\"pushnotification\", {\"id\":\"n1\",\"data\":{\"k\":\"v\"},\"appLaunched\":false});",
                awaitJavaScript(1, "pushnotification"));
        // A body that isn't JSON adds neither an event nor a notification, so the pushnotification
        // count stays 1.
        push("not a message");
        assertEquals(1, javaScriptCalls().stream().filter(js -> js.contains("pushnotification")).count());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushInBackgroundBecomesANotificationThatLaunchesTheApp() {
        // Both a message without an id and a non-JSON body are dropped, and nothing is posted.
        push("{\"alert\": \"no id\"}");
        push("not a message");
        assertTrue(notifications().isEmpty());

        push(PAYLOAD);
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        assertEquals("text", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved behind the PendingIntent shows what tapping would start: KatamaDroid,
        // with the raw payload string as its extra.
        Intent launch = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app(), KatamaDroid.class), launch.getComponent());
        assertEquals(PAYLOAD, launch.getStringExtra("payload"));

        // Starting from that intent plays out a cold launch from the notification. The id lands in
        // AppConfig, and view 0 gets the event once with appLaunched true.
        ActivityController<KatamaDroid> controller = track(Robolectric.buildActivity(KatamaDroid.class, launch).setup());
        KatamaDroid katama = controller.get();
        assertEquals("n1", katama.getAppConfig().getProperty(AppConfig.LAUNCHING_NOTIFICATION_ID));
        assertEquals(1, count(0,
                "bc.event(\"pushnotification\", {\"id\":\"n1\",\"data\":{\"k\":\"v\"},\"appLaunched\":true});"));
        WebView home = katama.getViewStack().getChildView(0).getWebView();
        // Finishing the home page load by hand makes the web client inject the launching id as a
        // global, once.
        shadowOf(home).getWebViewClient().onPageFinished(home, "file:///android_asset/views/home.html");
        assertEquals(1, count(0, "window.bc_notificationId = \"n1\";"));

        // Pausing clears the launching id and resets the global to null in view 0.
        controller.pause();
        assertNull(katama.getAppConfig().getProperty(AppConfig.LAUNCHING_NOTIFICATION_ID));
        assertEquals(1, count(0, "window.bc_notificationId = null;"));

        // The app in the background: opening the next notification brings the running activity back.
        controller.stop();
        // data may be any JSON value; here the number 7 passes through as is. n1's notification is
        // still listed, so n2's is picked by its payload.
        push("{\"id\": \"n2\", \"data\": 7}");
        assertEquals(2, notifications().size());
        Intent launch2 = notifications().stream().map(n -> shadowOf(n.contentIntent).getSavedIntent())
                .filter(i -> i.getStringExtra("payload").contains("n2")).findFirst().get();
        // newIntent on the stopped activity, then restart and resume, plays out tapping n2 while
        // the app runs. The id, the global and the event each appear once for n2.
        controller.newIntent(launch2).restart().resume();
        assertEquals("n2", katama.getAppConfig().getProperty(AppConfig.LAUNCHING_NOTIFICATION_ID));
        assertEquals(1, count(0, "window.bc_notificationId = \"n2\";"));
        assertEquals(1, count(0, "bc.event(\"pushnotification\", {\"id\":\"n2\",\"data\":7,\"appLaunched\":true});"));
    }

    @Test
    public void sessionEndsOnlyWhenTheLastActivityStops() {
        String start = "bc.event(\"sessionstart\", null);";
        String end = "bc.event(\"sessionend\", null);";
        String blur = "bc.event(\"viewblur\", null);";
        String focus = "bc.event(\"viewfocus\", null);";
        ActivityController<KatamaDroid> main = track(Robolectric.buildActivity(KatamaDroid.class).setup());
        assertEquals(1, count(0, start));
        // The number of focus events from setup isn't fixed here, so the later checks are relative
        // to this baseline.
        int focused = count(0, focus);

        // Into a second activity of the app and back: the session goes on.
        main.pause();
        // The modal starts before main stops, as in a switch between activities. Stopping main
        // then blurs its view but ends no session.
        ActivityController<ModalWebViewActivity> modal = track(Robolectric.buildActivity(ModalWebViewActivity.class,
                new Intent(app(), ModalWebViewActivity.class).setData(Uri.parse("http://127.0.0.1/page"))).setup());
        main.stop();
        assertEquals(1, count(0, blur));
        modal.pause();
        // Main resumes before the modal stops, so the started count never reaches zero. The result
        // is one more focus, still one start and no end.
        main.restart().resume();
        modal.stop().destroy();
        assertEquals(focused + 1, count(0, focus));
        assertEquals(1, count(0, start));
        assertEquals(0, count(0, end));

        // Out of the app and back in.
        main.pause().stop();
        assertEquals(2, count(0, blur));
        assertEquals(1, count(0, end));
        main.restart().resume();
        assertEquals(focused + 2, count(0, focus));
        assertEquals(2, count(0, start));
    }
}
