/*
 * Answers the command a page sends once it is ready. It hides the host activity's loading screen
 * and returns an empty result.
 */
package com.brightcove.android.plugins;

import android.view.View;

import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.R;

/**
 * A page says it is ready: the loading screen goes away.
 */
public class SetViewIsReadyPlugin extends BaseInternalPlugin {

    @Override
    public CommandResult exec(Command pCommand) throws Exception {
        // GONE, not INVISIBLE, so the loading screen also stops taking layout space.
        getContext().findViewById(R.id.loading_screen).setVisibility(View.GONE);
        return new CommandResult();
    }
}
