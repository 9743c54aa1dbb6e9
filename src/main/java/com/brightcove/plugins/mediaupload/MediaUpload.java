package com.brightcove.plugins.mediaupload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.brightcove.android.api.BasePlugin;
import com.brightcove.android.api.MethodCall;
import com.brightcove.android.api.MethodCallResult;
import com.brightcove.android.api.MethodCallResult.Status;
import com.brightcove.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captures or picks media and uploads it. Capture and pick outcomes reach the page through the
 * call's callbacks, and the upload itself reports through UploadHelper events.
 */
public class MediaUpload extends BasePlugin {

    /**
     * The request codes derive from this tag: image capture uses its hashCode, and video and pick
     * use the next two integers, so the three stay distinct from each other.
     */
    private static final String LOG_TAG = "MediaUpload";

    /**
     * The method that will upload the media. Can be either capture a picture using the device camera or from the
     * device's library.
     */
    private static final String METHOD_UPLOAD_MEDIA = "uploadMedia";

    /**
     * The media source. The media can either be taken by the device's camera or from the device's media library.
     */
    private static final String OPTION_PHOTO_LIBRARY = "photoLibrary";

    /**
     * Indicates whether to use the camera as a source for the media
     */
    private static final String OPTION_CAMERA = "camera";

    /**
     * The data key that holds the path to the image captured from the camera
     */
    private static final String CAPTURED_IMAGE_PATH = "image_path";

    /**
     * The directory name for pictures under the root directory of the external storage
     */
    private static final String PICTURES_DIR = "Pictures";

    /**
     * The jpg file prefix. Used when saving pictures
     */
    private static final String JPEG_FILE_PREFIX = "IMG_";

    /**
     * The request code for capturing an image
     */
    private static final int REQUEST_CODE_CAPTURE_IMAGE = LOG_TAG.hashCode();

    /**
     * The request code for capturing a video
     */
    private static final int REQUEST_CODE_CAPTURE_VIDEO = REQUEST_CODE_CAPTURE_IMAGE + 1;

    /**
     * The request code for getting a photo from the device's library
     */
    private static final int REQUEST_CODE_PICK_MEDIA = REQUEST_CODE_CAPTURE_IMAGE + 2;

    /**
     * The size of two megabytes expressed in bytes
     */
    private static final long TWO_MEGABYTES = 2 * 1024 * 1024;

    /**
     * There is no enough space available to capture the image
     */
    private static final int ERROR_CODE_STORAGE_TOO_LOW = 210;

    /**
     * Stores are not writable
     */
    private static final int ERROR_CODE_STORAGE_NOT_AVAILABLE = 209;

    /**
     * User cancelled.
     */
    private static final int ERROR_CODE_USER_CANCELLED = 204;

    /**
     * The error code when the media type (photo, video) is not available (or the camera is not available if trying to
     * capture media using the camera)
     */
    private static final int ERROR_CODE_SOURCE_TYPE_NOT_AVAILABLE = 202;

    /**
     * The serverURL option not specified
     */
    private static final int ERROR_CODE_SERVER_URL_MISSING = 201;

    /**
     * Unknown error code
     */
    private static final int ERROR_CODE_UNKNOWN = 0;

    /**
     * An utility class that handles uploading files to a server
     */
    private UploadHelper uploadHelper;

    /**
     * Shared by all instances and probed once per process. It stays null until initialize() runs,
     * and checkCameraAndStorage unboxes it, so initialize must precede any camera request.
     */
    private static Boolean sCameraDetected = null;

    @Override
    public void initialize() {
        uploadHelper = new UploadHelper(getPluginContext());
        Context appContext = getPluginContext().getApplicationContext();

        if (sCameraDetected == null) {
            // Check if camera exists
            sCameraDetected = appContext.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA);
        }
    }

    @Override
    public MethodCallResult execute(MethodCall call) {
        // Exact, case-sensitive match, unlike EmailComposer.
        if (call.getMethodName().equals(METHOD_UPLOAD_MEDIA)) {
            return uploadMedia(call);
        } else {
            return createMethodCallResult(Status.INVALID_METHOD, new JSONObject());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent, MethodCall call) {
        Log.i(LOG_TAG, "onActivityResult(), requestCode: " + requestCode);

        // Cancellation is checked before the request code, so any cancelled request reports
        // USER_CANCELLED.
        if (resultCode == Activity.RESULT_CANCELED) {
            fireErrorCallback(ERROR_CODE_USER_CANCELLED, "User cancelled.", call);
        } else if (Activity.RESULT_OK == resultCode) {
            // No data comes back in the intent for a photo. The path saved on the call in
            // capturePhoto is the only way to find the image.
            if (requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
                // Image was captured. Notify the success callback first
                getPluginContext().dispatchCallback(call.getSuccessCallbackId(), new JSONObject(), call.getIndexOfMethodCaller());

                // Captured image requested
                String extension =  FileUtils.getExtensionFromPath(call.getData(CAPTURED_IMAGE_PATH));

                // The success callback has already fired, so upload failures reach the page only
                // through UploadHelper's error event, never the failure callback.
                uploadFromUri(Uri.parse(call.getData(CAPTURED_IMAGE_PATH)), "image/jpeg", call, extension);
            } else if (requestCode == REQUEST_CODE_CAPTURE_VIDEO || requestCode == REQUEST_CODE_PICK_MEDIA) {
                Log.i(LOG_TAG, "onActivityResult(), intent: " + intent.getData() + ", " + intent.getType());
                // Media was captured or selected. Notify the success callback first
                getPluginContext().dispatchCallback(call.getSuccessCallbackId(), new JSONObject(), call.getIndexOfMethodCaller());

                // Picked or recorded media arrive as a content URI. The extension comes from the
                // file path in the MediaStore DATA column.
                String extension =  getRealFileExtensionFromURI(intent.getData());

                uploadFromUri(intent.getData(), intent.getType(), call, extension);
            } else {
                Log.e(LOG_TAG,  "Unrecognized request code: " + requestCode);
                fireErrorCallback(ERROR_CODE_UNKNOWN, "unknown error", call);
            }
        } else {
            // Invalid resultCode
            Log.i(LOG_TAG,  "unrecognized result code:" + resultCode);
            fireErrorCallback(ERROR_CODE_UNKNOWN, "unknown error", call);
        }
    }

    private void fireErrorCallback(int errorCode, String errorMessage, MethodCall call) {
        JSONObject error = createErrorJSON(errorCode, errorMessage);
        getPluginContext().dispatchCallback(call.getFailuareCallbackId(), error, call.getIndexOfMethodCaller());
    }

    private void uploadFromUri(Uri uri, String mimeType, MethodCall call, String extension) {
        // Defaults to JPEG when the returning intent carries no type.
        if (mimeType == null) {
            mimeType = "image/jpeg";
        }

        String server = call.getOptions("serverURL");
        String fileKey = call.getOptions("fileKey");
        String fileName = call.getOptions("baseFileName");
        //get the additional params
        JSONObject httpParams = call.getOptions("httpParams");

        // The uploaded name is baseFileName with the extension from FileUtils appended directly.
        uploadHelper.uploadFromUri(uri, server, mimeType, fileName + extension, fileKey, httpParams,
                    call.getSuccessCallbackId(), call.getFailuareCallbackId());
        }

    private MethodCallResult uploadMedia(MethodCall call) {
        MethodCallResult result;
        // Check if the server URL is specified
        if (!call.hasOption("serverURL")) {
            // Checked before any UI is launched, so a missing URL fails synchronously instead of
            // after the user has captured or picked media.
            JSONObject errorDetails = createErrorJSON(ERROR_CODE_SERVER_URL_MISSING, "serverURL not specified");
            return createMethodCallResult(Status.ERROR, errorDetails);
        }

        // Any source other than "camera" (case-insensitive), including none, falls back to the
        // library picker.
        String source = call.getOptions("source", OPTION_PHOTO_LIBRARY);
        if (OPTION_CAMERA.equalsIgnoreCase(source)) {
            String actionType = getCameraActionType(call);
            // Compares references. This holds because getCameraActionType returns the MediaStore
            // constant itself.
            if (MediaStore.ACTION_IMAGE_CAPTURE == actionType) {
                result = capturePhoto(call);
            } else {
                result = captureVideo(call);
            }
        } else {
            result = getMedia(call);
        }
        return result;
    }

    /**
     * Uses the given method call's mediaType option to create an intent to choose media (photo/video) and hand off the
     * intent to the device user interface
     *
     * @param call The method call
     * @return null; the outcome is delivered through callbacks
     */
    MethodCallResult getMedia(MethodCall call) {
        String type = getMimeTypeForGetPhoto(call);
        Intent chooserIntent  = new Intent(Intent.ACTION_GET_CONTENT).setType(type);
        getPluginContext().startActivityForResult(call,chooserIntent, REQUEST_CODE_PICK_MEDIA);
        // Null means no result yet; the outcome arrives later through onActivityResult.
        return null;
    }

    /**
     * Returns a MIME type based on what media (photo/video) the plugin is to support
     *
     * @param call The method call
     * @return the MIME type string
     */
    String getMimeTypeForGetPhoto(MethodCall call) throws IllegalArgumentException {
        String type;
        List<String> mediaTypes = getMediaTypesAsList(call);
        if (mediaTypes.size() == 0) {
            type = "*/*";
        } else if (mediaTypes.size() == 1) {
            // Check if only images
            if (mediaTypes.contains("images")) {
                type = "image/*";
            } else if (mediaTypes.contains("videos")) {
                type = "video/*";
            } else {
                throw new IllegalArgumentException("Unrecognized mediaType: " + mediaTypes.toString());
            }
        } else if (mediaTypes.size() == 2) {
            if (mediaTypes.contains("images") && mediaTypes.contains("videos")) {
                type = "*/*";
            } else {
                throw new IllegalArgumentException("Unrecognized mediaType: " + mediaTypes.toString());
            }
        } else {
            throw new IllegalArgumentException("Unrecognized mediaType: " + mediaTypes.toString());
        }
        return type;
    }

    /**
     * Captures a photo using the device's camera
     *
     * @param call The method call
     * @return an error result, or null if the camera was started
     */
    MethodCallResult capturePhoto(MethodCall call) {
        JSONObject error = checkCameraAndStorage();
        if (error != null) {
            return MethodCallResult.builder().setStatus(Status.ERROR).setResult(error).build();
        }

        try {
            // Create an image file name
            File image = createImageFile();
            // Save the image path to the extras
            call.setData(CAPTURED_IMAGE_PATH, image.getAbsolutePath());
            // Create camera intent
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Pass the image file name to save the picture to the created image file
            intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(image));
            // The path is stored on the call before launching because onActivityResult reads it
            // back from there. EXTRA_OUTPUT makes the camera write the full picture to that file.
            getPluginContext().startActivityForResult(call, intent, REQUEST_CODE_CAPTURE_IMAGE);
        } catch (Exception e) {
            JSONObject result = createErrorJSON(ERROR_CODE_UNKNOWN, e.getMessage());
            return MethodCallResult.builder().setStatus(Status.ERROR).setResult(result).build();
        }
        // Null once the camera has started; the outcome arrives later through callbacks.
        return null;
    }

    private JSONObject checkCameraAndStorage() {
        // Each failing check overwrites error, so only the last failure is reported. For example,
        // no camera plus low space reports 210.
        JSONObject error = null;
        if (!sCameraDetected) {
            error = createErrorJSON(ERROR_CODE_SOURCE_TYPE_NOT_AVAILABLE, "Camera is not available.");
        }

        if (!externalStorageWritable()) {
            // Internal Storeage is not available
            error = createErrorJSON(ERROR_CODE_STORAGE_NOT_AVAILABLE, "Internal storage is not writable.");
        }
        if (!enoughSpaceAvailable()) {
            // There is not enough space left on the device
            error = createErrorJSON(ERROR_CODE_STORAGE_TOO_LOW, "Available internal storeage is low");
        }
        return error;
    }

    MethodCallResult captureVideo(MethodCall call) {
        JSONObject error = checkCameraAndStorage();
        if (error != null) {
            return MethodCallResult.builder().setStatus(Status.ERROR).setResult(error).build();
        }

        try {
            // Create an image file name
            File videoFile = createImageFile();
            // Save the image path to the extras
            call.setData(CAPTURED_IMAGE_PATH, videoFile.getAbsolutePath());

            Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // The reserved path is stored but not passed to the camera; onActivityResult takes the
            // video location from the returned intent.
            getPluginContext().startActivityForResult(call, videoIntent, REQUEST_CODE_CAPTURE_VIDEO);
        } catch (Exception e) {
            JSONObject result = createErrorJSON(ERROR_CODE_UNKNOWN, e.getMessage());
            return MethodCallResult.builder().setStatus(Status.ERROR).setResult(result).build();
        }
        return null;
    }

    /**
     * Resolves user options to choose Camera action type of IMAGE_CAPTURE or VIDEO_CAPTURE
     *
     * @param call The method call
     * @return the camera intent action
     */
    private String getCameraActionType(MethodCall call) {
        String actionType;
        List<String> mediaTypes = getMediaTypesAsList(call);
        // None or both entries choose a photo. Only exactly ["videos"] records video, and unknown
        // entries throw as in getMimeTypeForGetPhoto.
        if (mediaTypes.size() == 0) {
            actionType = MediaStore.ACTION_IMAGE_CAPTURE;
        } else if (mediaTypes.size() == 1) {
            // Check if only images
            if (mediaTypes.contains("images")) {
                actionType = MediaStore.ACTION_IMAGE_CAPTURE;
            } else if (mediaTypes.contains("videos")) {
                actionType = MediaStore.ACTION_VIDEO_CAPTURE;
            } else {
                throw new IllegalArgumentException("Unrecognized mediaType: " + mediaTypes.toString());
            }
        } else if (mediaTypes.size() == 2) {
            if (mediaTypes.contains("images") && mediaTypes.contains("videos")) {
                actionType = MediaStore.ACTION_IMAGE_CAPTURE;
            } else {
                throw new IllegalArgumentException("Unrecognized mediaType: " + mediaTypes.toString());
            }
        } else {
            throw new IllegalArgumentException("Unrecognized mediaType: " + mediaTypes.toString());
        }

        return actionType;
    }

    /**
     * Returns the media types in the method call options as a list
     *
     * @param call The method call
     * @return the media types as a list
     */
    private List<String> getMediaTypesAsList(MethodCall call) {
        // A missing mediaType yields an empty list. If an entry cannot be read, the list holds
        // only the entries before it.
        JSONArray mediaTypesJSON = call.getOptions("mediaType", new JSONArray());
        List<String> mediaTypes = new ArrayList<String>();
        try {
            for (int i = 0; i < mediaTypesJSON.length(); i++) {
                mediaTypes.add(mediaTypesJSON.getString(i));
            }
        } catch (JSONException e) { /*ignore*/ }
        return mediaTypes;
    }

    /**
     * Creates an image file
     * @return the created image file
     * @throws IOException if the image file cannot be created
     */
    File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix plus "_" gives names like IMG__yyyyMMdd_HHmmss.jpg with the timestamp filled
        // in. Only the directory is created here, not the file, and two captures in the same
        // second map to the same path.
        String imageFileName = getAlbumDir() + File.separator + JPEG_FILE_PREFIX +
                "_" + timeStamp + ".jpg";

        return new File(imageFileName);
    }

    /**
     * The photos (/Pictures) directory on the external storage, created if missing
     *
     * @return photos directory on the external storage
     */
    private File getAlbumDir() {
        File storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + PICTURES_DIR);
        // The mkdirs result is not checked; it is also false when the directory already exists.
        storageDir.mkdirs();
        return storageDir;
    }

    private boolean enoughSpaceAvailable() {
        // Strictly more than 2,097,152 bytes (2 × 1024 × 1024) must be free.
        return getPluginContext().availableSpaceOnExternalStorage() > MediaUpload.TWO_MEGABYTES;
    }

    private boolean externalStorageWritable() {
        return getPluginContext().externalStorageWritable();
    }

    private MethodCallResult createMethodCallResult(Status s, JSONObject m) {
        return MethodCallResult.builder().setStatus(s).setResult(m).build();
    }

    private JSONObject createErrorJSON(int errorCode, String errorMessage) {
        JSONObject object;
        try {
             // Never returns null. If building fails, an empty object is returned, so callers pass
             // it on unchecked.
             object = new JSONObject().
                                             put("errorCode", errorCode).
                                             put("errorMessage", errorMessage);
        }
        catch (Exception e) {
             object = new JSONObject();
        }
         return object;
    }

    /**
     * Get the extension of the real file behind the URI
     *
     * @param contentUri - URI value
     * @return file extension
     */
    public String getRealFileExtensionFromURI(Uri contentUri)
    {
        String[] proj = { MediaStore.Images.Media.DATA };
        // Only the first row is used; its DATA column holds the file path the extension is taken
        // from. A provider with no such column or row gives no extension.
        Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
        int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        return FileUtils.getExtensionFromPath(columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null);
    }
}
