/*
 * Hosts the configured external plugins. initialize() builds a PluginManager from the
 * PLUGIN_DESCRIPTORS app setting, a PluginFactory and a shared PluginContext. Afterwards every
 * command and the pause, resume and new-intent callbacks are forwarded to it. initialize() must
 * run before any of these, since they all use pluginManager.
 */
package com.brightcove.android.plugins;

import android.content.Intent;

import com.brightcove.android.AppConfig;
import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.api.PluginContext;
import com.brightcove.android.api.PluginContextImpl;
import com.brightcove.android.api.PluginDescriptor;
import com.brightcove.android.api.PluginFactory;
import com.brightcove.android.api.PluginManager;
import com.brightcove.android.util.Logger;
import com.google.common.collect.ImmutableSet;

public class ManagerPlugin extends BaseInternalPlugin {

	PluginManager pluginManager;

	private static final Logger sLogger = new Logger(ManagerPlugin.class);
	
    @Override
    public void initialize() {
        sLogger.i("initialize()");
        configPlugins();
    }
    
    @Override
    public CommandResult exec(Command command) throws Exception {
        sLogger.i("exec(), %s", command);
        // The manager handles the command and its reply, so exec itself returns null.
        pluginManager.exec(command);
        //All command, once in the ManagerPlugin is not supposed to be used as the result.
        return null;
    }
	
	private void configPlugins() {
		PluginContext pluginContext = new PluginContextImpl(getContext());
        // The factory and the manager are given the same PluginContext instance.
        PluginFactory pluginFactory = new PluginFactory(getContext(), pluginContext);
        ImmutableSet<PluginDescriptor> pluginDescriptors = getAppConfig().getProperty(AppConfig.PLUGIN_DESCRIPTORS);
        sLogger.d("PluginDescriptors: %s, %s", pluginDescriptors.size(), pluginDescriptors);
        pluginManager = new PluginManager(pluginContext, pluginDescriptors, pluginFactory);
	}
	
    // ====== callbacks
    @Override
    public void onPause() {
        pluginManager.onPause();
    }
    
    @Override
    public void onResume() {
        pluginManager.onResume();
    }
  
    /**
     * @category Android
     */
    @Override
    public void onNewIntent(Intent intent) {
        pluginManager.onNewIntent(intent);
    }
}
