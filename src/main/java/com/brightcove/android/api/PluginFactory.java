package com.brightcove.android.api;

import android.app.Activity;

import com.brightcove.android.util.Logger;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

public class PluginFactory {
	private static Logger sLogger = new Logger(PluginFactory.class);
	private PluginContext pluginContext;
	private Activity pluginActivity;
	
	@Inject
	public PluginFactory(Activity activity, PluginContext app) {
		this.pluginContext = app;
		this.pluginActivity = activity;
	}

	/**
	 * Create a plugin object
	 * 
	 * @param pluginURI
	 *            The plugin URI
	 * @param pluginClassName
	 *            The plugin class name
	 * @return return an instance of the plugin object, or null if loading failed
	 */
	public Plugin create(String pluginURI, String pluginClassName) {
		Plugin plugin = null;
		try {
			Class<Plugin> pluginClass = getClassForName(pluginClassName);
			// Needs a public no-argument constructor. The cast is unchecked, so a class that is
			// not a Plugin fails here with ClassCastException, which the catch below handles.
			plugin = pluginClass.newInstance();
			// The setters must run before initialize(), which Plugin documents as called after its
			// dependencies are injected.
			plugin.setActivity(pluginActivity);
			plugin.setContext(pluginContext);
			plugin.setPluginURI(pluginURI);
			plugin.initialize();
			sLogger.i("Plugin %s is loaded.", pluginURI);
			return plugin;
		} catch (Exception e) {
			sLogger.e(e, "Error loading plugin: " + pluginURI);
			plugin = null;
		}
		return plugin;
	}

	@SuppressWarnings("unchecked")
	private Class<Plugin> getClassForName(String pluginName) throws ClassNotFoundException {
		Preconditions.checkArgument(pluginName != null, "Input plugin name can not be null");
		return (Class<Plugin>) Class.forName(pluginName);
	}
}
