/*
 * Concrete service that reports the registration id, plus a location when geo collection is on,
 * through a RegistrationInfoSender chosen by config. It also turns pushed payloads into status-bar
 * notifications that open KatamaDroid with that payload. When a location is wanted but no fix
 * exists yet, it sends without one and then uses a 10 s RTC alarm carrying INTENT_C2DM_SEND to
 * come back through onSendingGeoC2DMInfo. Once ten minutes have passed since the last registration
 * change and a fix exists, it resends with that location.
 */
package com.brightcove.android.c2dm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.brightcove.android.KatamaDroid;
import com.brightcove.android.PushNotificationMessage;
import com.brightcove.android.R;
import com.brightcove.android.util.Logger;

import org.json.JSONException;

/**
 * Brightcove specific implementation of C2DMBaseService
 */
public class C2DMService extends C2DMBaseService {
    /**
     * 600 * 1000 = 600000 ms, ten minutes counted from getLastRegistrationChange.
     */
    private static final int TIME_OUT_FOR_GEO = 600 * 1000;
    /**
     * Delay of 10000 ms between checks for a location fix.
     */
    private static final int TIME_WAIT_FOR_GEO = 10 * 1000;
    private static Logger sLogger = new Logger("C2DM");
    RegistrationInfoSender registrationInfoSender;

    public C2DMService() {
        super();
        // super() has already run dependencies(), so mAppConfig is set by this point.
        boolean usingSampleGCMServer = mAppConfig.getBooleanProperty("useSampleGCMServer");
        if (usingSampleGCMServer) {
            registrationInfoSender = new SampleServerRegistrationInfoSender();
        } else {
            registrationInfoSender = new RegistrationInfoSenderImpl(mAppConfig);
        }
    }

    @Override
    public void onRegistered(Context pContext, String registrationId) {
        sLogger.i("onRegistered(), registrationID: %s", registrationId);
        if (!collectingGeoInfo()) {
            registrationInfoSender.sendingInfoToServer(registrationId, null);
        } else if (getLastLocation() != null) {
            registrationInfoSender.sendingInfoToServer(registrationId, getLastLocation());
        } else {
            registrationInfoSender.sendingInfoToServer(registrationId, getLastLocation());
            tryAgainLater(pContext);
        }
    }

    @Override
    public void onSendingGeoC2DMInfo(Context pContext) {
        sLogger.i("onSendingGeoC2DMInfo()");
        // Before the window ends this call re-arms the 10 s alarm. After it, the service resends
        // with the fix, or re-arms the alarm until a fix arrives.
        if (timeOutAlready(pContext)) {
            if (getLastLocation() != null) {
                registrationInfoSender.sendingInfoToServer(getRegistrationId(), getLastLocation());
            } else {
                tryAgainLater(pContext);
            }
        } else {
            tryAgainLater(pContext);
        }
    }

    /**
     * Example: with a registration change at time T, a call at T + 600000 returns false, and a
     * call at T + 600001 returns true.
     */
    private boolean timeOutAlready(Context pContext) {
        long registerTime = mC2DMessaging.getLastRegistrationChange(pContext);
        return System.currentTimeMillis() > registerTime + TIME_OUT_FOR_GEO;
    }

    /**
     * Explicit component, requestCode 0 and flags 0 give the same PendingIntent each time, so
     * set() replaces any earlier pending send alarm. RTC without WAKEUP waits for the device to be
     * awake.
     */
    private void tryAgainLater(Context pContext) {
        Intent sendIntent = new Intent(C2DMBaseService.INTENT_C2DM_SEND).setClass(pContext, C2DMService.class);
        PendingIntent sendPendingIntent = PendingIntent.getService(pContext, 0, sendIntent, 0);
        this.getAlarmManager().set(AlarmManager.RTC, System.currentTimeMillis() + TIME_WAIT_FOR_GEO, sendPendingIntent);
    }

    /**
     * Called when the device has been unregistered.
     */
    @Override
    public void onUnregistered(Context context) {
        sLogger.i("onUnregistered(), got here!");
    }

    /**
     * Called on registration error. This is called in the context of a Service - no dialog or UI.
     */
    @Override
    public void onError(Context context, String errorId) {
        sLogger.w("onError(), %s", errorId);
    }

    /**
     * Called when a cloud message has been received.
     */
    @Override
    protected void onMessage(Context pContext, Intent pIntent) {
        sLogger.i("onMessage");
        try {
            String payload = pIntent.getStringExtra("payload");
            sLogger.i("message.payload: %s", payload);
            PushNotificationMessage message = new PushNotificationMessage(payload);
            // Messages with the same id hash replace one another's notification rather than
            // stacking.
            int notificationID = message.getId().hashCode();

            PendingIntent pendingIntent = createPendingIntent(payload);
            Notification notification = createNotification(pContext, message.getAlert(), pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationID, notification);

        } catch (JSONException e) {
            sLogger.e("Payload message is not in right format", e);
        }
        sLogger.i("onMessage() finish");
    }

    private PendingIntent createPendingIntent(String payload) {
        Intent notificationIntent = new Intent(this, KatamaDroid.class).putExtra("payload", payload);
        // Every notification shares requestCode 0, and FLAG_UPDATE_CURRENT overwrites the extras,
        // so each pending notification opens with the most recently received payload.
        return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification createNotification(Context pContext, String pAlert, PendingIntent pendingIntent) {
        int icon = R.drawable.ic_push_notification;
        long when = System.currentTimeMillis();
        CharSequence title = getAppConfig().getStringProperty("applicatoinName");
        Notification notification = new Notification(icon, pAlert, when);
        // The LED flashes green, 300 ms on and 1000 ms off. FLAG_AUTO_CANCEL removes the
        // notification when it is tapped.
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(pContext, title, pAlert, pendingIntent);
        return notification;
    }
}
