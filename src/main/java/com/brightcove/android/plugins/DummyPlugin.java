/*
 * Answers every command with the same success result, a JSON object with a fixed message, whatever
 * the action or options.
 */
package com.brightcove.android.plugins;

import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DummyPlugin extends BaseInternalPlugin {
    private static final Logger sLogger = new Logger(DummyPlugin.class);

    @Override
    public CommandResult exec(Command pCommand) throws JSONException {
        sLogger.d("exec()");
        return new CommandResult().setResult(new JSONObject().put("message", "Dummy never fails."));
    }
}
