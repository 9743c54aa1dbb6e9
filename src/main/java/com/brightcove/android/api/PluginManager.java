/*
 * Loads every described plugin once, at construction, into an immutable map keyed by plugin URI,
 * then routes commands and lifecycle events to those instances. exec(Command) reads the uri,
 * method and options from a command and wraps them, with the caller's view index and callback ids,
 * into a MethodCallImpl. The MethodCall overload then runs the plugin and turns its result into a
 * success or failure callback to the calling view.
 */
package com.brightcove.android.api;

import android.content.Intent;

import com.brightcove.android.Command;
import com.brightcove.android.util.Logger;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import org.json.JSONObject;

/**
 * Plugin manager. Properly initialize plugins and dispatch JavaScript commands to
 * plugins.
 */
public class PluginManager {
	private static Logger sLogger = new Logger(PluginManager.class);
	/**
	 * Built once by loadPlugins and never changed afterwards; a plugin whose creation failed has
	 * no entry.
	 */
	ImmutableMap<String, Plugin> cordovaPlugins;
	PluginFactory pluginFactory;
	PluginContext appContext;
	
	@Inject
	public PluginManager(PluginContext app, ImmutableSet<PluginDescriptor> pluginDescriptors, 
			PluginFactory pluginFactory) {
		this.pluginFactory = pluginFactory;
		this.appContext = app;
		loadPlugins(pluginDescriptors);
	}
	
	Plugin getPlugin(String pluginName) {
		return cordovaPlugins.get(pluginName);
	}
	
	public void onResume() {
		// Unlike onNewIntent, an exception from one plugin here ends the loop and skips the
		// remaining plugins.
		for (Plugin plugin: cordovaPlugins.values()) {
			plugin.onResume();
		}
	}
	
	public void onPause() {
		for (Plugin plugin: cordovaPlugins.values()) {
			plugin.onPause();
		}
	}
	
	/**
	 * Load a plugin 
	 * @param pluginURI
	 * @param pluginClassName
	 * @return The plugin, or null if loading failed
	 */
	private Plugin loadPlugin(String pluginURI, String pluginClassName) {
		return pluginFactory.create(pluginURI, pluginClassName);
	}
	
	/**
	 * Initialize all plugins 
	 */
	private void loadPlugins(ImmutableSet<PluginDescriptor> descriptors) {
		ImmutableMap.Builder<String, Plugin> builder = ImmutableMap.builder();
		for (PluginDescriptor descriptor: descriptors) {
			Plugin plugin = loadPlugin(descriptor.pluginURI, descriptor.pluginObjectClass);
			if (plugin != null) {
				// ImmutableMap.Builder rejects duplicate keys at build(), so two descriptors with
				// the same URI but different classes make construction throw.
				builder.put(descriptor.pluginURI, plugin);
			} else {
				sLogger.e("Plugin %s will not be working, but other plugins should still work.", 
						descriptor);
			}
		}
		cordovaPlugins = builder.build();
	}
	
	/**
	 * Call a plugin
	 * @param command  The command to be executed
	 * @throws Exception 
	 */
	public void exec(Command command) throws Exception {
		String uri = (String) command.getOption("uri");
		// An unknown uri is only logged, and no failure callback reaches the JavaScript side.
		Plugin plugin = cordovaPlugins.get(uri);
		if (plugin != null) {
			String methodName = (String) command.getOption("method");
			JSONObject options = (JSONObject) command.getOption("options");
			MethodCall methodCall = new MethodCallImpl(command.getViewIndex(), plugin,
					methodName, command.getSuccessCallbackId(),
					command.getFailureCallbackId(), options);
			exec(methodCall);
		} else {
			sLogger.e("Can not find Plugin: %s", uri);
		}
		
	}
	
	/**
	 * Call a plugin
	 * @param methodCall
	 * @throws Exception 
	 */
	public void exec(MethodCall methodCall) throws Exception {
		// Exceptions thrown by the plugin propagate to the caller of exec.
		MethodCallResult result = methodCall.getPlugin().execute(methodCall);
		if (result == null) {
			sLogger.i("Plugin %s execute result is null", methodCall.getPlugin());
		} else {
			MethodCallResult.Status status = result.getStatus();
			// NO_RESULT dispatches no callback at all.
			if (MethodCallResult.Status.NO_RESULT == status) {
				// Nothing
			} else if (MethodCallResult.Status.SUCCESS == status) {
				sLogger.d("PluginResult: %s", result);
				appContext.dispatchCallback(methodCall.getSuccessCallbackId(), 
						result.getResult(), methodCall.getIndexOfMethodCaller()); 
			} else {
				sLogger.d("PluginResult: %s", result);
				appContext.dispatchCallback(methodCall.getFailuareCallbackId(), 
						result.getResult(), methodCall.getIndexOfMethodCaller());
			}
		}
	}

    /**
     * Pushes a new Intent passed to the activity's onNewIntent to registered plugins.
     * @param intent
     */
    public void onNewIntent(final Intent intent) {
        for (Plugin plugin: cordovaPlugins.values()) {
            try {
                // Each plugin's exception is swallowed so one failing plugin does not stop the
                // rest from receiving the intent.
                plugin.onNewIntent(intent);
            } catch (Throwable t) {
                // Just continue
            }
        }
    }
}
