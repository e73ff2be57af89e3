/*
 * Drives the splash screen's timing and the main screen's first page under Robolectric, with
 * RecordingWebView installed so every javascript: url the app loads can be seen. The splash tests
 * pin down when the main screen is started, including across a pause. The main screen test checks
 * which page globals reach the home view and which only the first view gets.
 */
package com.brightcove.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Helpers.RecordingWebView.class)
public class MainScreenTest {

    @Test
    public void splashStartsTheMainScreenAfterItsTime() {
        ActivityController<LoadingScreenActivity> splash = Robolectric.buildActivity(LoadingScreenActivity.class).setup();
        // 2400 ms is just short of the splash time, so nothing is started yet; 100 ms more reaches
        // 2500 ms, when the main screen must start and the splash must finish.
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(KatamaDroid.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void splashPausedDuringItsTimeGoesOnWhenResumed() {
        ActivityController<LoadingScreenActivity> splash = Robolectric.buildActivity(LoadingScreenActivity.class).setup();
        splash.pause();
        // Time passed while paused must not start the main screen; resuming after that time starts
        // it at once, without more idling.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        splash.resume();
        assertEquals(KatamaDroid.class.getName(),
                     shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsTheHomeViewWithThePageGlobals() {
        // The session flag is static and outlives a single test in the same JVM, so it is reset to
        // make this launch count as a new session.
        KatamaWebView.sSessionStartFlag.set(false);
        KatamaDroid activity = Robolectric.buildActivity(KatamaDroid.class).setup().get();

        ViewGroup container = activity.findViewById(R.id.main_container);
        KatamaWebView home = (KatamaWebView) container.getChildAt(0);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals("file:///android_asset/index.html", home.getUrl());
        List<String> urls = Helpers.urls(home);
        assertTrue(urls.contains("javascript:window.bc_isNative=true;"));
        // The app starts with empty preferences here, so bc_firstRun is true; with no push
        // payload, bc_notificationID is undefined.
        assertTrue(urls.contains("javascript:window.bc_firstRun=true;"));
        assertTrue(urls.contains("javascript:window.bc_sessionStart=true;"));
        assertTrue(urls.contains("javascript:window.bc_configurations=" + activity.getManifest().getJsonString()));
        assertTrue(urls.contains("javascript:window.bc_notificationID=undefined;"));

        // The second view gets bc_isNative but not the first-run and session-start globals, which
        // only the first view shown receives.
        activity.getViewStack().goForwardTo(1);
        List<String> second = Helpers.urls(activity.getViewStack().getChildView(1));
        assertTrue(second.contains("javascript:window.bc_isNative=true;"));
        assertFalse(second.contains("javascript:window.bc_firstRun=true;"));
        assertFalse(second.contains("javascript:window.bc_sessionStart=true;"));
    }
}
