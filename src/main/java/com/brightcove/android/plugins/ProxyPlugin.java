/*
 * Runs HTTP requests on behalf of the page: fetchContentsOfURL does a GET and returns the body as
 * a string, and postDataToURL sends a form-encoded POST. executeInBackground returns true, so
 * these blocking requests are asked to run off the calling thread. exec routes by action name, and
 * any other action throws IllegalArgumentException.
 */
package com.brightcove.android.plugins;

import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.util.HttpUtil;
import com.brightcove.android.util.JSONUtil;
import com.brightcove.android.util.Logger;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @details
 * The JavaScript side logic will determine if the current URL is local or remote using some
 * sort of "same origin policy".  If the URL is remote, and the server does not support CORS,
 * and the request is a simple fetchContentsOfURL, then we can use this proxy to handle
 * the server request.
 */
public class ProxyPlugin extends BaseInternalPlugin {
	private static final Logger sLogger = new Logger(ProxyPlugin.class);

	/**
	 * Instance field, but the requests below use HttpUtil's static methods.
	 */
	HttpUtil mHttpUtil = new HttpUtil();
	
	
	@Override
	public boolean executeInBackground() {
		return true;
	}
	/**
     * @category Proxy
     * 
     * [Command:fetchContentsOfURL]
     * description=Fetch contents as a string from the given URL.  If this URL is a remote URL, and the
     * server does not support CORS, then call this method to use the proxy to handle the request
     * from the server instead.
     * parameter=url,STRING,The URL to fetch the contents from.
     * return=string,STRING,Contents of the HTTP return from the given URL.
     * [/Command:fetchContentsOfURL]
     */
	@Override
	public CommandResult exec(Command pCommand) throws JSONException, ClientProtocolException, IOException {
		CommandResult result;
		sLogger.i("exec(), Command: " + pCommand);
		if (pCommand.getAction().equalsIgnoreCase("fetchContentsOfURL")) {
			result = fetchContentsOfURL(pCommand);
		} 
		else if(pCommand.getAction().equalsIgnoreCase("postDataToURL")) {
			result = postDataToURL(pCommand);
		}
		else {
			throw new IllegalArgumentException("Command not supported:" + pCommand.getAction());
		}
		
		return result;
	}
	
	public CommandResult postDataToURL(Command pCommand) throws JSONException, ClientProtocolException, IOException {
		String url = (String) pCommand.getOption("url");
        // Defaults to an empty string, which is posted as an empty body.
        Object data = pCommand.getOption("data", "");
        
        //if the data is a string already, use it
        String stringData = getPostData(data);
        // Optional headers from the page are turned into HTTP headers; the form content type is
        // then added to them.
        List<Header> headers = JSONUtil.toHttpHeaders(pCommand.getOption("headers", null));
        headers = HttpUtil.addHeader(headers, new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        String responseString = HttpUtil.post(url, stringData, headers);

        return new CommandResult().setResult(responseString);
	}
	
	/**
	 * A String is sent as is, and a JSONObject is encoded with JSONUtil.toURLEncodedString. Any
	 * other type, such as a JSONArray or a number, throws IllegalArgumentException.
	 */
	private String getPostData(Object data) throws JSONException {
		String stringData;
		if(data instanceof String) {
			stringData = (String) data;
		}
		else if(data instanceof JSONObject) {
			stringData = JSONUtil.toURLEncodedString((JSONObject) data);
		}
		else {
			throw new IllegalArgumentException("The data must be either a String or a JSONObject.");
		}
		return stringData;
	}
	
	public CommandResult fetchContentsOfURL(Command pCommand) throws JSONException, ClientProtocolException, IOException {
	    
        String url = (String) pCommand.getOption("url");
        
        if(url.startsWith("http://") || url.startsWith("https://")) {
            // No headers are passed to the GET.
            String responseString = HttpUtil.fetchString(url, null);
            return new CommandResult().setResult(responseString);
        }
        else {
            sLogger.w("Protocal is not supported: " + url);
            throw new IllegalArgumentException("Protocal not supported:" + url);
        }
	}
}
