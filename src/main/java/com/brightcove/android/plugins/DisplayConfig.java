/*
 * Handles four display commands from the web view: enter full screen, exit full screen, ask
 * whether full screen is on, and limit the orientations the screen may rotate to. exec picks the
 * handler by action name, ignoring case. The full-screen handlers share two flags: mIsFullScreen,
 * and mIsStatusHidden, which records whether entering full screen hid the status bar so that
 * exiting shows it again only in that case. exec and the full-screen handlers are synchronized on
 * the instance, so changes to these flags never interleave. Orientation requests are parsed into
 * Android orientation constants. One allowed orientation fixes the screen to it; two let the
 * sensor decide.
 */
package com.brightcove.android.plugins;

import android.content.pm.ActivityInfo;

import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.util.Logger;

import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;

/**
 * Plugin provides screen configurable commands.
 *
 */
public class DisplayConfig extends BaseInternalPlugin {

    private static final Logger sLogger = new Logger(DisplayConfig.class);
    private static final String FULL_SCREEN = "enterFullScreen";
    private static final String EXIT_FULL_SCREEN = "exitFullScreen";
    private static final String IS_FULL_SCREEN = "isFullScreen";
    private static final String SET_AUTO_ROTATES = "setAutorotateOrientations";
    private boolean mIsFullScreen = false;
    // set when the status bar was hidden on entering full screen
    private boolean mIsStatusHidden = false;

    public DisplayConfig() {
    }

    public synchronized CommandResult exec(Command pCommands) throws Exception {

        sLogger.d("exec(), command: " + pCommands.toString());

        CommandResult result = new CommandResult();

        if (pCommands.getAction().equalsIgnoreCase(FULL_SCREEN)) {
            result = enterFullScreen(pCommands, result);
        } else if (pCommands.getAction().equalsIgnoreCase(IS_FULL_SCREEN)) {
            result = isFullScreen(pCommands, result);
        } else if (pCommands.getAction().equalsIgnoreCase(EXIT_FULL_SCREEN)) {
            result = exitFullScreen(pCommands, result);
        } else if (pCommands.getAction().equalsIgnoreCase(SET_AUTO_ROTATES)) {
            result = setAutoRotateDirections(pCommands, result);
        } else {

            throw new IllegalArgumentException("Command is not supported: " + pCommands.getAction());
        }

        return result;
    }

    private CommandResult setAutoRotateDirections(Command pCommands, CommandResult pResult)
            throws JSONException {

        sLogger.d("setAutoRotateDirections(), directions = "
                + pCommands.getOption("directions"));

        String directions =
                (String) pCommands.getOption("directions");
        SortedSet<Integer> allowedDirections = convertToAndroidDirections(directions);

        sLogger.d("AllowedDirections: " + allowedDirections);

        // The set is never empty, because convertToAndroidDirections falls back to portrait. For
        // example, "1" gives {PORTRAIT} and fixes the screen to portrait, while "1,3" gives two
        // entries and hands rotation to the sensor.
        if (allowedDirections.size() == 1) {

            // only one direction is allowed, we only rotate to that one
            getContext().setRequestedOrientation(allowedDirections.first());
        } else if (allowedDirections.size() >= 2) {

            // if more than one direction is allowed, the orientation
            // follows the device sensor
            getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        return pResult;
    }

    private SortedSet<Integer> convertToAndroidDirections(String pDirections) {

        SortedSet<Integer> allDirections = new TreeSet<Integer>();

        // "all" produces the same set as "1,3".
        if (pDirections.equals("all")) {

            // portrait and landscape
            allDirections.add(convertToAndroidDirection(1));
            allDirections.add(convertToAndroidDirection(3));
        } else {

            // add each supported direction
            String[] directions = pDirections.split(",");
            for (String direction : directions) {

                // Each token must be a plain integer. A token such as " 3", with a leading space,
                // makes Integer.valueOf throw NumberFormatException, and the exception leaves
                // exec.
                int androidDirection = convertToAndroidDirection(Integer.valueOf(direction));

                // Codes other than 1 and 3 map to -1 and are skipped; for example, "1,2" keeps
                // only portrait.
                if (androidDirection >= 0) {

                    allDirections.add(androidDirection);
                }
            }
        }

        // if there are no matches, then default to portrait
        if (allDirections.size() == 0) {
            // For example, "2,4" matches no code, so the screen falls back to portrait.
            allDirections.add(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        return allDirections;
    }

    // maps a requested direction to an Android screen orientation, -1 if unsupported
    private int convertToAndroidDirection(int pDirection) {

        int result = -1;

        // Only code 1 (portrait) and code 3 (landscape) are recognised.
        switch (pDirection) {

        case 3:
            result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;

        case 1:
            result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;

        default:
            break;
        }

        return result;
    }

    private synchronized CommandResult enterFullScreen(Command pCommands, CommandResult pResult)
            throws JSONException, InterruptedException {

        sLogger.d("mIsFullScreen: %s, mIsStatusHidden: %s", mIsFullScreen, mIsStatusHidden);

        // Calling enter again while already in full screen does nothing, so a later hideStatusBar
        // option cannot change the state that was first set.
        if (!mIsFullScreen) {

            // check if we want to hide the status bar
            mIsStatusHidden =
                    (pCommands.getOptions().isNull("hideStatusBar")) ? false : Boolean.valueOf(
                            pCommands.getOptions().getString("hideStatusBar")).booleanValue();

            // The status bar is hidden only when the hideStatusBar option is present, not null,
            // and its text is "true" in any case; other text, such as "yes", leaves the status bar
            // shown.
            if (mIsStatusHidden) {

                getContext().hideStatusBar();
            }

            mIsFullScreen = true;
        }

        return pResult;
    }

    // Leaves full screen mode and shows the status bar again if it was hidden.
    private synchronized CommandResult exitFullScreen(Command pCommands, CommandResult pResult)
            throws JSONException, InterruptedException {

        sLogger.d("mIsFullScreen: %s, mIsStatusHidden: %s", mIsFullScreen, mIsStatusHidden);

        // Exiting when full screen is not on does nothing.
        if (mIsFullScreen) {

            if (mIsStatusHidden) {

                getContext().showStatusBar();
            }

            mIsFullScreen = false;
            // The flag is cleared so that the next enterFullScreen reads hideStatusBar afresh.
            mIsStatusHidden = false;
        }

        return pResult;
    }

    private CommandResult isFullScreen(Command pCommands, CommandResult pResult)
            throws JSONException {

        // Reports the plugin's own flag, which only enterFullScreen and exitFullScreen change.
        pResult.setResult(mIsFullScreen);
        return pResult;
    }

}
