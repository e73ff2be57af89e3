/*
 * Runs the app under Robolectric the way a device would start it and prints what each screen
 * shows: the splash, then the main screen started from the splash's intent, then whatever the
 * app-status check starts after ten seconds. It asserts nothing.
 */
package com.brightcove.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app in Robolectric and prints what it shows (see the README); not one of the tests. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Sends the app's Log output to standard output so it appears beside the printed steps.
        ShadowLog.stream = System.out;
        LoadingScreenActivity splash = Robolectric.buildActivity(LoadingScreenActivity.class).setup().get();
        System.out.println("==> Showing the splash screen");
        // Two and a half seconds of looper time lets the splash reach the point where it starts
        // the main screen.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);

        KatamaDroid main = Robolectric.buildActivity(KatamaDroid.class, shadowOf(splash).getNextStartedActivity())
            .setup().get();
        KatamaWebView view = main.getViewStack().getChildView(main.getCurrentViewIndex());
        System.out.println("==> Showing KatamaDroid, manifest \"" + main.getManifestName() + "\" with "
            + main.getManifest().getNumberOfViews() + " views; current view \"" + main.getCurrentViewName()
            + "\": " + view.getUrl() + (view.isShown() ? " (shown)" : ""));

        System.out.println("==> Ten seconds on, the app-status check");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Intent next = null;
        // The status answer may come from work outside the main looper, so this waits in real
        // time, up to about ten seconds in 100 ms steps, idling the looper each time.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            next = shadowOf(main).getNextStartedActivity();
        }
        System.out.println(next == null ? "==> No deactivated answer: the main screen keeps running"
            : "==> Showing " + next.getComponent().getShortClassName() + ": "
              + next.getStringExtra(AppDeactivatedScreenActivity.EXTRA_DEACTIVATION_HTML));
    }
}
