/*
 * Routes command strings sent from JavaScript to internal plugins, and forwards activity lifecycle
 * calls to the plugins loaded so far. Construction registers each plugin with its command names,
 * then loads the plugins marked non-lazy. Every other plugin is created by the loader the first
 * time one of its commands arrives, and is then cached by name. A command travels from a web
 * view's PluginManagerWrapper to the UI thread, is parsed, is matched to a plugin through its
 * lowercased action, and is executed by a CommandAsyncTask.
 */
package com.brightcove.android;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.brightcove.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * @exclude
 */
public class InternalPluginManager {

    private static Logger sLogger = new Logger(InternalPluginManager.class);

    private Set<String> mSupportedPlugins = new HashSet<String>();
    /**
     * Filled by configPlugin and read once by init, whose load order follows this list.
     */
    private List<String> mNolazyLoadedPlugins = new ArrayList<String>();
    private HashMap<String, InternalPlugin> mPlugins = new HashMap<String, InternalPlugin>();

    /**
     * Maps each lowercased command name to its plugin name; a name registered twice keeps the last
     * plugin.
     */
    private final Map<String, String> mPluginServices = new HashMap<String, String>();

    CommandFactory mCommandFactory = new CommandFactory();

    private final KatamaDroid mContext;
    private final InternalPluginLoader mPluginLoader;

    /**
     * Public constructor that sets the {@link android.app.Activity} for this
     * {@link InternalPluginManager} and calls {@link #init()}
     *
     * @param pContext
     */
    public InternalPluginManager(KatamaDroid pContext, InternalPluginLoader pluginLoader) {
        mContext = pContext;
        mPluginLoader = pluginLoader;
        // Configuration must come first, since init loads plugins from the list it fills.
        configAllPlugin();
        init();
    }

    public void configPlugin(final String plugin, final boolean lazyLoad, final String ... commands) {
        mSupportedPlugins.add(plugin);
        for (String command : commands) {
            // Lowercasing makes lookups ignore case: "enterfullScreen" is stored as
            // "enterfullscreen", and an incoming "EnterFullScreen" lowercases to the same key.
            mPluginServices.put(command.toLowerCase(), plugin);
        }
        if(!lazyLoad) {
            mNolazyLoadedPlugins.add(plugin);
        }
    }

    private void configPlugin(final String plugin, final String ... commands) {
        configPlugin(plugin, true, commands);
    }

    private void configAllPlugin() {
        configPlugin("ProxyPlugin", "fetchContentsOfURL", "postDataToURL");
        configPlugin("DisplayConfig", false, "enterfullScreen", "isFullScreen",
                "exitFullScreen", "setAutorotateOrientations");
        configPlugin("DummyPlugin", "CallMeBackDummy");
        configPlugin("AdPlugin", "SetAdPolicy");
        configPlugin("NotificationPlugin", "alert", "vibrate");
        configPlugin("CameraPlugin", "TakePhoto", "GetPhoto", "IsCameraAvailable");
        configPlugin("QRCodePlugin", "GetQRCode");
        configPlugin("GeoPlugin", "GetLocation");
        configPlugin("NavigationPlugin", false, "GoBack", "NavigateToView", "OpenURI");
        configPlugin("SetViewIsReadyPlugin", false, "SetViewIsReady");
        // Plugins with no commands are loaded eagerly and are reached only through the lifecycle
        // calls.
        configPlugin("C2DMPlugin", false);
        configPlugin("SessionPlugin", false);
        configPlugin("DownloadPlugin", "getDownloadInfo", "requestDownload", "removeDownload", "isDownloadAvailable");
        configPlugin("DevicePlugin", "getInstallID");
        configPlugin("ManagerPlugin", false, "plugin");
    }

    private void init() {
        // Load all internal plugins with their lazy loading mode not set.
        for(String plugin : mNolazyLoadedPlugins) {
            loadPlugin(plugin);
        }
    }

    void enqueueAsyncTask(String pCommandString, int pWebViewIndex) throws JSONException {
        sLogger.d("CommandString: " + pCommandString + ", WebViewIndex: " + pWebViewIndex);
        sLogger.i("Current Thread is:" + Thread.currentThread().getId());

        Command command = mCommandFactory.parseCommand(pCommandString, pWebViewIndex);
        InternalPlugin plugin = loadPluginForCommand(command.getAction());
        if (plugin != null) {
            // AsyncTask.execute is called here on the UI thread, which is where
            // enqueueCommandToUIThread places this call.
            new CommandAsyncTask().execute(command, plugin);
        } else {
            sLogger.e("Can not find internal plugin for commad: %s", pCommandString);
        }
    }

    /**
     * runOnUiThread runs the task at once when already on the UI thread and posts it otherwise;
     * parse or lookup failures are only logged.
     */
    public void enqueueCommandToUIThread(final String pCommandstring, final int pWebViewIndex) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // TODO: enqueue it to UIThread Handler
                    enqueueAsyncTask(pCommandstring, pWebViewIndex);
                } catch (Exception e) {
                    sLogger.d(e, "Can not enqueue the command: %s", pCommandstring);
                }
            }
        });
    }

    public List<String> getCommandForPlugin(final String plugin) {
        if(!pluginSupported(plugin)) {
            throw new IllegalArgumentException("Plugin not supported:" + plugin);
        }
        List<String> commands = new ArrayList<String>();
        for(String s : mPluginServices.keySet()) {
            // The returned names are the lowercased keys, in HashMap iteration order; the plugin
            // name match here ignores case.
            if(mPluginServices.get(s).equalsIgnoreCase(plugin)) {
                commands.add(s);
            }
        }
        return commands;

    }

    public boolean pluginSupported(final String plugin) {
        return mSupportedPlugins.contains(plugin);
    }

    public InternalPlugin loadPluginForCommand(final String pCommandName) {
        // An unknown command gives a null plugin name, which loadPlugin rejects as unsupported, so
        // the method returns null.
        String pluginName = mPluginServices.get(pCommandName.toLowerCase());
        return mPlugins.containsKey(pluginName) ? mPlugins.get(pluginName) : loadPlugin(pluginName);
    }

    public InternalPlugin loadPlugin(final String pPluginName) {
        InternalPlugin plugin;
        if (mPlugins.containsKey(pPluginName)) {
            plugin = mPlugins.get(pPluginName);
        } else if (!mSupportedPlugins.contains(pPluginName)) {
            sLogger.d("The plugin is not supported: " + pPluginName);
            plugin = null;
        } else {
            // A failed load is not stored, so each later command for the same plugin calls the
            // loader again.
            plugin = mPluginLoader.loadPlugin(pPluginName, mContext);
            if(plugin != null) {
                mPlugins.put(pPluginName, plugin);
            }
        }
        return plugin;
    }

    public void onCreate() {
        sLogger.i("onCreate()");
        // Only plugins already loaded receive lifecycle calls, so a plugin loaded lazily later
        // misses the calls made before it existed.
        for(InternalPlugin p : mPlugins.values()) {
            p.onCreate();
        }
    }

    public void onStart() {
        sLogger.i("onStart()");
        for(InternalPlugin p : mPlugins.values()) {
            p.onStart();
        }
    }

    public void onRestart() {
        sLogger.i("onRestart()");
        for(InternalPlugin p : mPlugins.values()) {
            p.onRestart();
        }
    }

    public void onResume() {
        sLogger.i("onResume()");
        for(InternalPlugin p : mPlugins.values()) {
            p.onResume();
        }
    }

    public void onPause() {
        sLogger.i("onPause()");
        for(InternalPlugin p : mPlugins.values()) {
            p.onPause();
        }
    }

    public void onStop() {
        sLogger.i("onStop()");
        for(InternalPlugin p : mPlugins.values()) {
            p.onStop();
        }
    }

    public void onDestroy() {
        sLogger.i("onDestroy()");
        for(InternalPlugin p : mPlugins.values()) {
            p.onDestroy();
        }
    }

    public Context getContext() {
        return mContext;
    }

    public int getNumOfLoadedPlugins() {
        return mPlugins.size();
    }

    public boolean pluginLoaded(final String plugin) {
        return mPlugins.containsKey(plugin);
    }

    public void onNewIntent(Intent pIntent) {
        sLogger.i("onNewIntent()");
        for(InternalPlugin p : mPlugins.values()) {
            p.onNewIntent(pIntent);
        }
    }

    /**
     * Exposed to a web view's JavaScript, one instance per view index; the index travels with
     * every command so the result is dispatched back to the same view.
     */
    public class PluginManagerWrapper {

        private int mIndex = -1;

        public PluginManagerWrapper(int pIndex) {
            mIndex = pIndex;
        }

        @JavascriptInterface
        public boolean enqueue(String pCommand) {
            // JavaScript interface calls arrive off the UI thread, so the command is handed over
            // and true is returned before it is parsed or run.
            enqueueCommandToUIThread(pCommand, mIndex);
            return true;
        }
    }

}
