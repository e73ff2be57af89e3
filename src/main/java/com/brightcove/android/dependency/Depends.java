/*
 * Serves one lazily made instance for each requested class from a synchronized static map, so
 * every caller of a class gets the same object until setApplication runs again. create knows four
 * classes: AppConfig, initialised from the application's assets; C2DMessaging; and the location
 * and alarm system services. Any other class throws IllegalArgumentException. setApplication must
 * run first, because three of the four read the application.
 */
package com.brightcove.android.dependency;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.brightcove.android.AppConfig;
import com.brightcove.android.c2dm.C2DMessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance each of the app's AppConfig (initialised), C2DMessaging and the system's
 * LocationManager and AlarmManager.
 */
public class Depends {

    private static final Map<Class<?>, Object> sInstances = new HashMap<Class<?>, Object>();
    private static Application                 sApplication;

    /**
     * Called by the application class; instances made for an earlier application are dropped.
     */
    public static synchronized void setApplication(Application pApplication) {
        sApplication = pApplication;
        // Clearing the map makes the next getInstance build each instance again against the new
        // application, so an AppConfig reads that application's assets afresh.
        sInstances.clear();
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static synchronized <T> T getInstance(Class<T> pClass) {
        Object instance = sInstances.get(pClass);
        // A null from create, such as a missing system service, is stored, so the next call tries
        // to make the instance again.
        if (instance == null) {
            instance = create(pClass);
            sInstances.put(pClass, instance);
        }
        return pClass.cast(instance);
    }

    private static Object create(Class<?> pClass) {
        if (pClass == AppConfig.class) {
            AppConfig appConfig = new AppConfig();
            appConfig.init(sApplication);
            return appConfig;
        } else if (pClass == C2DMessaging.class) {
            return new C2DMessaging();
        } else if (pClass == LocationManager.class) {
            return sApplication.getSystemService(Context.LOCATION_SERVICE);
        } else if (pClass == AlarmManager.class) {
            return sApplication.getSystemService(Context.ALARM_SERVICE);
        }
        throw new IllegalArgumentException("No instance of " + pClass);
    }
}
