package com.brightcove.android.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The context for a plugin to interact with core APIs and other plugins.
 */
public interface PluginContext {
	
	/**
	 * Evaluate a JavaScript code in the given WebView
	 * 
	 * @param jsCode
	 *            The JavaScript code
	 * @param viewIndex
	 *            The WebView to which the code should be dispatched
	 */
	public void dispatchJavaScript(String jsCode, Integer viewIndex);
	
	
	/**
	 * Evaluate a JavaScript code in the current WebView
	 * 
	 * @param jsCode
	 *            The JavaScript code
	 */
	public void dispatchJavaScript(String jsCode);
	
	/**
	 * Dispatch a callback in the JavaScript
	 * @param callbackId  The id of the callback
	 * @param parameter  The parameter of the callback method
	 * @param viewIndex The view index to which the callback should be dispatched
	 */
	public void dispatchCallback(String callbackId, JSONObject parameter, 
			Integer viewIndex);
	
	/**
	 * The WebView index that the dispatch methods without a viewIndex argument target.
	 */
	public int getCurrentViewIndex();
	
	/**
	 * Dispatch a callback in the JavaScript of the current view
	 * @param callbackId  The id of the callback
	 * @param parameter  The parameter of the callback method
	 */
	public void dispatchCallback(String callbackId, JSONObject parameter);
	/**
	 * Dispatch an event to the given WebView
	 * @param eventName
	 * @param eventData
	 * @param viewIndex
	 */
	public void dispatchEvent(String eventName, JSONObject eventData, 
			Integer viewIndex);
	
	/**
	 * Dispatch an event to the current WebView
	 * @param eventName
	 * @param eventData
	 */
	public void dispatchEvent(String eventName, JSONObject eventData);
	
	/**
	 * Invokes an activity for result with given intent
	 * @param call
	 * @param intent
	 * @param requestCode
	 */
	public void startActivityForResult(MethodCall call, Intent intent, int requestCode);
	
	/**
	 * Start an activity
	 * 
	 * @param intent  The intent for the activity
	 */
	public void startActivity(Intent intent);

	/**
     * Open an Input stream to a file specified in the Uri.
     *
     * @param uri
     * @return The opened stream
	 * @throws IOException 
     */
    public InputStream openInputStream(Uri uri) throws IOException;

    /**
     * Queried on each call through the implementation. Nothing is stored here.
     */
    public boolean externalStorageWritable();
    
    /**
     * Free space on external storage, as reported by the implementation.
     */
    public long availableSpaceOnExternalStorage();
    
    /**
     * An application context, not the activity, so it can be held beyond the hosting activity's
     * lifetime.
     */
    public Context getApplicationContext();

	/**
	 * The intent that started the hosting activity. Later intents reach plugins through
	 * Plugin.onNewIntent instead.
	 */
	public Intent getIntent();
	
}
