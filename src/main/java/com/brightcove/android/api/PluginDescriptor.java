/*
 * Names a plugin URI and the class to instantiate for it. Equality and hash use both fields, so
 * two descriptors match only when URI and class both match. Both fields must be non-null for
 * hashCode and equals to work.
 */
package com.brightcove.android.api;

/**
 * Describes a plugin required by the application
 */
public class PluginDescriptor {
	public final String pluginURI;
	public final String pluginObjectClass;
	
	public PluginDescriptor(String pluginURI, String pluginObjectClass) {
		this.pluginURI = pluginURI;
		this.pluginObjectClass = pluginObjectClass;
	}
	
	@Override
	public int hashCode() {
		return pluginURI.hashCode() * 13 + pluginObjectClass.hashCode();
	}
	
	@Override
	public boolean equals(Object pd) {
		boolean equal = false;
		if (pd instanceof PluginDescriptor) {
			PluginDescriptor that = (PluginDescriptor) pd;
			equal  = pluginURI.equals(that.pluginURI) 
					&& pluginObjectClass.equals(that.pluginObjectClass);
		}
		return equal;
	}
	
	@Override
	public String toString() {
		return pluginURI + " => " + pluginObjectClass;
	}
}
