/*
 * Creates an internal plugin by reflection from its simple class name in the plugins package,
 * wires it to the activity and that activity's view stack, then initializes it.
 */
package com.brightcove.android;

import com.brightcove.android.util.Logger;

/**
 * @exclude
 */
public class InternalPluginLoader{
    
    private static Logger sLogger = new Logger(InternalPluginLoader.class);
    
    public InternalPlugin loadPlugin(String pluginName, KatamaDroid katamaDroid) {

        InternalPlugin plugin;
        try {
            Class<?> clazz = Class.forName("com.brightcove.android.plugins." + pluginName);
            // Needs a public no-argument constructor; any exception here or in initialize is
            // logged and yields null.
            plugin = (InternalPlugin)clazz.newInstance();
            plugin.setContext(katamaDroid);
            plugin.setViewStack(katamaDroid.getViewStack());
            plugin.initialize();
        } catch (final Exception e) {
            sLogger.d(e, "Failed to load plugin, and we do not want to load it again: " + pluginName);
            plugin = null;
        }
        return plugin;
    }
}
