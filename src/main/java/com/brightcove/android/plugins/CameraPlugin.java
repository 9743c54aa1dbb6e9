/*
 * Exposes three camera commands to the web view: take a new photo with the camera app, pick an
 * existing image from the gallery, and report whether the device has a camera. exec dispatches on
 * the action name. The two photo commands launch another activity through startActivityForResult
 * with their own request code, and onActivityResult routes that code back to the matching handler,
 * which writes the final answer into the pending Command. initialize has to run before any
 * command, because it sets the camera flag that takePhoto and isCameraAvailable read. In workshop
 * mode a photo comes back as a downsized base64 JPEG data URI instead of a file path.
 */
package com.brightcove.android.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.brightcove.android.AppConfig;
import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.StatFSHelper;
import com.brightcove.android.util.AssetUtil;
import com.brightcove.android.util.BitmapUtil;
import com.brightcove.android.util.Logger;

import java.io.IOException;

import org.json.JSONException;

/**
 * Provides photo features to Android WebView
 *
 */
public class CameraPlugin extends BaseInternalPlugin {

    private static final Logger sLogger = new Logger(CameraPlugin.class);
    /**
     * The two request codes must differ, because onActivityResult uses them to tell which launch
     * has returned.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 101;
    public static final int REQUEST_CODE_GET_PHOTO = 102;
    public static final String COMMAND_TAKE_PHOTO = "TakePhoto".toLowerCase();
    public static final String COMMAND_GET_PHOTO = "GetPhoto".toLowerCase();
    public static final String COMMAND_IS_CAMERA_AVAILABLE = "IsCameraAvailable".toLowerCase();
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, the minimum free external space a new photo needs.
     */
    public static final long TWO_MEGABYTES = 2 * 1024 * 1024;
    /**
     * Static, so it is shared by every instance; it stays null until initialize has run.
     */
    private static Boolean sCameraDetected = null;
    /**
     * These helpers are package-private defaults; the setters below can replace the bitmap and
     * asset helpers, for example with test doubles.
     */
    BitmapUtil mBitmapUtil = new BitmapUtil();
    AssetUtil mAssetUtil = new AssetUtil();
    StatFSHelper mFSHelper = new StatFSHelper();

    public CameraPlugin() {
    }

    /**
     * Check to see if you have a camera.
     */
    public void initialize() {

        // Asks the package manager whether the system reports the camera feature.
        sCameraDetected = getContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    public CommandResult exec(Command pCommands) throws JSONException {

        // Actions are compared ignoring case, so "TakePhoto", "takephoto" and "TAKEPHOTO" all
        // reach takePhoto.
        if (pCommands.getAction().equalsIgnoreCase(COMMAND_TAKE_PHOTO)) {
            return takePhoto(pCommands);
        } else if (pCommands.getAction().equalsIgnoreCase(COMMAND_GET_PHOTO)) {
            return getPhoto(pCommands);
        } else if (pCommands.getAction().equalsIgnoreCase(COMMAND_IS_CAMERA_AVAILABLE)) {
            return isCameraAvailable(pCommands);
        }

        throw new IllegalArgumentException("Command not supported:" + pCommands.getAction());
    }

    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent,
            Command pCommand) throws IOException, JSONException {

        // pCommand is the same command that takePhoto or getPhoto passed to
        // startActivityForResult, so its stored result travels back here.
        switch (pRequestCode) {

        case REQUEST_CODE_TAKE_PHOTO:
            onTakePhotoResult(pCommand, pResultCode, pIntent);
            break;

        case REQUEST_CODE_GET_PHOTO:
            onGetPhotoResult(pCommand, pResultCode, pIntent);
            break;

        default: {
            sLogger.e("Not recognizing request code: %s, and result code: %s, intent: %s",
                    String.valueOf(pRequestCode), String.valueOf(pResultCode), pIntent.toString());
            break;
        }
        }
    }

    private void onTakePhotoResult(Command pCommand, int pResultCode, Intent pIntent)
            throws IOException {

        sLogger.d("onTakePhotoResult()");

        // Outside workshop mode nothing changes here: the command keeps the file path that
        // takePhoto stored before launching the camera.
        boolean workshopMode = getAppConfig().getBooleanProperty(AppConfig.WORKSHOP_MODE);
        if (workshopMode) {

            // This is the photo path that takePhoto saved into the command before launching the
            // capture intent.
            String filePath = pCommand.getCommandResult().getResultString();
            pCommand.setCommandResult("data:image/jpg;base64,"
                    + mBitmapUtil.getDownSizedPhotoData(filePath));
        }
    }

    private void onGetPhotoResult(Command pCommand, int pResultCode, Intent pIntent)
            throws JSONException, IOException {

        sLogger.d("onGetPhotoResult(), command:%s", pCommand);

        // The picker returns a content URI, which the asset helper resolves to a file path on the
        // device.
        String filePath = mAssetUtil.getRealPathFromURI(getContext(), pIntent.getData());
        boolean workshopMode = getAppConfig().getBooleanProperty(AppConfig.WORKSHOP_MODE);
        
        if (!workshopMode) {

            pCommand.setCommandResult(filePath);
        } else {

            pCommand.setCommandResult("data:image/jpg;base64,"
                    + mBitmapUtil.getDownSizedPhotoData(filePath));
        }
    }

    /**
     * Checks to see if the device has a camera.
     * 
     * @param pCommand
     * @return JSON Response
     * @throws JSONException
     */
    private CommandResult isCameraAvailable(Command pCommand) throws JSONException {

        sLogger.d("isCameraAvailable() is called: %s", pCommand);
        return new CommandResult().setResult(sCameraDetected);
    }

    /**
     * Starts the camera to take a photo stored under /DCIM/camera. Returns an error result if
     * the photo can not be taken, otherwise null.
     * 
     * @param pCommand
     */
    private CommandResult takePhoto(Command pCommand) throws JSONException {

        sLogger.d("takePhoto() is called: %s", pCommand);
        CommandResult result = null;

        // The checks run in order, and the first one that fails produces an error result. Only
        // when all of them pass is the camera launched; null is then returned because the answer
        // arrives later through onActivityResult.
        if (!sCameraDetected) {
            result = new CommandResult(false).putErrorMessageToResult("Camera is not available.");
        } else if (!this.externalStorageWritable()) {

            sLogger.d("Internal storage is not writable.");
            result =
                    new CommandResult(false).putErrorMessageToResult(
                            "Internal storage is not writable.");
        } else if (!enoughSpaceAvailable()) {

            sLogger.d("Available internal storeage is low");
            result =
                    new CommandResult(false).putErrorMessageToResult(
                            "Available internal storeage is low");
        } else if (!mAssetUtil.mkdirs("/DCIM/camera")) {

            result =
                    new CommandResult(false).putErrorMessageToResult(
                            "Can not create the directory on internal storeage.");
        } else {

            // The current time in milliseconds gives each capture its own file name, in the form
            // IMG_<millis>.jpg under /DCIM/camera.
            String timeStamp = Long.valueOf(System.currentTimeMillis()).toString();
            Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri photoUri =
                    mAssetUtil.getUriForFileUsingExternalStorage("/DCIM/camera/IMG_"
                            + timeStamp + ".jpg");
            // EXTRA_OUTPUT tells the camera app to write the full-size image to this URI.
            takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // save the output uri for the command result
            pCommand.setCommandResult(photoUri.getPath());
            // The command is handed along so that onActivityResult can finish it with
            // REQUEST_CODE_TAKE_PHOTO.
            startActivityForResult(takePhoto, REQUEST_CODE_TAKE_PHOTO, pCommand);
        }

        return result;
    }

    /**
     * @return true if external storage is writable.
     */
    private boolean externalStorageWritable() {
        return getContext().externalStorageWritable();
    }

    /**
     * Get image from photo library by creating an intent. The chosen photo is the result.
     * 
     * @param pCommand
     */
    private CommandResult getPhoto(Command pCommand) {

        sLogger.d("getPhoto() is called: %s", pCommand);
        Intent getPhoto = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(getPhoto, REQUEST_CODE_GET_PHOTO, pCommand);
        // Null here means the result is not known yet; onGetPhotoResult sets it once the user has
        // chosen a photo.
        return null;
    }

    /**
     * @param pBitmapUtil Set a BitmapUtil for this plugin to use instead of the default.
     */
    public void setBitmapUtil(BitmapUtil pBitmapUtil) {
        mBitmapUtil = pBitmapUtil;
    }

    /**
     * @param pAssetUtil Set a AssetUtil for this plugin to use instead of the default.
     */
    public void setAssetUtil(AssetUtil pAssetUtil) {
        mAssetUtil = pAssetUtil;
    }

    private boolean enoughSpaceAvailable() {
        // The comparison is strict, so exactly 2,097,152 free bytes still counts as too little
        // space.
        return mFSHelper.availableSpaceOnExternalStorage() > TWO_MEGABYTES;
    }

}
