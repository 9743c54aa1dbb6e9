/*
 * Turns lifecycle changes into page events and accepts no commands. initialize() registers this
 * plugin with the KatamaApplication as a lifecycle listener. Application start and stop become
 * "sessionstart" and "sessionend" events. Activity restart and stop become "viewfocus" and
 * "viewblur" events. All events go to the current view of the view stack.
 */
package com.brightcove.android.plugins;

import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.KatamaApplication;
import com.brightcove.android.KatamaRuntimeException;
import com.brightcove.android.util.Logger;

public class SessionPlugin extends BaseInternalPlugin implements KatamaApplication.AppLifeCycleEventListener {

    private static final String SESSION_START_EVENT = "sessionstart";
    private static final String SESSION_END_EVENT = "sessionend";
    
    static final String VIEW_FOCUS_EVENT = "viewfocus";
    static final String VIEW_BLUR_EVENT = "viewblur";
    
    private static Logger sLogger = new Logger(SessionPlugin.class);
    
    @Override
    public void initialize() {
        KatamaApplication app = getContext().getKatamaApplication();
        app.registerLifeCycleEventListener(this);
    }
    
    @Override
    public CommandResult exec(Command pCommand) throws Exception {
        // Any command sent to this plugin fails with this exception.
        throw new KatamaRuntimeException("SessionPlugin.exec() should not be called."); 
    }

    @Override
    public void onApplicationStart() {
        sLogger.d("onApplicationStart()");
        dispatchEvent(SESSION_START_EVENT);
    }

    @Override
    public void onApplicationStop() {
        sLogger.d("onApplicationStop()");
        dispatchEvent(SESSION_END_EVENT);
    }
    
    @Override
    public void onRestart() {
        sLogger.d("onResart()");
        // Fires on restart, not on the first start, so the first display of a view produces no
        // viewfocus event.
        dispatchEvent(VIEW_FOCUS_EVENT);
    }

    @Override
    public void onStop() {
        sLogger.d("onStop()");
        dispatchEvent(VIEW_BLUR_EVENT);
    }
    
    private void dispatchEvent(String event) {
        getViewStack().dispatchEventToCurrentView(event);
    }
}
