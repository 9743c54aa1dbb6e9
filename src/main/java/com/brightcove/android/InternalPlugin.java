package com.brightcove.android;

import android.content.Intent;

/**
 * @exclude
 */
public interface InternalPlugin {

    /**
     * InternalPluginLoader calls this once, after setContext and setViewStack, so both are
     * available here.
     */
    public void initialize();

    /**
     * Sets the {@link android.app.Activity} for this plugin
     *
     * @param pContext
     */
    public void setContext(KatamaDroid pContext);

    /**
     * Returns the {@link android.app.Activity} set for this plugin
     *
     * @return
     */
    public KatamaDroid getContext();

    /**
     * The view stack locates the web view that receives callbacks, using the command's view index.
     */
    public void setViewStack(ViewStack viewStack);

    public ViewStack getViewStack();


    /**
     * InternalPluginManager forwards these lifecycle calls only to plugins that are already
     * loaded.
     */
    public void onCreate();

    public void onNewIntent(Intent pIntent);

    public void onStart();

    public void onRestart();

    public void onResume();

    public void onPause();

    public void onStop();

    public void onDestroy();

    /**
     * BaseInternalPlugin calls this only for RESULT_OK. An exception thrown here becomes a failure
     * result.
     */
    public void onActivityResult(int pRequestCode, int pResultcode, Intent pIntent, Command pCommand) throws Exception;

    /**
     * Whether or not this command should be executed in a background thread
     *
     * @return
     */
    public boolean executeInBackground();

    /**
     * Executes the given {@link Command} and returns its result.
     *
     * @param pCommand
     * @return
     * @throws Exception
     */
    public CommandResult exec(Command pCommand) throws Exception;

    /**
     * Dispatches a callback in the Javascript layer given a {@link Command} and
     * its resulting {@link CommandResult}
     *
     * @param command
     * @param result
     */
    public void dispatchCallback(Command command, CommandResult result);

    /**
     * Dispatches an event in the Javascript layer given a {@link Command} and
     * its resulting {@link CommandResult}
     *
     * @param command
     * @param result
     */
    public void dispatchEvent(Command command, CommandResult result);
}
