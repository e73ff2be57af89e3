/*
 * Tests the push messaging flow: registration, message notifications, error handling with retry
 * alarms, unregistration and location reports. C2DMReceiver turns each broadcast into a started
 * service, and the test then runs C2DMService on that intent itself. The AppConfig and
 * C2DMessaging used here come from Depends, and property changes made here reach the service.
 * setUp writes the URLs of a local Helpers.Server into that config, and the server records each
 * request as method, path and body, so tests compare its request list.
 */
package com.brightcove.android.c2dm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.brightcove.android.AppConfig;
import com.brightcove.android.Helpers;
import com.brightcove.android.KatamaDroid;
import com.brightcove.android.dependency.Depends;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Helpers.RecordingWebView.class)
public class PushTest {

    Application mApp = RuntimeEnvironment.getApplication();
    AppConfig mConfig = Depends.getInstance(AppConfig.class);
    C2DMessaging mMessaging = Depends.getInstance(C2DMessaging.class);
    /**
     * Shadow of the alarm service, used to read the retry and resend alarms that the service
     * schedules.
     */
    ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    Helpers.Server mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new Helpers.Server();
        mConfig.setProperty("pushServerUrl", mServer.url("/push"));
        mConfig.setProperty("sampleServerUrl", mServer.url("/sample"));
        // Clears the static last location so that a location simulated in one test does not carry
        // into another.
        C2DMBaseService.sLastLocation = null;
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /** Sends the intent to the app's receiver and lets the service it starts handle it. */
    private void receive(String pAction, String pExtra, String pValue) {
        new C2DMReceiver().onReceive(mApp, new Intent(pAction).putExtra(pExtra, pValue));
        // The receiver only starts the service, and Robolectric records started services without
        // running them, so the started intent is taken and run through create, handleIntent and
        // destroy.
        Robolectric.buildIntentService(C2DMService.class, shadowOf(mApp).getNextStartedService()).create().handleIntent().destroy();
    }

    private void registration(String pExtra, String pValue) {
        receive(C2DMBaseService.INTENT_REGISTRATION_CALLBACK, pExtra, pValue);
    }

    @Test
    public void registrationIsStoredAndSentToThePushServer() {
        registration("registration_id", "reg1");
        assertEquals("reg1", mMessaging.getRegistrationId(mApp));
        // A registration both stores the id and posts it to pushServerUrl as registrationId.
        assertEquals("[POST /push registrationId=reg1]", mServer.requests.toString());
    }

    @Test
    public void messageIsNotifiedAndItsTapGivesThePageItsId() {
        receive(C2DMBaseService.INTENT_C2DM_RECEIVE, "payload", "{\"id\":\"m1\",\"alert\":\"Hi\"}");
        // A payload that is not JSON adds no notification, so the count stays at one.
        receive(C2DMBaseService.INTENT_C2DM_RECEIVE, "payload", "not json");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Hi", notification.tickerText.toString());

        // The tap opens the main screen, whose push plugin also registers the app, having no id yet.
        KatamaDroid main = Robolectric.buildActivity(KatamaDroid.class, shadowOf(notification.contentIntent).getSavedIntent())
            .setup().get();
        // The message id reaches the page as a javascript: URL that sets window.bc_notificationID.
        assertTrue(Helpers.urls(main.getViewStack().getChildView(0)).contains("javascript:window.bc_notificationID=\"m1\";"));
        Intent register = shadowOf(mApp).getNextStartedService();
        // With no id stored, opening the app starts a registration request that names the
        // configured sender.
        assertEquals(C2DMessaging.REQUEST_REGISTRATION_INTENT, register.getAction());
        assertEquals("push-sender@example.com", register.getStringExtra("sender"));
    }

    @Test
    public void errorsAndUnregistrationClearTheIdAndOnlyUnavailableIsRetried() {
        mMessaging.setRegistrationId(mApp, "old");
        // A non-retryable error clears the stored id and schedules no alarm.
        registration("error", "ACCOUNT_MISSING");
        assertEquals("", mMessaging.getRegistrationId(mApp));
        assertNull(mAlarms.getNextScheduledAlarm());

        registration("error", C2DMBaseService.ERR_SERVICE_NOT_AVAILABLE);
        // SERVICE_NOT_AVAILABLE schedules a retry 30000 ms ahead on the elapsed clock, aimed at
        // C2DMService; the clock here does not move by itself, so now plus 30000 is exact.
        assertEquals(SystemClock.elapsedRealtime() + 30000, mAlarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(C2DMService.class.getName(), mApp.getPackageManager()
            .resolveService(shadowOf(mAlarms.getNextScheduledAlarm().operation).getSavedIntent(), 0).serviceInfo.name);
        registration("error", C2DMBaseService.ERR_SERVICE_NOT_AVAILABLE);
        // After a second unavailable error the stored backoff reads 120000 ms.
        assertEquals(120000, mMessaging.getBackoff(mApp));

        mMessaging.setRegistrationId(mApp, "reg1");
        // An unregistered callback also clears the id.
        registration("unregistered", "com.brightcove.android");
        assertEquals("", mMessaging.getRegistrationId(mApp));
    }

    @Test
    public void sampleServerIsUsedWhenSet() {
        // useSampleGCMServer sends the post to sampleServerUrl, which takes the id as regId
        // instead of registrationId.
        mConfig.setProperty("useSampleGCMServer", "true");
        registration("registration_id", "reg1");
        assertEquals("[POST /sample regId=reg1]", mServer.requests.toString());
    }

    @Test
    public void locationIsSentWithGeoOnAndResentAfterTheWindow() {
        mConfig.setProperty("geoPushNotificationEnabled", "true");
        ShadowLocationManager locations = shadowOf(Depends.getInstance(LocationManager.class));
        // With geo on and the network provider enabled, the first registration still posts only
        // the id, schedules an alarm and leaves no location listener registered.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        registration("registration_id", "reg1");
        assertEquals("[POST /push registrationId=reg1]", mServer.requests.toString());
        assertNotNull(mAlarms.getNextScheduledAlarm());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        new C2DMService();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(1.5);
        location.setLongitude(-2.5);
        // Feeds a network fix of latitude 1.5 and longitude -2.5 for the service to read when it
        // sends.
        locations.simulateLocation(location);
        // A send this soon after registration posts nothing new and keeps an alarm scheduled.
        receive(C2DMBaseService.INTENT_C2DM_SEND, "", "");
        assertEquals(1, mServer.requests.size());
        assertNotNull(mAlarms.getNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // Moving LAST_REGISTRATION_CHANGE 601000 ms, just over ten minutes, into the past lets the
        // next send post the id with latitude and longitude.
        mApp.getSharedPreferences(C2DMessaging.PREFERENCES, 0).edit()
            .putLong(C2DMessaging.LAST_REGISTRATION_CHANGE, System.currentTimeMillis() - 601000).commit();
        receive(C2DMBaseService.INTENT_C2DM_SEND, "", "");
        assertEquals("POST /push registrationId=reg1&latitude=1.5&longitude=-2.5", mServer.requests.get(1));
    }
}
