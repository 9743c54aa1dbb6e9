/*
 * Answers the single getInstallID command from web view JavaScript. The result is the identifier
 * of this installation, or the fixed string "workshop" when the app config is in workshop mode.
 */
package com.brightcove.android.plugins;

import com.brightcove.android.AppConfig;
import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.Installation;

/**
 * Provide access to device information to WebView JavaScript.
 *
 */
public class DevicePlugin extends BaseInternalPlugin {

    public DevicePlugin() {
    }

    /**
     * The action name is public, static and mutable; exec compares it ignoring case.
     */
    public static String GET_INSTALL_ID = "getInstallID";

    public CommandResult exec(Command pCommands) throws Exception {

        if (!pCommands.getAction().equalsIgnoreCase(GET_INSTALL_ID)) {

            throw new IllegalArgumentException("Command is not supported: "
                    + pCommands.getAction());
        }

        return getInstallID(pCommands);
    }

    public CommandResult getInstallID(Command pCommands) {

        CommandResult result;

        // The flag is read again on every call, so a change to the app config applies from the
        // next request.
        boolean workshopMode = getAppConfig().getBooleanProperty(AppConfig.WORKSHOP_MODE);
        if (workshopMode) {
            result = returnInstallIdForWorkshop();
        } else {
            result = returnInstallId();
        }

        return result;
    }

    private CommandResult returnInstallId() {
        
        // id of this installation
        return new CommandResult().setResult(Installation.id(getContext()));
    }

    private CommandResult returnInstallIdForWorkshop() {

        // always return the same install id during workshop
        return new CommandResult().setResult("workshop");
    }

}
