package com.brightcove.android;

import android.app.Application;

import com.brightcove.android.dependency.Depends;

/**
 * Hands the application to Depends before any service or activity asks it for an instance.
 */
public class KatamaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Depends.setApplication(this);
    }
}
