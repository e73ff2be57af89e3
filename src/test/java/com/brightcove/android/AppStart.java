package com.brightcove.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric, its host here, and prints what it shows (see the README); not
 * one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Activity splash = Robolectric.buildActivity(LoadingScreenActivity.class).setup().get();
        show("Showing " + splash.getClass().getSimpleName() + " (splash_screen)");
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        KatamaDroid main = Robolectric.buildActivity(KatamaDroid.class, next).setup().get();
        AppManifest manifest = main.getManifest();
        show("Showing " + main.getClass().getSimpleName() + ", manifest \"" + manifest.getName() + "\" with "
             + manifest.getNumberOfViews() + " views");
        KatamaWebView home = main.getViewStack().getChildView(main.getCurrentViewIndex());
        show("Current view " + main.getCurrentViewIndex() + " \"" + main.getCurrentViewName() + "\": "
             + home.getUrl() + (home.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)"));
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            show("Menu item: " + menu.getItem(i).getTitle() + (menu.getItem(i).getIcon() != null ? " (icon)" : ""));
        }

        show("Ten seconds later the app-status check runs");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Intent deactivated = null;
        for (int i = 0; i < 100 && deactivated == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            deactivated = shadowOf(main).getNextStartedActivity();
        }
        if (deactivated == null) {
            show("No deactivated answer: " + main.getClass().getSimpleName() + " keeps running");
        } else {
            show("Showing " + deactivated.getComponent().getShortClassName() + ": "
                 + deactivated.getStringExtra(AppDeactivatedScreenActivity.EXTRA_DEACTIVATION_HTML)
                 + (main.isFinishing() ? "; the main screen finished" : ""));
        }
    }

    private static void show(String pLine) {
        System.out.println("==> " + pLine);
    }
}
