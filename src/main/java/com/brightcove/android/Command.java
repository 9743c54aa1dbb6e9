/*
 * Carries one parsed page command from CommandFactory to a plugin, together with the index of the
 * view that sent it. Options are read in one of two ways: strictly, where a missing option throws,
 * or with a default. The mutable CommandResult lets a plugin that finishes later keep its outcome
 * until the callback is dispatched.
 */
package com.brightcove.android;

import org.json.JSONObject;

/**
 * One command sent by a page: the action, its options, the callback ids and the index of the view
 * that sent it. A plugin that answers later keeps its result here until the callback is sent.
 */
public class Command {

    private final String mAction;
    private final JSONObject mOptions;
    private final String mSuccessCallbackId;
    private final String mFailureCallbackId;
    /**
     * Index of the sending view in the view stack, as passed to CommandFactory.parseCommand.
     */
    private final int mViewIndex;
    private CommandResult mCommandResult;

    public Command(String pAction, JSONObject pOptions, String pSuccessCallbackId,
            String pFailureCallbackId, int pViewIndex) {
        mAction = pAction;
        mOptions = pOptions;
        mSuccessCallbackId = pSuccessCallbackId;
        mFailureCallbackId = pFailureCallbackId;
        mViewIndex = pViewIndex;
    }

    public String getAction() {
        return mAction;
    }

    public JSONObject getOptions() {
        return mOptions;
    }

    /**
     * A required option: a missing one throws IllegalArgumentException.
     */
    public Object getOption(String pName) {
        // opt returns null only for an absent key; an explicit JSON null comes back as
        // JSONObject.NULL and is returned, whereas the defaulted form turns it into the default.
        Object value = mOptions.opt(pName);
        if (value == null) {
            throw new IllegalArgumentException("Required option " + pName + " is not found.");
        }
        return value;
    }

    /**
     * An optional option: a missing or null one gives the default.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOption(String pName, T pDefaultValue) {
        Object value = mOptions.opt(pName);
        // The cast is unchecked, so a wrong type fails only where the caller uses the value: on
        // {"count": 3}, getOption("count", "x") returns an Integer typed as String.
        return (value == null || value == JSONObject.NULL) ? pDefaultValue : (T) value;
    }

    public String getSuccessCallbackId() {
        return mSuccessCallbackId;
    }

    public String getFailureCallbackId() {
        return mFailureCallbackId;
    }

    public int getViewIndex() {
        return mViewIndex;
    }

    public CommandResult getCommandResult() {
        return mCommandResult;
    }

    public void setCommandResult(CommandResult pCommandResult) {
        mCommandResult = pCommandResult;
    }

    public void setCommandResult(String pResult) {
        // Shorthand for a successful result that carries the string.
        mCommandResult = new CommandResult().setResult(pResult);
    }

    @Override
    public String toString() {
        return "{action => " + mAction + ", options => " + mOptions + ", success => "
                + mSuccessCallbackId + ", failure => " + mFailureCallbackId + ", view => " + mViewIndex + "}";
    }
}
