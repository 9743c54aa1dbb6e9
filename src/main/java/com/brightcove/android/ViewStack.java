/*
 * Keeps a set of web views keyed by manifest index and shows one at a time inside the activity's
 * main layout, with a back stack of visited indices. Views are built lazily the first time an
 * index is shown. Events sent to an index that has no view yet are queued per index and replayed
 * when that view is built. goForwardTo pushes history only when the shown index actually changes,
 * and goBack pops it, finishing the activity once one or no entries remain. All navigation reads
 * and writes the shared mIndex, mChildViews, mHistory and mJSEvents, yet only goForwardTo is
 * synchronized.
 */
package com.brightcove.android;

import android.graphics.Picture;
import android.widget.LinearLayout;

import com.brightcove.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ViewStack implements Iterable<AdEnabledWebView> {
    private static final Logger sLogger = new Logger(ViewStack.class);
    final int MAX_HISTORY = 99;
    /**
     * Index of the home view; dispatchEvent also falls back to it while no view is shown.
     */
    final int HOME_VIEW_INDEX  = 0;

    /**
     * Holds indices pushed on each forward switch; the top matches the shown view and goBack pops
     * it.
     */
    Stack<Integer> mHistory;
    Map<Integer, AdEnabledWebView> mChildViews;
    /**
     * Events waiting for a view that has not been created, in arrival order per index.
     */
    Map<Integer, List<JSEvent>> mJSEvents;
    /**
     * Stays -1 until the first switch, so getCurrentView returns null until then.
     */
    int mIndex;

    final KatamaDroid mKatamaDroid;
    final AppConfig mAppConfig;
    final JSBridge mJSBridge;

    public ViewStack(final KatamaDroid pKatama, final AppConfig pAppConfig,
            final JSBridge pJSBridge) {
        mHistory = new Stack<Integer>();
        mChildViews = new HashMap<Integer, AdEnabledWebView>(5);
        mJSEvents = new HashMap<Integer, List<JSEvent>>(1);
        mIndex = -1;
        mKatamaDroid = pKatama;
        mAppConfig = pAppConfig;
        mJSBridge = pJSBridge;

    }

    public ViewStack(final KatamaDroid pKatama, final AppConfig pAppConfig) {
        this(pKatama, pAppConfig, new JSBridge());
    }

    public AdEnabledWebView getCurrentView() {
        return mChildViews.get(mIndex);
    }

    public int getCurrentViewIndex() {
        return mIndex;
    }

    public void goBack() {
        // With history [0,3,5], the pop removes 5 and index 3 is forced back on screen; with [0]
        // the history is cleared and the activity finishes.
        if (mHistory.size() > 1) {
            mHistory.pop();
            changeView(mHistory.peek(), true);
        } else {
            mHistory.clear();
            mKatamaDroid.finish();
        }
    }


    public void goForwardToHomeView() {
        goForwardTo(HOME_VIEW_INDEX);
    }

    public synchronized void goForwardTo(final int viewIndex) {
        // Repeated calls for the index already shown add no history entry, because changeView
        // returns false.
        if (changeView(viewIndex)) {
            doUpdateHistory(viewIndex);
        }
    }

    /**
     * Always builds a new view and replaces any existing entry, so callers check containsKey
     * first. Queued events are delivered once, in order, then dropped.
     */
    private void makeSureViewIsCreated(final int viewIndex) {
        // The page URI comes from the manifest entry for this index.
        final AdEnabledWebView webView = new AdEnabledWebView(mKatamaDroid.getManifest().getViewUri(viewIndex),
                viewIndex, mKatamaDroid, mAppConfig);
        mChildViews.put(viewIndex, webView);
        
        // in case mJSEvents contains the event
        if (mJSEvents.containsKey(viewIndex)) {
            for (final JSEvent jsEvent : mJSEvents.get(viewIndex)) {
                webView.dispatchEvent(jsEvent.eventName, jsEvent.eventData);
            }
            // Removing the queue means a later rebuild of this index does not replay the same
            // events.
            mJSEvents.remove(viewIndex);
        }
    }

    private boolean changeView(final int viewIndex) {
        return changeView(viewIndex, false);
    }

    private boolean changeView(final int changeToViewIndex, final boolean forced) {
    	sLogger.i("changeView(), viewIndex = %d", changeToViewIndex);

        boolean changed = false;

        // forced skips the same-index check so goBack always re-attaches the target view.
        if (forced || mIndex != changeToViewIndex) {
            if (!mChildViews.containsKey(changeToViewIndex)) {
                makeSureViewIsCreated(changeToViewIndex);
            }
            final LinearLayout mainView = mKatamaDroid.findViewById(R.id.app_main_view);

            assert(mainView != null);

            // -1 means nothing is attached yet, so there is no previous view to take focus from.
            if (mIndex >= 0) {
                getChildView(mIndex).onFocusChanged(false);
            }
            // Clearing first keeps exactly one child view in the main layout.
            mainView.removeAllViews();
            
            sLogger.d("After remove, mainView.getChildCount(): %d", mainView.getChildCount());
            mainView.addView(getChildView(changeToViewIndex).getLinearLayout());
            getChildView(changeToViewIndex).onFocusChanged(true);

            // mIndex is set only after the swap, so getChildView(mIndex) above still reached the
            // outgoing view.
            mIndex = changeToViewIndex;
            changed = true;
        }

        return changed;
    }

    protected void doUpdateHistory(final int viewIndex) {
        sLogger.d("doUpdateHistory(), viewIndex: " + viewIndex);

        mHistory.push(viewIndex);

        sLogger.d("WebViewStack history: " + mHistory.toString());
    }

    public int getChildViewIdx(final String uri) {
        // navigateToView treats a negative result as an unknown URI and does nothing.
        return mKatamaDroid.getManifest().getIndexFromUri(uri);
    }

    public AdEnabledWebView getChildView(final int pViewIndex) {
        return mChildViews.get(pViewIndex);
    }

    public int size() {
        return mChildViews.size();
    }
    
    public void dispatchJS(final String js, final int viewIndex) {
        // Unlike dispatchEvent, JavaScript for a view that does not exist yet is dropped, not
        // queued.
        if (mChildViews.containsKey(viewIndex)) {
            mChildViews.get(viewIndex).dispatchJavaScript(js);
        }        
    }

    public void dispatchJS(final String js) {
        dispatchJS(js, getCurrentViewIndex());
    }

    public void dispatchCallback(final String callbackId, final String data) {
        // Defaults to index 0, the home view, not the current view.
        dispatchCallback(callbackId, data, 0);
    }

    public void dispatchCallback(final String callbackId, final String data,
            final int viewIndex) {
        // A negative index selects the view currently shown.
        final int index = viewIndex < 0 ? getCurrentViewIndex() : viewIndex;
        mChildViews.get(index).dispatchCallback(callbackId, data);
    }
    
    public void dispatchEventToCurrentView(final String pEventName) {
        dispatchEvent(pEventName, null, getCurrentViewIndex());
    }

    public void dispatchEventToCurrentView(final String pEventName, final String pEventData) {
        dispatchEvent(pEventName, pEventData, getCurrentViewIndex());
    }
    
    public void dispatchEvent(final String pEventName, final String pEventData) {
        dispatchEvent(pEventName, pEventData, getCurrentViewIndex());
    }

    public void dispatchEvent(final String pEventName, final String pEventData, final Integer pWebViewIndex) {
    	sLogger.d("dispatchEvent(), %s, %s, %s", pWebViewIndex, pEventName, pEventData);
    	
        // A null or negative index means the current view, or the home view while none is shown.
        final int viewIndex = (pWebViewIndex != null && pWebViewIndex >= 0) ? pWebViewIndex
                : Math.max(getCurrentViewIndex(), HOME_VIEW_INDEX);
        // With index 4 and no view for 4 yet, the event is appended to the queue for 4 and
        // delivered when makeSureViewIsCreated builds that view.
        if (mChildViews.containsKey(viewIndex)) {
            final AdEnabledWebView webView = mChildViews.get(viewIndex);
            webView.dispatchEvent(pEventName, pEventData);
        } else {
            sLogger.d("Event: %s is deplayed", pEventName);
            // the child view is not created yet, keep this event until it is
            if (!mJSEvents.containsKey(viewIndex)) {
                mJSEvents.put(viewIndex, new ArrayList<JSEvent>());
            }
            mJSEvents.get(viewIndex).add(new JSEvent(pEventName, pEventData));
        }
    }

    public void refreshCurrentWebView() {
        getCurrentView().reload();
        // Focus is re-signalled after the reload on the same view.
        getCurrentView().onFocusChanged(true);
    }

    public Picture capturePicture() {
        return getCurrentView().capturePicture();
    }

    // Iterator
    @Override
    public Iterator<AdEnabledWebView> iterator() {
        // Walks HashMap values, so order does not follow view index or history.
        return mChildViews.values().iterator();
    }

    // ************ Navigation ***************
    public void navigateToView(final String pURI, final String pFragment) {
        final int idx = getChildViewIdx(pURI);
        if (idx >= 0) {
            // By now goForwardTo has built the view, unless it was already the one shown, so the
            // lookup in changeChildViewFragment finds it.
            goForwardTo(idx);
            if (pFragment != null) {
                changeChildViewFragment(idx, pFragment);
            }
        }
    }

    private void changeChildViewFragment(final int idx, final String fragment) {
        final AdEnabledWebView webView = mChildViews.get(idx);
        webView.changeHash(fragment);
    }

    public void clearCache() {
        getCurrentView().clearCache();
        // Removes the two WebView database files by name, in addition to the current view's cache.
        mKatamaDroid.deleteDatabase("webview.db");
        mKatamaDroid.deleteDatabase("webviewCache.db");
    }

    public void destroy() {
        // Each view is destroyed before the map is cleared, then history and queued events are
        // dropped as well.
        for (final AdEnabledWebView web : mChildViews.values()) {
            web.destroy();
        }
        // release all web view resources
        mChildViews.clear();
        mHistory.clear();
        mJSEvents.clear();
    }
    
    public void onPause() {
        // Null while no view has been shown yet.
        if (getCurrentView() != null) {
            getCurrentView().onPause();
        }
    }

    public void onResume() {
        if (getCurrentView() != null) {
            getCurrentView().onResume();
        }
    }

    /**
     * A queued event's name and data, kept until its target view is created.
     */
    public class JSEvent {
        final String eventName;
        final String eventData;
        
        public JSEvent(final String pEventName, final String pEventData) {
            eventName = pEventName;
            eventData = pEventData;
        }
    }
}
