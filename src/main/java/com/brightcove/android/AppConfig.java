package com.brightcove.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's settings, read from the settings file in its assets; a value set before init keeps
 * its place.
 */
public class AppConfig {

    public static final String                  SETTINGS_FILE = "settings.properties";

    private final Properties                    mProperties   = new Properties();
    private final List<AppConfigChangeListener> mListeners    = new CopyOnWriteArrayList<AppConfigChangeListener>();

    public void init(Context pContext) {
        Properties settings = new Properties();
        try {
            InputStream is = pContext.getAssets().open(SETTINGS_FILE);
            try {
                settings.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new KatamaRuntimeException(e);
        }
        for (String key : settings.stringPropertyNames()) {
            mProperties.putIfAbsent(key, settings.getProperty(key));
        }
    }

    /**
     * @return the value, or null when it is not set
     */
    public String getStringProperty(String pKey) {
        return mProperties.getProperty(pKey);
    }

    /**
     * @return true when the value is "true", false otherwise or when it is not set
     */
    public boolean getBooleanProperty(String pKey) {
        return Boolean.parseBoolean(mProperties.getProperty(pKey));
    }

    /**
     * Stores the value and tells the listeners.
     */
    public void setProperty(String pKey, String pValue) {
        mProperties.setProperty(pKey, pValue);
        for (AppConfigChangeListener listener : mListeners) {
            listener.onPropertyChange(pKey, pValue);
        }
    }

    public void registerListener(AppConfigChangeListener pListener) {
        mListeners.add(pListener);
    }

    public static interface AppConfigChangeListener {
        public void onPropertyChange(String pKey, Object pValue);
    }
}
