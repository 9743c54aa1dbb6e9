/*
 * Shows device notifications: a fixed 250 ms vibration and a modal alert with a single OK button.
 * Vibrate answers at once. Alert returns null and posts the dialog to the context's handler, so it
 * is built on the UI thread, and replies through dispatchCallback only when OK is tapped.
 */
package com.brightcove.android.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;

import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;

/**
 * Plugin that handles notification, such as device vibration and alert popups.
 */
public class NotificationPlugin extends BaseInternalPlugin {
    
    /**
     * Stored in lower case, but exec compares ignoring case, so "Vibrate" and "vibrate" both
     * match.
     */
    private static final String COMMAND_VIBRATE = "Vibrate".toLowerCase();
    private static final String COMMAND_ALERT = "Alert".toLowerCase();
    
    /**
     * Holds the most recently shown dialog, exposed through getAlertDialog().
     */
    private AlertDialog mAlertDialog;
    
    @Override
    public CommandResult exec(Command pCommand) throws Exception {
        CommandResult result = null;
        if (pCommand.getAction().equalsIgnoreCase(COMMAND_VIBRATE)) {
            result = vibrate(pCommand);
        }
        else if (pCommand.getAction().equalsIgnoreCase(COMMAND_ALERT)) {
            result = alert(pCommand);
        } 
        else {
            throw new IllegalArgumentException("Command not supported:" + pCommand.getAction());
        }
        return result;
    }

    public AlertDialog getAlertDialog() {
    	return mAlertDialog;
    }
    
    /**
     * Vibrate the device this app is running on for 250 ms.
     */
    private CommandResult vibrate(Command pCommand) {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(250);
        
        return new CommandResult();
    }
    
    /**
     * @category Devices>Notifications
     * [Command:Alert]
     * description=Show an alert dialog with an OK button.
     * parameter=message,STRING,The alert message.
     * [/Command:Alert]
     */
    public CommandResult alert(final Command pCommand) throws Exception{
    	final String msg = (String) pCommand.getOption("message");
    	getContext().getHandler().post(new Runnable() {
			public void run() {
				showAlertDialog(pCommand, msg);
			}
		});	
    	
    	// Null means no immediate reply; the callback is sent from the OK button handler.
    	return null;
    }
    
   
    /**
     * The AlertDialog should be run on UI Thread.
     * @param pCommand - the Command
     * @param pMessage - the notification message to display
     */
    public void showAlertDialog(final Command pCommand, String pMessage) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	builder.setMessage(pMessage)
    	       .setCancelable(false)
    	       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.dismiss();
    	                // Dismisses the dialog first, then sends an empty success to the command
    	                // that opened it.
    	                dispatchCallback(pCommand, new CommandResult());
    	           }
    	       });
    	mAlertDialog = builder.create();
    	mAlertDialog.show();
    }
}
