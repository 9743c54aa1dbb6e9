package com.brightcove.android.api;

import android.app.Activity;
import android.content.Intent;

/**
 * Interface for all plugins.
 */
public interface Plugin {
	/**
	 * Initialize this plugin. This is called after all dependencies by this
	 * plugin has been injected.
	 */
	void initialize();

	/**
	 * Set the plugin context.
	 * 
	 * @param context
	 *            The plugin context, which provide interface to the core API
	 *            functions.
	 */
	void setContext(PluginContext context);

	/**
	 * Set the activity.
	 * 
	 * @param activity
	 *            The activity hosting this plugin.
	 */
	void setActivity(Activity activity);

	/**
	 * Sets the Plugin URI;
	 * 
	 * @param pluginURI
	 */
	void setPluginURI(String pluginURI);

	/**
	 * Execute a method call.
	 * 
	 * @param methodcall
	 *            The MethodCall object which specifies the method name and
	 *            arguments
	 * @return The result of execution
	 * @throws {@link java.lang.IllegalArgumentException} if the argument is
	 *         invalid.
	 */
	MethodCallResult execute(MethodCall methodcall)
			throws Exception;

	/**
	 * Delivers the result of startActivityForResult
	 * 
	 * @param requestCode
	 *            The request code on previous call to
	 *            PluginContext.startActivityForResult
	 * @param resultCode
	 *            The result code
	 * @param intent
	 *            The result
	 * @param methodCall
	 *            The MethodCall object which triggered the call to
	 *            startActivityForResult
	 */
	void onActivityResult(int requestCode, int resultCode, Intent intent,
			MethodCall methodCall);
	
	/**
	 * Called when the OnStart event comes from the Activity
	 */
	void onStart();

	/**
	 * Called when the OnPause event comes from the Activity
	 */
	void onPause();

	/**
	 * Called when the OnResume event comes from the Activity
	 */
	void onResume();
	
	/**
	 * Called when the OnStop event comes from the Activity
	 */
	void onStop();
	
	/**
	 * Called when the OnDestroy event comes from the Activity
	 */
	void onDestroy();

    /**
     * Pushes a new Intent passed to the activity's onNewIntent to registered plugins.
     */
    void onNewIntent(Intent intent);
}
