/*
 * Checks how the main screen acts on the app-status answer from appStatusUrl, using a local server
 * that reports the app as deactivated with a short HTML body. Each test starts KatamaDroid with
 * chosen config properties and lets looper time pass. It then looks at which activity was started,
 * whether the main screen is finishing and which requests the server got.
 */
package com.brightcove.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DeactivationTest {

    static final String HTML = "<p>Gone</p>";
    Helpers.Server mServer;
    ActivityController<KatamaDroid> mController;

    @Before
    public void setUp() throws Exception {
        // Background tasks run inline on the calling thread, so a status request finishes within
        // the looper idling that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mServer = new Helpers.Server();
        mServer.answer("/status", 200, "{\"deactivated\":true,\"deactivationHTML\":\"" + HTML + "\"}");
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /** Starts the main screen with these settings (key, value, ...) and lets the seconds pass. */
    private KatamaDroid start(int pSeconds, String... pSettings) {
        mController = Robolectric.buildActivity(KatamaDroid.class);
        // Settings come as key, value pairs and are set before setup, so the activity already sees
        // them while it is created.
        for (int i = 0; i < pSettings.length; i += 2) {
            mController.get().getAppConfig().setProperty(pSettings[i], pSettings[i + 1]);
        }
        mController.setup();
        ShadowLooper.idleMainLooper(pSeconds, TimeUnit.SECONDS);
        return mController.get();
    }

    @Test
    public void deactivatedAnswerShowsTheDeactivationScreen() {
        KatamaDroid main = start(10, "appStatusUrl", mServer.url("/status"));
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppDeactivatedScreenActivity.class.getName(), intent.getComponent().getClassName());
        AppDeactivatedScreenActivity screen = Robolectric.buildActivity(AppDeactivatedScreenActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The deactivation screen shows the answer's HTML through loadDataWithBaseURL in the web
        // view that is its first content child.
        assertEquals(HTML, shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void noAnswerAndNothingKeptKeepsTheAppRunning() {
        String gone = mServer.url("/status");
        // Closing the server first makes the status request fail, and with no answer kept from an
        // earlier run the app stays on the main screen.
        mServer.close();
        KatamaDroid main = start(10, "appStatusUrl", gone);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void keptAnswerIsUsedWhenTheServerIsGoneAndOnRestart() {
        start(10, "appStatusUrl", mServer.url("/status"));
        mServer.close();
        // With the server gone, the main screen is expected to be still running after nine seconds
        // and then to finish on restart, using the answer kept by the first start.
        KatamaDroid main = start(9, "appStatusUrl", mServer.url("/status"));
        assertFalse(main.isFinishing());
        mController.stop().restart();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertEquals(HTML, shadowOf(main).getNextStartedActivity().getStringExtra(
                AppDeactivatedScreenActivity.EXTRA_DEACTIVATION_HTML));
    }

    @Test
    public void workshopModeAsksNothing() {
        KatamaDroid main = start(10, "appStatusUrl", mServer.url("/status"), "workshopMode", "true");
        mController.stop().restart();
        ShadowLooper.idleMainLooper();
        // In workshop mode neither the timed check nor the restart sends any request.
        assertTrue(mServer.requests.isEmpty());
        assertFalse(main.isFinishing());
    }
}
