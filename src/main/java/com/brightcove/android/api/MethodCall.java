package com.brightcove.android.api;

/**
 * Describes one JavaScript command routed to a plugin: the target plugin, method, callback ids and
 * options. It also carries a per-call string map. The same object is handed back to
 * onActivityResult, so plugins can keep state in it across startActivityForResult.
 */
public interface MethodCall {
	/**
	 * 
	 * @return The index of the WebView which sent this command
	 */
	int getIndexOfMethodCaller();
	
	/**
	 * 
	 * @return The method name 
	 */
	String getMethodName();
	
	/**
	 * 
	 * @return The success callback Id
	 */
	String getSuccessCallbackId();
	
	/**
	 * 
	 * @return The failure callback Id
	 */
	String getFailuareCallbackId();
	
	/**
	 * 
	 * @param optionName The name of the option
	 * @return The value of the option
	 * @throws IllegalArgumentException if the option is required and not present.
	 */
	<T> T getOptions(String optionName) throws IllegalArgumentException;
	
	/**
	 * 
	 * @param optionName The name of the option
	 * @param defaultValue The default value
	 * @return The value of the option
	 */
	<T> T getOptions(String optionName, T defaultValue);
	
	/**
	 * 
	 * @param optionName The name of the option
	 * @return true if the option is present, false otherwise.
	 */
	boolean hasOption(String optionName);
	
	/**
	 * Gets the plugin object to which this command goes
	 * @return The plugin object
	 */
	Plugin getPlugin();
	
	/**
	 * Store a key-value pair carried with this call.
	 * @param key
	 * @param object
	 */
	void setData(String key, String object);
	
	/**
	 * Get a value carried with this call.
	 * @param key
	 * @return The stored value, or null if none
	 */
	String getData(String key);
	
}
