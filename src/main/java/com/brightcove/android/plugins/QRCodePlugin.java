/*
 * Scans a QR code with the bundled ZXing CaptureActivity. GetQRCode starts the scanner for result
 * with request code 201 and the triggering command. The base plugin then hands that command back
 * to onActivityResult. The scanned text from the "SCAN_RESULT" extra becomes the command's result.
 * exec returns null for this action, because the answer exists only after the scanner activity
 * finishes.
 */
package com.brightcove.android.plugins;

import android.content.Intent;

import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.util.Logger;
import com.google.zxing.client.android.CaptureActivity;

public class QRCodePlugin extends BaseInternalPlugin {

    public static final String GET_QR_CODE = "GetQRCode";

    /**
     * This is used as the requestCode in startActivityForResult and onActivityResult.
     */
    public static final int REQUEST_CODE_GET_QR_CODE = 201;
	
    private static Logger sLogger = new Logger(QRCodePlugin.class);
    
    @Override
    public CommandResult exec(Command pCommand) throws Exception {
        sLogger.d("exec(), command: " + pCommand.toString());
        CommandResult commandResult = null;
        
        if (pCommand.getAction().equalsIgnoreCase(GET_QR_CODE)) {
            commandResult = getQRCode(pCommand);
        } else {
            throw new IllegalArgumentException("Command is not supported: " + pCommand.getAction());
        }
        return commandResult;
    }
    
	/**
	 * 
	 * @category QRCode
	 * [Command:GetQRCode]
     * description=Open the QR code scanner and scan a QR code.
	 * QR Code is the Quick Response® code, is the trademark for a type of matrix barcode. 
	 * A barcode is a machine-readable optical label that contains information about the item to which it is attached.
     * return=result,STRING,The QR code's content in textual form.
     * [/Command:GetQRCode]
	 */
	private CommandResult getQRCode(Command pCommand) {
	    // The explicit class targets the bundled CaptureActivity, and the extra limits scanning to
	    // QR codes.
	    Intent intent = new Intent("com.google.zxing.client.android.SCAN")
	        .setClass(getContext(), CaptureActivity.class)
	        .putExtra("SCAN_MODE", "QR_CODE_MODE");

	    // Passing the command along lets onActivityResult know which request to answer.
	    startActivityForResult(intent, REQUEST_CODE_GET_QR_CODE, pCommand);
	    
	    /**
	     * Should NOT return a CommandResult here. Instead, once onActivityResult is called, 
	     * the activity is finished, the QR code result is set there.
	     */
	    return null; 
	}
	
    /**
     * Receives the result of the scan activity started by getQRCode().
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent, Command command) {
	    switch (requestCode) {
        // Other request codes are logged and their command gets no result.
        case REQUEST_CODE_GET_QR_CODE: {
            onGetQRCodeResult(command, resultCode, intent);
            break;
        }
        default:
            sLogger.e("Not recognizing request code: %s, and result code is: %s, intent is: %s", 
            		String.valueOf(requestCode), String.valueOf(resultCode), intent.toString());
            break;
        }
	}
	
	/**
	 * This is called by onActivityResult for all QR code requests.
	 * @param intent - carries the scanned text in the "SCAN_RESULT" extra
	 */
	private void onGetQRCodeResult(Command command, int resultCode, Intent intent) {

    	String qrCode = intent.getStringExtra("SCAN_RESULT");
    	// Sets the result directly on the command instead of going through dispatchCallback.
    	command.setCommandResult(qrCode);
	}
}
