/*
 * Connects plugins to the host KatamaDroid. JavaScript, callbacks and events are posted to the
 * host's Handler and run against its view stack, and callback and event payloads are wrapped as
 * {"result": data}. Launching an activity for result records the originating MethodCall under its
 * request code. When handleActivityResult receives the result, it removes that call and runs the
 * owning plugin's onActivityResult in an AsyncTask. The remaining methods pass storage, content
 * and intent queries to the host or to a StatFSHelper.
 */
package com.brightcove.android.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.brightcove.android.ActivityResultHandler;
import com.brightcove.android.KatamaDroid;
import com.brightcove.android.StatFSHelper;
import com.brightcove.android.util.Logger;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application context implementation
 */
public class PluginContextImpl implements PluginContext, ActivityResultHandler {
	
	private static final Logger sLogger = new Logger(PluginContextImpl.class);
	private final KatamaDroid katamaDroid;
	private final Handler handler;
	/**
	 * Maps each request code to its pending MethodCall; startActivityForResult adds entries and
	 * handleActivityResult removes them.
	 */
	private Map<Integer, MethodCall> requestCodeMap;
	StatFSHelper mFSHelper = new  StatFSHelper();

	@Inject
	public PluginContextImpl(KatamaDroid katama) {
		this.katamaDroid = katama;
		this.handler = katama.getHandler();
		requestCodeMap = Maps.newTreeMap();
	}
	

	@Override
	public int getCurrentViewIndex() {
		return katamaDroid.getCurrentViewIndex();
	}
	
	private KatamaDroid getKatamaDroid() {
		return katamaDroid;
	}

	@Override
	public void dispatchJavaScript(final String jsCode,
			final Integer viewIndex) {
		// Posting runs the work on the Handler's thread rather than the caller's; viewIndex is
		// captured when posted, not when run.
		handler.post(new Runnable() {
			@Override
			public void run() {
				getKatamaDroid().getViewStack().dispatchJS(jsCode, viewIndex);
			}
		});
		
	}
	
	@Override
	public void dispatchJavaScript(String jsCode) {
		// The current index is read at call time, so the script targets that view even if the
		// current view changes before the post runs.
		dispatchJavaScript(jsCode, getCurrentViewIndex());
	}


	@Override
	public void dispatchCallback(final String callbackId,
			final JSONObject data) {
		dispatchCallback(callbackId, data, getCurrentViewIndex());
	}


	@Override
	public void dispatchCallback(final String callbackId,
			final JSONObject data, final Integer viewIndex) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Example: data {"id":5} reaches the view as the string {"result":{"id":5}}.
				JSONObject returnedObj = wrapIntoResult(data);
				getKatamaDroid().getViewStack().dispatchCallback(callbackId, returnedObj.toString(), 
						viewIndex);
			}
		});
		
	}

	@Override
	public void dispatchEvent(final String eventName,
			final JSONObject data) {
		dispatchEvent(eventName, data, getCurrentViewIndex());		
	}


	@Override
	public void dispatchEvent(final String eventName,
			final JSONObject data, final Integer viewIndex) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject returnedObj = wrapIntoResult(data);
				getKatamaDroid().getViewStack().dispatchEvent(eventName, returnedObj.toString(), 
						viewIndex);
			}
		});
		
	}

	/**
	 * Add the MethodCall object to a map for later retrieval upon
	 * the activity result.
	 */
	@Override
	public void startActivityForResult(MethodCall call, Intent intent,
			int requestCode) {
		// A reused code replaces the earlier pending call, which is logged and no longer receives
		// a result.
		if (requestCodeMap.containsKey(requestCode)) {
			sLogger.w("Dupicate request code: %s, plugin: %s", requestCode, requestCodeMap.remove(requestCode));
		}
		// Stored before launching so the entry exists when handleActivityResult looks it up.
		requestCodeMap.put(requestCode, call);
		katamaDroid.startActivityForResult(this, intent, requestCode);
	}

	@Override
	public void startActivity(Intent intent) {
		katamaDroid.startActivity(intent);
	}
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// An unknown or already handled request code throws IllegalStateException instead of being
		// ignored.
		if (requestCodeMap.containsKey(requestCode)) {
			MethodCall call = requestCodeMap.remove(requestCode);
			ActivityResultHandlerTask task = new ActivityResultHandlerTask(
					requestCode, resultCode,call, data);
			// The plugin's onActivityResult runs on the AsyncTask background thread, off the main
			// thread.
			task.execute();
		} else {
			throw new IllegalStateException("Can not find the method call for request code:"
					+ requestCode);
		}		
	}
	
	public class ActivityResultHandlerTask extends
			AsyncTask<Object, Void, String> {
		final int requestCode;
		final int resultCode;
		final MethodCall call;
		final Intent intent;

		public ActivityResultHandlerTask(int requestCode, int resultCode,
				MethodCall call, Intent intent) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.call = call;
			this.intent = intent;
		}

		@Override
		protected String doInBackground(Object... params) {
			try {
				call.getPlugin().onActivityResult(requestCode,
						resultCode, intent, call);
			} catch (Throwable t) {
				sLogger.e(t,
						"Error handling activity result: %s ", t.getMessage());
			}
			return null;
		}
	}

	@Override
	public InputStream openInputStream(Uri uri) throws IOException {
		InputStream inputStream = null;
        try {
        	// If the content resolver reports FileNotFoundException, the whole Uri string is
        	// opened as a file path, and a failure there propagates as the method's IOException.
        	inputStream = katamaDroid.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
        	// Fall back to treating the Uri as a plain file path
        	inputStream = new FileInputStream(new File(uri.toString()));
        }
		return inputStream;
	}

	private JSONObject wrapIntoResult(JSONObject data) {
		JSONObject returnedObj = new JSONObject();
		try {
			// org.json drops a key whose value is null, so a null payload reaches the view as {}.
			returnedObj.put("result", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnedObj;
	}


	/* (non-Javadoc)
	 * @see com.brightcove.android.api.PluginContext#externalStorageWritable()
	 */
	@Override
	public boolean externalStorageWritable() {
		return katamaDroid.externalStorageWritable();
	}

	/* (non-Javadoc)
	 * @see com.brightcove.android.api.PluginContext#availableSpaceOnExternalStorage()
	 */
	@Override
	public long availableSpaceOnExternalStorage() {
		return mFSHelper.availableSpaceOnExternalStorage();
	}

	@Override
	public Context getApplicationContext() {
		return katamaDroid.getApplicationContext();
	}
	
	@Override
	public Intent getIntent() {
		return katamaDroid.getIntent();
	}
}
