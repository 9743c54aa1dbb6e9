package com.brightcove.plugins.mediaupload;

import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import com.brightcove.android.api.PluginContext;
import com.brightcove.android.util.IOUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one file as a multipart/form-data POST and reports through the MediaUpload:complete,
 * progress and error events rather than callbacks.
 */
public class UploadHelper {

    private static final String LOG_TAG = "MediaUpload";

    private PluginContext appContext;

    private static final String EVENT_COMPLETE = "MediaUpload:complete";
    private static final String EVENT_ERROR = "MediaUpload:error";
    private static final String EVENT_PROGRESS = "MediaUpload:progress";
    private final String LINE_END = "\r\n";
    private final String TWO_HYPHENS = "--";
    /**
     * Each part starts with TWO_HYPHENS + BOUNDARY, and the body ends with
     * TWO_HYPHENS + BOUNDARY + TWO_HYPHENS. The Content-Type header carries BOUNDARY without the
     * dashes, so the two must stay in sync.
     */
    private final String BOUNDARY = "*****com.brightcove.formBoundary";
    private static final int MAX_BUFFER_SIZE = 16 * 1024; // in bytes

    public UploadHelper(PluginContext context) {
        appContext = context;
    }

    /**
     * Uploads a file to a given server using the given parameters
     *
     * @param uri The URI of the resource to upload
     * @param server The server's URL to upload to
     * @param mimeType The file's MIME type
     * @param baseFileName The file name to use
     * @param key The form field name for the file
     * @param httpParams A JSONObject containing the additional parameters which needs to pass with the URL
     * @param successEvent the success callback id
     * @param errorEvent the failure callback id
     */
    public void uploadFromUri(Uri uri, String server, String mimeType, String baseFileName, String key, JSONObject httpParams,
        String successEvent, String errorEvent) {
        Log.d(LOG_TAG, "fileName:" + baseFileName);
        InputStream is = null;
        try {
            is = appContext.openInputStream(uri);
            // The whole upload runs before this returns, and the stream is closed only after the
            // request finishes. A failure to open the URI becomes an error event.
            uploadFromUri(is, server, key, baseFileName, mimeType, httpParams, successEvent, errorEvent);
        }catch (IOException e) {
            // Notify the error handler that there has been an error
            appContext.dispatchEvent(EVENT_ERROR, createErrorJSON(e.getMessage()), null);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private void uploadFromUri(InputStream fileInputStream, String upLoadServerUrl, String key, String fileName, String mimeType, JSONObject httpParams, String successEvent, String errorEvent) {

        DataOutputStream dos = null;
        try {

            HttpURLConnection conn = createConnection(upLoadServerUrl);

            dos = new DataOutputStream(conn.getOutputStream());

            //write the file metadata and the file itself to the connection
            writeFileMetaData(key, fileName, mimeType, httpParams, dos);

            // available() at the start is taken as the total reported in progress events.
            int total = fileInputStream.available();
            Log.d(LOG_TAG, "available: " + total);
            // available() may be 0 before the end, so reads ask for a whole buffer until -1.
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            int bytesRead = fileInputStream.read(buffer, 0, MAX_BUFFER_SIZE);
            int progress = bytesRead; // The amount of data uploaded so far
            int send = 0; // The progress update counter

            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bytesRead = fileInputStream.read(buffer, 0, MAX_BUFFER_SIZE);

                // Update progress
                progress += Math.max(bytesRead, 0);

                Log.d(LOG_TAG, "read " + progress + " of " + total);
                // Only notify clients after certain amount of progress events
                if (send % 20 == 0) {
                    // Fires on the 1st, 21st, 41st and later chunks. With full 16 KiB chunks that
                    // is about every 320 KiB (20 × 16384 = 327,680 bytes).
                    fireProgressEvent(total, progress);
                }
                send++;
            }

            // The file content ends with CRLF before the closing delimiter.
            dos.writeBytes(LINE_END);
            dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);

            // flush output buffer
            dos.flush();

            int responseCode = conn.getResponseCode();
            // Only 200 counts as success; any other code, including other 2xx codes, goes to the
            // error event with the response body.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                String response = readResponse(conn, false);
                fireCompleteEvent(total, progress, response);
            } else {
                String response = readResponse(conn, true);
                // Upload Error
                fireErrorEvent("Response: "+ responseCode + ", " +response);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            fireErrorEvent(e.getMessage());
        } finally {
            IOUtils.closeQuietly(dos);
        }

    }

    private String readResponse(HttpURLConnection conn, boolean errorResponse) throws IOException {

        InputStream is = null;
        try {
            if (errorResponse) {
                is = conn.getErrorStream();
            } else {
                is = conn.getInputStream();
            }

            // getErrorStream can return null when the server sent no body.
            if (is == null) {
                return "No error response";
            }

            return IOUtils.toString(is);

        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private void writeFileMetaData(String key, String fileName,
            String mimeType, JSONObject httpParams, DataOutputStream dos)
            throws IOException {

        //write the additional params if any
        try {
            // Each param becomes its own form field ahead of the file part, with its value written
            // via toString(). Names and values go out as UTF-8.
            Iterator<String> keys = httpParams.keys();
            while (keys.hasNext()) {
                String jsonKey = keys.next();
                String value = httpParams.get(jsonKey).toString();

                dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                dos.write(("Content-Disposition: form-data; name=\"" + jsonKey + "\"; ").getBytes(StandardCharsets.UTF_8));
                dos.writeBytes(LINE_END);
                dos.writeBytes(LINE_END);
                dos.write(value.getBytes(StandardCharsets.UTF_8));
                dos.writeBytes(LINE_END);
            }
        } catch (JSONException e) {
            // Ignore - don't add params
            Log.e(LOG_TAG, "JSONException", e);
        }

        // write file meta data to outputStream
        dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
        // The field and file names are written as-is, in UTF-8, inside the quotes.
        dos.write(("Content-Disposition: form-data; name=\"" + key + "\";filename=\"" + fileName + "\"" + LINE_END)
                .getBytes(StandardCharsets.UTF_8));
        dos.writeBytes("Content-Type: " + mimeType + LINE_END);
        dos.writeBytes(LINE_END);

    }

    private HttpURLConnection createConnection(String upLoadServerUrl) throws MalformedURLException, IOException,
            ProtocolException {
        Log.i(LOG_TAG, "serverURL: " + upLoadServerUrl);
        // create a url connection object
        URL url = new URL(upLoadServerUrl);
        // create a connection using the url object
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // Cookies the WebView holds for this URL are attached so the upload carries the page's
        // session.
        CookieManager cm = CookieManager.getInstance();
        String cookie = cm.getCookie(upLoadServerUrl);

        // Allow Inputs & Outputs
        conn.setDoInput(true);
        // Required before getOutputStream can send a request body.
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // Sends the body as it is written instead of buffering it all first.
        conn.setChunkedStreamingMode(MAX_BUFFER_SIZE);
        // Set HTTP method to POST
        conn.setRequestMethod("POST");

        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

        if (cookie != null && cookie.length() != 0) {
            conn.setRequestProperty("Cookie", cookie);
        }

        conn.setRequestProperty("Accept", "*/*");
        return conn;

    }

    /**
     * Sends the server response of a completed upload to the clients
     *
     * @param total the expected number of bytes
     * @param progress the number of bytes read
     * @param response the server response
     */
    private void fireCompleteEvent(int total, int progress, String response) {
        JSONObject result = new JSONObject();
        try {
            JSONObject info = new JSONObject();
            info.put("response", response);
            result.put("info", info);
        } catch (Exception e) {
            // Ignore
        }
    appContext.dispatchEvent(EVENT_COMPLETE, result, null);
    }

    /**
     * Sends the upload progress amount to the clients
     *
     * @param total the expected number of bytes
     * @param prog the number of bytes read so far
     */
    private void fireProgressEvent(int total, int prog) {
        JSONObject data = new JSONObject();
        try {
            JSONObject info = new JSONObject();
            info.put("progress", prog);
            info.put("expected", total);
            data.put("info", info);
        } catch (Exception e) {
            // Ignore
        }
        appContext.dispatchEvent(EVENT_PROGRESS, data, null);
    }

    /**
     * Sends an error message to the clients
     *
     * @param errorMsg the error message
     */
    private void fireErrorEvent(String errorMsg) {
        JSONObject data = new JSONObject();
        try {
            JSONObject info = new JSONObject();
            info.put("error", errorMsg);
            data.put("info", info);
        } catch (Exception e) {
            // Ignore
        }
        appContext.dispatchEvent(EVENT_ERROR, data, null);
    }

    /**
     * Never returns null; on failure an empty object is dispatched.
     */
    private JSONObject createErrorJSON(String errorMessage) {
        JSONObject object;
        try {
            object = new JSONObject().put("error", errorMessage);
        } catch (Exception e) {
            object = new JSONObject();
        }
        return object;
    }
}
