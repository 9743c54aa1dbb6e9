/*
 * Checks the main activity's startup: the home view is index 0, its layout is the first child of
 * app_main_view, it loaded home.html from assets, and the listed plugins are loaded. The loading
 * screen stays visible until a page enqueues SetViewIsReady. waitFor then drives the looper until
 * the screen is gone.
 */
package com.brightcove.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void homeViewLoadsAndLoadingScreenWaitsForSetViewIsReady() {
        KatamaDroid app = Robolectric.buildActivity(KatamaDroid.class).setup().get();

        LinearLayout main = app.findViewById(R.id.app_main_view);
        AdEnabledWebView home = app.getViewStack().getCurrentView();
        assertEquals(0, app.getCurrentViewIndex());
        assertEquals(home.getLinearLayout(), main.getChildAt(0));
        assertEquals("file:///android_asset/views/home.html", shadowOf(home.getWebView()).getLastLoadedUrl());
        for (String plugin : new String[] {"DisplayConfig", "NavigationPlugin", "SetViewIsReadyPlugin",
                "C2DMPlugin", "SessionPlugin", "ManagerPlugin"}) {
            assertTrue(plugin, app.getPluginManager().pluginLoaded(plugin));
        }
        assertEquals(View.VISIBLE, app.findViewById(R.id.loading_screen).getVisibility());

        // Index 0 makes the command come from the home view, as a page would send it.
        app.getPluginManager().new PluginManagerWrapper(0).enqueue("{\"action\": \"SetViewIsReady\"}");
        AppTestSupport.waitFor(() -> app.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
    }
}
