/*
 * Wraps the Apache HttpClient for simple requests: finding where a url redirects, a GET with a
 * caller's context, a POST, and fetching a body. Each call builds a fresh DefaultHttpClient
 * through createClient, which can install a strategy that refuses every redirect.
 * findRedirectedUrl uses that non-following client and walks the Location headers itself. post and
 * fetchString let the client follow redirects and read the body as UTF-8 through toString.
 */
package com.brightcove.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Helpers for plain HTTP requests.
 */
public class HttpUtil {

    private static final Logger sLogger = new Logger(HttpUtil.class);

    /**
     * The most hops findRedirectedUrl walks before giving up.
     */
    private static final int MAX_REDIRECTS = 10;

    /**
     * Follows the redirects of the given url and returns the final url, or the url itself when
     * it is not redirected.
     */
    public static String findRedirectedUrl(String url) throws ClientProtocolException, IOException {
        // Redirects are followed by hand here, so the client must not follow them itself.
        // Otherwise every response would already be the final one.
        DefaultHttpClient client = createClient(false);
        try {
            String current = url;
            for (int i = 0; i < MAX_REDIRECTS; i++) {
                HttpGet get = new HttpGet(current);
                HttpResponse resp = client.execute(get);
                int status = getHttpStatusCode(resp);
                Header location = resp.getFirstHeader("Location");
                // Aborting drops the connection without reading the body. Only the status and the
                // Location header, both already read, are needed.
                get.abort();
                // The walk stops at the current url on any non-redirect status, such as 200 or
                // 404, and on a redirect status that has no Location header.
                if (!isRedirect(status) || location == null) {
                    return current;
                }
                current = new URL(new URL(current), location.getValue()).toString();
                sLogger.d("Redirected to %s", current);
            }
            // Reached after ten redirects in a row, for example a loop between two urls.
            throw new ClientProtocolException("Too many redirects for " + url);
        } finally {
            // Shutting down the connection manager closes this client's connections on every exit,
            // including the throw above.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Executes a GET request with the given context. Redirects are not followed when
     * followRedirects is false.
     */
    public static HttpResponse makeGetRequest(String url, HttpContext context, Boolean followRedirects)
            throws ClientProtocolException, IOException {
        // A null followRedirects throws NullPointerException on unboxing. The response body is
        // left for the caller to read or release.
        DefaultHttpClient client = createClient(followRedirects.booleanValue());
        return client.execute(new HttpGet(url), context);
    }

    public static int getHttpStatusCode(HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }

    public static InputStream getEntityContent(HttpResponse response) throws IOException {
        return response.getEntity().getContent();
    }

    /**
     * Adds the header to the list, creating the list when it is null.
     */
    public static List<Header> addHeader(List<Header> headers, Header header) {
        if (headers == null) {
            headers = new ArrayList<Header>();
        }
        headers.add(header);
        return headers;
    }

    /**
     * Posts the data (UTF-8) with the given headers and returns the response body.
     */
    public static String post(String url, String data, List<Header> headers)
            throws ClientProtocolException, IOException {
        HttpPost post = new HttpPost(url);
        // The data is sent as UTF-8 text. A null header list adds no headers.
        post.setEntity(new StringEntity(data, "UTF-8"));
        addHeaders(post, headers);
        HttpResponse resp = createClient(true).execute(post);
        // The status is never checked, so an error body comes back just like a success body.
        return toString(resp.getEntity());
    }

    /**
     * Fetches the body of the given url. A status other than 200 throws an
     * HttpResponseException.
     */
    public static String fetchString(String url, List<Header> headers)
            throws ClientProtocolException, IOException {
        HttpGet get = new HttpGet(url);
        addHeaders(get, headers);
        HttpResponse resp = createClient(true).execute(get);
        int status = getHttpStatusCode(resp);
        if (status != HttpStatus.SC_OK) {
            // The body is consumed before throwing so that its connection is released.
            EntityUtils.consume(resp.getEntity());
            throw new HttpResponseException(status, "HTTP status " + status + " for " + url);
        }
        return toString(resp.getEntity());
    }

    private static DefaultHttpClient createClient(boolean followRedirects) {
        DefaultHttpClient client = new DefaultHttpClient();
        if (!followRedirects) {
            // Returning false for every response makes the client hand back 3xx responses
            // unchanged.
            client.setRedirectStrategy(new DefaultRedirectStrategy() {
                @Override
                public boolean isRedirected(HttpRequest request, HttpResponse response,
                        HttpContext context) throws ProtocolException {
                    return false;
                }
            });
        }
        return client;
    }

    private static void addHeaders(HttpUriRequest request, List<Header> headers) {
        if (headers != null) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }
    }

    private static boolean isRedirect(int status) {
        // Only these five statuses count as redirects; 300 and 304 do not.
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    private static String toString(HttpEntity entity) throws IOException {
        // A response with no entity reads as "" instead of failing.
        return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
    }
}
