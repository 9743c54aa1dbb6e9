package com.brightcove.android;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for {@link InternalPlugin} implementations.
 *
 * @exclude
 */
public abstract class BaseInternalPlugin implements InternalPlugin, ActivityResultHandler {

    /**
     * Root Context {@link android.app.Activity} of the application.
     */
    KatamaDroid mContext;
    /**
     * Root {@link ViewStack} of embedded views.
     */
    ViewStack mViewStack;
    /**
     * Pending commands keyed by request code, held from startActivityForResult until the result
     * arrives. Starting again with a code that is still pending replaces the earlier command, and
     * that command then never gets a callback.
     */
    final Map<Integer, Command> mCommands = new HashMap<Integer, Command>();

    public BaseInternalPlugin() {
    }

    /**
     * Public constructor that sets an {@link android.app.Activity}
     * to this plugin.
     *
     * @param pContext
     */
    public BaseInternalPlugin(KatamaDroid pContext) {
        setContext(pContext);
    }

    /**
     * @see InternalPlugin#setContext(KatamaDroid)
     */
    public void setContext(KatamaDroid pContext) {
        mContext = pContext;
    }

    /**
     * @see InternalPlugin#getContext()
     */
    public KatamaDroid getContext() {
        return mContext;
    }

    public void setViewStack(ViewStack pViewStack) {
        mViewStack = pViewStack;
    }

    public ViewStack getViewStack() {
        return mViewStack;
    }

    public AppConfig getAppConfig() {
        // Requires setContext first, because the no-arg constructor leaves mContext null.
        return getContext().getAppConfig();
    }

    /**
     * @see InternalPlugin#executeInBackground()
     */
    public boolean executeInBackground() {
        // By default exec runs on the UI thread, in CommandAsyncTask.onPostExecute.
        return false;
    }

    public void initialize() {}

    public void onCreate() {}

    public void onStart() {}

    public void onRestart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onNewIntent(Intent pIntent) {}

    /**
     * remove makes each command answered at most once, and results with unknown request codes are
     * ignored. The method is final, so subclasses customize through onActivityResult.
     */
    public final void handleActivityResult(int pRequestCode, int pResultCode, Intent pIntent) {
        Command command = mCommands.remove(pRequestCode);
        if (command != null) {
            // User cancel
            if (pResultCode == Activity.RESULT_CANCELED) {
                // A cancelled activity becomes a failure with error code 101.
                command.setCommandResult(new CommandResult(false).putErrorInfoToResult(101, "User cancel."));
            } else if (pResultCode == Activity.RESULT_OK) {
                try {
                    onActivityResult(pRequestCode, pResultCode, pIntent, command);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception thrown by the subclass becomes a failure result carrying its
                    // message.
                    command.setCommandResult(new CommandResult(false).putErrorMessageToResult(e.getMessage()));
                }
            } else {
                command.setCommandResult(new CommandResult(false).putErrorMessageToResult("Unknown error, and it probably because user defined result is sent back."));
            }
            // If the command's result is null, dispatchCallback sends nothing.
            dispatchCallback(command, command.getCommandResult());
        }
    }

    public Map<Integer, Command> getCommandMap() {
        return mCommands;
    }


    public final void startActivityForResult(Intent pIntent, int pRequestCode, Command pCommand) {
        // Put the command to the map, which is used in onActivityResult.
        mCommands.put(pRequestCode, pCommand);
        // The command is stored before the activity starts, so handleActivityResult can find it by
        // request code.
        getContext().startActivityForResult(this, pIntent, pRequestCode);
    }

    /**
     * To be overridden by subclasses
     *
     * @param pRequestCode
     * @param pResultcode
     * @param pIntent
     * @param pCommand
     * @throws Exception
     */
    public void onActivityResult(int pRequestCode, int pResultcode, Intent pIntent, Command pCommand) throws Exception {
    }

    /**
     * Dispatches a callback in the Javascript layer given a {@link Command} and
     * its resulting {@link CommandResult}
     *
     * @param command
     * @param result
     */
    public void dispatchCallback(Command command, CommandResult result) {
        // A null result sends nothing. Otherwise the web view at the command's view index gets the
        // success or the failure callback id, chosen by isSuccess.
        if (result != null) {
            final AdEnabledWebView webView = mViewStack.getChildView(command.getViewIndex());
            webView.dispatchCallback(result.isSuccess() ? command.getSuccessCallbackId() : command.getFailureCallbackId(),
                    result.serializeToJSONString());
        }
    }

    /**
     * Dispatches an event in the Javascript layer given a {@link Command} and
     * its resulting {@link CommandResult}
     *
     * @param command
     * @param result
     */
    public void dispatchEvent(Command command, CommandResult result) {
        // The event is named after the command's action.
        if (result != null) {
            final AdEnabledWebView webView = mViewStack.getChildView(command.getViewIndex());
            webView.dispatchEvent(command.getAction(), result.serializeToJSONString());
        }
    }

    /**
     * @see InternalPlugin#exec(Command)
     */
    public abstract CommandResult exec(Command pCommand) throws Exception;
}
