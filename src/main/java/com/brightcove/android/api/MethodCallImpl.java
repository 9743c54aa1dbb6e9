/*
 * Holds one plugin invocation sent from a WebView: the calling view's index, the target plugin,
 * the method name, the success and failure callback ids and a JSON options object. Options are
 * read straight from that object with an unchecked cast, so the caller decides the type. A side
 * map carries string values attached to the call while it is being handled.
 */
package com.brightcove.android.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MethodCallImpl implements MethodCall {
	private final int methodCallerIndex;
	private final String methodName;
	private final String successCallbackId;
	private final String errorCallbackId;
	private final JSONObject options;
	/**
	 * Starts empty for each call; setData overwrites a repeated key and getData returns null for a
	 * key never set.
	 */
	private final Map<String, String> data;
	private Plugin plugin;

	public MethodCallImpl(int methodCallerIndex, Plugin plugin, String methodName,
			String successCallbackId, String errorCallbackId, JSONObject options) {
		this.plugin = plugin;
		this.methodCallerIndex = methodCallerIndex;
		this.methodName = methodName;
		this.successCallbackId = successCallbackId;
		this.errorCallbackId = errorCallbackId;
		this.options = options;
		this.data = new HashMap<String, String>();
	}

	@Override
	public int getIndexOfMethodCaller() {
		return methodCallerIndex;
	}

	@Override
	public String getMethodName() {
		return methodName;
	}

	@Override
	public String getSuccessCallbackId() {
		return successCallbackId;
	}

	@Override
	public String getFailuareCallbackId() {
		return errorCallbackId;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getOptions(String optionName) throws IllegalArgumentException {
		try {
			if (options.has(optionName)) {
				// The cast to T is unchecked, so a value of the wrong type fails only where the
				// caller uses it, as a ClassCastException.
				return (T) options.get(optionName);
			}
			// An absent option is an error here, while the two-argument overload returns a default
			// instead.
			throw new IllegalArgumentException("Required option "
					+ optionName + " is not found.");
		} catch (JSONException e) {
			throw new IllegalArgumentException("Error getting option: "
					+ optionName);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getOptions(String optionName, T defaultValue) {
		try {
			if (options.has(optionName)) {
				return (T) options.get(optionName);
			}
		} catch (JSONException e) {
		}
		// Reached when the option is absent or the JSON read fails; for example
		// getOptions("limit", 10) with no "limit" key returns 10.
		return defaultValue;
	}

	@Override
	public boolean hasOption(String optionName) {
		return options.has(optionName);
	}

	@Override
	public Plugin getPlugin() {
		return plugin;
	}

	@Override
	public void setData(String key, String object) {
		data.put(key, object);
	}

	@Override
	public String getData(String key) {
		return data.get(key);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer("{");
		buffer.append("method =>").append(methodName).append(", ");
		buffer.append("successCallbackId => ").append(successCallbackId)
				.append(", ");
		buffer.append("errorCallbackId => ").append(errorCallbackId)
				.append(", ");
		buffer.append("caller => ").append(methodCallerIndex).append(", ");
		buffer.append("optiosn => ").append(options.toString()).append("}");
		return buffer.toString();
	}
}
