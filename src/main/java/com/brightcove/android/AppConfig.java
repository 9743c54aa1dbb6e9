/*
 * Holds application settings in a string-keyed map of untyped values, fills it with defaults on
 * construction and reads it back through typed getters. Writers call setProperty, which stores the
 * value and then tells every registered change listener, in registration order. Readers either
 * supply a default, get false for a missing boolean, or get an IllegalArgumentException for a
 * missing key. The key constants cover both permanent settings and per-run values such as the
 * installation id.
 */
package com.brightcove.android;

import com.brightcove.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @exclude
 */
public class AppConfig {

    private static final Logger sLogger = new Logger(AppConfig.class);
    // Permanent preference valuess
    public static final String ACCOUNT_ID = "accountID";
    public static final String APPLICATION_ID = "applicationID";
    public static final String C2DM_EMAIL = "c2dmEmail";
    public static final String USE_TEST_AD = "useTestAd";
    public static final String USE_TEST_GCM_SERVER = "useSampleGCMServer";
    public static final String SHARED_SECRET = "sharedSecret";
    public static final String SERVER_HOST_PORT = "serverURL";
    public static final String APPLICATION_NAME = "applicatoinName";
    public static final String APP_RENDITION_ID = "appRenditionID";
    public static final String GCM_SENDER_ID = "gcmSenderId";
    public static final String WORKSHOP_MODE = "workshopMode";
    public static final String PLUGIN_DESCRIPTORS = "plugins";
    public static final String PUSH_NOTIFICATION_ENABLED = "pushNotificationEnabled";
    public static final String GEO_PUSH_NOTIFICATION_ENABLED = "geoPushNotificationEnabled";

    // Temporary preference values
    public static final String INSTALLATION_ID = "installationID";
    public static final String LAUNCHING_NOTIFICATION_ID = "launchingNotificationId";

    /**
     * Values are stored as given, with no copying or type check, so a getter used with the wrong
     * type fails with ClassCastException where the caller uses the result.
     */
    private Map<String, Object> mConfigs = new HashMap<String, Object>();

    /**
     * Created on the first registerListener call, so null means no listener has ever been added.
     */
    private List<AppConfigChangeListener> mListeners;

    /**
     * Defaults go through setProperty, but no listener can exist yet, so none is notified;
     * APPLICATION_ID starts as "-1", the value isAppValid tests for.
     */
    public AppConfig() {

        // PrivateConfig
        setProperty(APPLICATION_NAME, "DefaultApplicationName");
        setProperty(SERVER_HOST_PORT, "http://localhost:8080");
        setProperty(USE_TEST_AD, Boolean.FALSE);
        setProperty(USE_TEST_GCM_SERVER, Boolean.FALSE);
        setProperty(WORKSHOP_MODE, Boolean.FALSE);

        // Need to be set
        setProperty(APPLICATION_ID, "-1");

        setProperty(SHARED_SECRET, "1");

        // End of PrivateConfig

        setProperty(PUSH_NOTIFICATION_ENABLED, Boolean.FALSE);
        setProperty(GEO_PUSH_NOTIFICATION_ENABLED, Boolean.FALSE);

        setProperty(GCM_SENDER_ID, "fakegmail@gmail.com");

        setProperty(INSTALLATION_ID, "");
        setProperty(LAUNCHING_NOTIFICATION_ID, "");
    }

    public boolean isAppValid() {
        return !getStringProperty(APPLICATION_ID).equals("-1");
    }

    /**
     * Listeners are called synchronously, after the map is updated, and even when the new value
     * equals the old one.
     */
    public void setProperty(String name, Object value) {
        mConfigs.put(name, value);
        if (mListeners != null) {
            for (AppConfigChangeListener listener : mListeners) {
                listener.onPropertyChange(name, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name, T defaultValue) {
        // containsKey is used rather than a null check, so a key stored with a null value returns
        // null instead of the default.
        if (mConfigs.containsKey(name)) {
            defaultValue = (T) mConfigs.get(name);
        } else {
            sLogger.i("Property is not find for: %s, using default value", name, String.valueOf(defaultValue));
        }
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        if (mConfigs.containsKey(name)) {
            return (T) mConfigs.get(name);
        }
        throw new IllegalArgumentException("Can not find property: " + name);
    }

    public boolean getBooleanProperty(String name) {
        // A missing key gives false, while a present key holding a non-Boolean value fails the
        // cast.
        return mConfigs.containsKey(name) ? (Boolean) getProperty(name) : false;
    }

    public String getStringProperty(String name) {
        // Throws IllegalArgumentException for an absent key; the generic return type is inferred
        // as String here.
        return getProperty(name);
    }


    public void registerListener(AppConfigChangeListener pListener) {
        if (mListeners == null) {
            mListeners = new ArrayList<AppConfig.AppConfigChangeListener>();
        }
        // Registration is checked with equals first, so one listener is never notified twice for
        // the same change.
        if (!mListeners.contains(pListener)) {
            mListeners.add(pListener);
        }
    }

    public void unregisterListener(AppConfigChangeListener pListener) {
        if (mListeners != null) {
            mListeners.remove(pListener);
        }
    }

    public int numberOfListeners() {
        return mListeners == null ? 0 : mListeners.size();
    }

    public interface AppConfigChangeListener {
        public void onPropertyChange(String name, Object value);
    }
}
