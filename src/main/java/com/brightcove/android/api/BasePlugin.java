package com.brightcove.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Base class for plugins, this class passes the context objects to the
 * implementation objects and implements common functions such as the
 * getApplicationContext() and getActivity().
 * 
 * Sub classes should implement 'execute' method
 */
public abstract class BasePlugin implements Plugin {
	/**
	 * Set through the Plugin setters. PluginFactory calls them before initialize(), so subclasses
	 * can use them in initialize() but not in their constructors.
	 */
	protected PluginContext pluginContext;
	protected Activity pluginActivity;
	protected String pluginURI;

	public BasePlugin() {
		super();
	}

	@Override
	public void initialize() {
		/* Nothing */
	}

	@Override
	public void setContext(PluginContext context) {
		pluginContext = context;
	}

	@Override
	public void setActivity(Activity activity) {
		this.pluginActivity = activity;
	}

	@Override
	public void setPluginURI(String pluginURI) {
		this.pluginURI = pluginURI;
	}

	protected String getPluginURI() {
		return pluginURI;
	}
	
	protected PluginContext getPluginContext() {
		return pluginContext;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data,
			MethodCall methodCall) {
		// Subclass to implement.
	}

	@Override
	public void onStart() {
		/* Nothing */
	}

	@Override
	public void onPause() {
		/* Nothing */
	}

	@Override
	public void onResume() {
		/* Nothing */
	}

	@Override
	public void onStop() {
		/* Nothing */
	}

	@Override
	public void onDestroy() {
		/* Nothing */
	}

	@Override
	public void onNewIntent(Intent intent) {
		/* Nothing */
	}

	public Context getApplicationContext() {
		// Throws NullPointerException if called before setContext, whereas getActivity just
		// returns null.
		return pluginContext.getApplicationContext();
	}

	public Activity getActivity() {
		return pluginActivity;
	}

	/**
	 * Narrows the interface's "throws Exception", so subclasses can only throw unchecked
	 * exceptions from execute.
	 */
	@Override
	abstract public MethodCallResult execute(MethodCall methodCall)
			throws IllegalArgumentException;
}
