/*
 * Loads the plugins once through PluginLoader in init, then passes each lifecycle call on to every
 * plugin in load order. Pages reach plugins through PluginManagerWrapper, which is bound to each
 * view with that view's index. exec posts the command to KatamaDroid's handler so the plugin runs
 * on the UI thread. execute then finds the plugin by its simple class name, runs the action and
 * sends the answer or the error back to that same view through JSBridge. Until init runs the map
 * is empty, so lifecycle calls do nothing and each command is answered with an unknown-plugin
 * error.
 */
package com.brightcove.android;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.brightcove.android.util.Logger;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;

/**
 * Holds the app's plugins, forwards the activity's lifecycle to them and serves the pages'
 * commands.
 */
public class PluginManager {

    private static final Logger sLogger  = new Logger(PluginManager.class);

    private final KatamaDroid   mKatamaDroid;
    private final PluginLoader  mPluginLoader;
    /**
     * Starts as an empty map rather than null, so calls made before init loop over nothing instead
     * of failing.
     */
    private Map<String, Plugin> mPlugins = Collections.emptyMap();

    public PluginManager(KatamaDroid pKatamaDroid, PluginLoader pPluginLoader) {
        mKatamaDroid = pKatamaDroid;
        mPluginLoader = pPluginLoader;
    }

    public void init() {
        mPlugins = mPluginLoader.loadPlugins(mKatamaDroid);
    }

    public void onCreate() {
        for (Plugin plugin : mPlugins.values()) {
            plugin.onCreate();
        }
    }

    public void onStart() {
        for (Plugin plugin : mPlugins.values()) {
            plugin.onStart();
        }
    }

    public void onRestart() {
        for (Plugin plugin : mPlugins.values()) {
            plugin.onRestart();
        }
    }

    public void onResume() {
        for (Plugin plugin : mPlugins.values()) {
            plugin.onResume();
        }
    }

    public void onPause() {
        for (Plugin plugin : mPlugins.values()) {
            plugin.onPause();
        }
    }

    public void onStop() {
        for (Plugin plugin : mPlugins.values()) {
            plugin.onStop();
        }
    }

    public void onDestroy() {
        for (Plugin plugin : mPlugins.values()) {
            plugin.onDestroy();
        }
    }

    public void onNewIntent(Intent pIntent) {
        for (Plugin plugin : mPlugins.values()) {
            plugin.onNewIntent(pIntent);
        }
    }

    /**
     * Runs a page's command and answers the page of view pIndex.
     */
    void execute(int pIndex, String pPluginName, String pAction, String pArguments, String pCallbackId) {
        // getChildView makes and loads the view if it does not exist yet, so the answer has a view
        // to go to.
        KatamaWebView view = mKatamaDroid.getViewStack().getChildView(pIndex);
        JSBridge bridge = mKatamaDroid.getJSBridge();
        try {
            Plugin plugin = mPlugins.get(pPluginName);
            if (plugin == null) {
                throw new KatamaException("Unknown plugin: " + pPluginName);
            }
            // Bad JSON in pArguments throws JSONException here, and the page gets it as an error,
            // the same as any plugin failure.
            bridge.sendResult(view, pCallbackId, plugin.execute(pAction, new JSONArray(pArguments)));
        } catch (Exception e) {
            sLogger.e("%s.%s failed: %s", pPluginName, pAction, e);
            // valueOf turns a null exception message into the text "null", so the page is always
            // sent a string.
            bridge.sendError(view, pCallbackId, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Bound to a view's page as androidCommandQueue.
     */
    public class PluginManagerWrapper {

        /**
         * The index of the view this wrapper answers; each view has its own wrapper, so each
         * answer goes back to the page that asked.
         */
        private final int mIndex;

        public PluginManagerWrapper(int pIndex) {
            mIndex = pIndex;
        }

        /**
         * Called by the page; the plugin runs on the UI thread and the answer goes back to the
         * page.
         *
         * @param pArguments the action's arguments, a JSON array
         */
        @JavascriptInterface
        public void exec(final String pPluginName, final String pAction, final String pArguments,
                         final String pCallbackId) {
            mKatamaDroid.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    execute(mIndex, pPluginName, pAction, pArguments, pCallbackId);
                }
            });
        }
    }
}
