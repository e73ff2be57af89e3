package com.brightcove.android;

import com.brightcove.android.util.Logger;
import com.brightcove.android.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the plugin classes that the settings list under "plugins", comma separated.
 */
public class PluginLoader {

    private static final Logger sLogger = new Logger(PluginLoader.class);

    /**
     * @return the plugins by their simple class name; a class that can't be created is skipped
     */
    public Map<String, Plugin> loadPlugins(KatamaDroid pKatamaDroid) {
        Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
        String classNames = pKatamaDroid.getAppConfig().getStringProperty("plugins");
        if (StringUtil.isEmptyString(classNames)) {
            return plugins;
        }
        for (String className : classNames.split(",")) {
            try {
                Plugin plugin = Class.forName(className.trim()).asSubclass(Plugin.class).newInstance();
                plugin.setKatamaDroid(pKatamaDroid);
                plugins.put(plugin.getClass().getSimpleName(), plugin);
            } catch (Exception e) {
                sLogger.e("Can not create the plugin %s: %s", className, e);
            }
        }
        return plugins;
    }
}
