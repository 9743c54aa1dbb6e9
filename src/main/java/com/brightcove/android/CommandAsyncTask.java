/*
 * Runs one plugin command through an AsyncTask: off the UI thread when the plugin asks for
 * background execution, otherwise in onPostExecute on the UI thread. It then passes the result to
 * the plugin's callback dispatch.
 */
package com.brightcove.android;

import android.os.AsyncTask;

import com.brightcove.android.util.Logger;

/**
 * @exclude
 */
public class CommandAsyncTask extends AsyncTask<Object, Void, CommandResult> {

    static Logger sLogger = new Logger(CommandAsyncTask.class);

    Command command;

    InternalPlugin plugin;

    @Override
    public CommandResult doInBackground(Object ... objs) {
        // execute must be given the Command first and the plugin second.
        command = (Command) objs[0];
        plugin = (InternalPlugin) objs[1];

        CommandResult res = null;
        if (plugin.executeInBackground()) {
            res = executeCommand();
        }
        return res;
    };

    @Override
    protected void onPostExecute(CommandResult res) {
        if (!plugin.executeInBackground()) {
            assert res == null;
            res = executeCommand();
        }
        plugin.dispatchCallback(command, res);
    }

    private CommandResult executeCommand() {
        CommandResult res = null;
        try {
            res = plugin.exec(command);
        } catch (final Throwable e) {
            try {
                sLogger.e(e, e.toString());
                // Any throwable becomes a failed result that carries its text; if building that
                // result also fails, null is returned.
                res = new CommandResult(false).putErrorMessageToResult(e.toString());
            } catch (Throwable t) {
                sLogger.e(t, t.toString());
            }
        }
        return res;
    }

}
