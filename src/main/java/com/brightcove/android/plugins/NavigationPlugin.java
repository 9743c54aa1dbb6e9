/*
 * Handles the navigation commands GoBack, NavigateToView and OpenURI, and relays the device back
 * button to the page. initialize() registers this plugin with the context as its back-button
 * listener. Each press then becomes a "backbuttonpressed" event on the current view of the view
 * stack. GoBack and NavigateToView also act on that view stack, while OpenURI starts an Android
 * activity.
 */
package com.brightcove.android.plugins;

import android.content.Intent;

import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.KatamaDroid;
import com.brightcove.android.util.IntentUtil;
import com.brightcove.android.util.Logger;

import org.json.JSONException;

public class NavigationPlugin extends BaseInternalPlugin implements KatamaDroid.GoBackButtonListener {

	private static final String GO_BACK_EVENT = "backbuttonpressed";

	private static final String COMMAND_GOBACK = "GoBack";
	private static final String NAVIGATE_TO_VIEW = "NavigateToView";
	private static final String OPEN_URI = "OpenURI";
	
	private static final Logger sLogger = new Logger(NavigationPlugin.class);
	
	@Override
    public void initialize() {
		// Done in initialize(), so back-button presses reach onGoBackButtonPressed once the plugin
		// is loaded.
		getContext().setGoBackButtonListener(this);
	}

	@Override
	public CommandResult exec(Command pCommand) throws Exception {
		sLogger.d("exec()");
		CommandResult result = null;
		if(pCommand.getAction().equalsIgnoreCase(COMMAND_GOBACK)) {
			result = goBack(pCommand);
		}
		else if(pCommand.getAction().equalsIgnoreCase(NAVIGATE_TO_VIEW)) {
			result = navigateToView(pCommand);
		}
		else if(pCommand.getAction().equalsIgnoreCase(OPEN_URI)) {
			result = openURI(pCommand);
		}
		else {
			throw new IllegalArgumentException("Command not supported:" + pCommand.getAction());
		}
		
		return result;
	}


	/**
     * Open the URI in a Web browser.
     * 
     * @category Devices>Navigations
     * 
     * 
     * [Command:OpenURI]
     * description=Open a URI, either locally or remotely.  If the modalWebBrowser 
     * is specified, force the URI to be opened in modal Web View. Otherwise use the system
     * default opening mechanism, which could be a local handler (e.g. phone dialer etc) or in
     * the Web Browser.
     * parameter=uri,String,The URI to be opened.  
     * parameter=modalWebBrowser,boolean,OPTIONAL Whether or not to show the Web content in
     * a modal Web View, default is false, which causes the URI to be opened with the device's 
     * default opening mechanism. If true, a modal web view will be used to display the Web content.
     * [/Command:OpenURI]
	 */
	CommandResult openURI(Command pCommand) {
		
		//All parameters are required.
		final String url = (String) pCommand.getOption("uri");
		
		// Defaults to false, which hands the URI to the system through the native-web intent.
		boolean modalWebView = pCommand.getOption("modalWebBrowser", false);
		if(modalWebView) {
		    // The modal web view gets the activity's current requested orientation, so opening it
		    // keeps that orientation setting.
		    Intent intent = IntentUtil.createIntentForModalWebView(getContext(), url, getContext().getRequestedOrientation());
	        getContext().startActivity(intent);
		}
		else {
			Intent intent = IntentUtil.createIntentForNativeWeb(url);
			getContext().startActivity(intent);
		}
		
	    // Returns right after the activity starts; nothing reports when it closes.
	    return new CommandResult();
	}
	
	/**
     * @details
     * [Command:NavigateToView]
     * description=Navigate to utility view with given uri and optionally id of the
     * layer the uri will load
     * parameter=uri,STRING,Utility view URI
     * parameter=fragmentID,OPTIONAL, "STRING",A string referencing a part of the data pane to update 
     * if the data URI is a JSON rule set.
     * [/Command:NavigateToView]
     */
	CommandResult navigateToView(Command pCommand) throws JSONException {
		String uri = (String) pCommand.getOption("uri");
		// Without fragmentID, null is passed to the view stack.
		String fragment = pCommand.getOption("fragmentID", null);
		sLogger.d("navigateToView(), uri=%s, fragment=%s", uri, fragment);
		getViewStack().navigateToView(uri, fragment);
		return new CommandResult();
	}
	
	/**
	 * @category Navigations
	 * 
	 * [Command:GoBack]
     * description=Go back to the previous view.
     * [/Command:GoBack]
	 */
	CommandResult goBack(Command pCommand) {
		getViewStack().goBack();
		// Replies with a fixed string once the view stack has been asked to go back.
		return new CommandResult().setResult("Good!");
	}
	
	@Override
	public void onGoBackButtonPressed() {
		// Only dispatches an event; what happens next is up to the page in the current view.
		getViewStack().getCurrentView().dispatchEvent(GO_BACK_EVENT);
	}
}
