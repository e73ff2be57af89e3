/*
 * Receives C2DM registration callbacks, pushed messages, retry intents and geo-send intents on the
 * IntentService worker thread, and routes each one to a handler, leaving message display, error
 * reporting and geo sending to subclasses. runIntentInService acquires a process-wide partial wake
 * lock before it starts the service, and onHandleIntent releases that lock in a finally block once
 * the intent has been handled. Construction pulls collaborators from Depends, records whether a
 * network or GPS provider is enabled, and may start location updates that stop at the first fix or
 * when the service is destroyed. That fix is kept in a static field shared across instances. A
 * SERVICE_NOT_AVAILABLE registration error schedules an alarm-driven retry whose backoff doubles
 * each time.
 */
package com.brightcove.android.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.brightcove.android.AppConfig;
import com.brightcove.android.dependency.Depends;
import com.brightcove.android.util.Logger;

import java.io.IOException;

/**
 * Skeleton for C2D messaging.
 * <p/>
 * Intents are handled one at a time on the worker thread of the IntentService.
 *
 */
public abstract class C2DMBaseService extends IntentService implements LocationListener {
    private static final Logger sLogger = new Logger("C2DM");
    /**
     * Extras name/value pairs in the intents
     */
    public final static String EXTRA_UNREGISTERED = "unregistered";
    public final static String EXTRA_ERROR = "error";
    public final static String EXTRA_REGISTRATION_ID = "registration_id";
    /**
     * Intent received from G server with the registration result.
     */
    public final static String INTENT_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    /**
     * Intent send to us from Broadcast receiver, in response to "com.google.android.c2dm.intent.RECEIVE"
     */
    public final static String INTENT_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Intent used to retry the registration.
     */
    public final static String INTENT_C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
    /**
     * Custom action for resending registration info with a location; C2DMService.tryAgainLater
     * schedules it, and onHandleIntent routes it to onSendingGeoC2DMInfo.
     */
    public final static String INTENT_C2DM_SEND = "com.brightcove.android.c2dm.SEND";
    /**
     * Errors returned in EXTRA_ERROR via REGISTRATION_CALLBACK intent.
     */
    public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
    public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
    public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
    public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
    public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
    /**
     * Wakelock
     */
    static PowerManager.WakeLock sWakeLock;
    /**
     * Tag passed to PowerManager when the single shared wake lock is created.
     */
    private static final String WAKELOCK_KEY = "C2DM_LIB";
    public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    /**
     * Snapshot taken once in the constructor, so providers switched on or off later do not change
     * collectingGeoInfo() for this instance.
     */
    final boolean mLocationServiceEnabled;
    /**
     * Static so the fix outlives the service instance that received it; onLocationChanged and
     * setLastLocation write it, and C2DMService reads it when it sends registration info.
     */
    static Location sLastLocation;
    LocationManager mLocationManager;
    AlarmManager mAlarmManager;
    AppConfig mAppConfig;
    C2DMessaging mC2DMessaging;
    String senderId;

    public C2DMBaseService() {
        // The sender id, which super() needs as the service name, is read from the app config.
        super(Depends.getInstance(AppConfig.class).getStringProperty("c2dmEmail"));
        sLogger.d("constructor, thread id: %s", Thread.currentThread().getId());
        // Must run before the next line, which reads mLocationManager; startGeoListener in turn
        // needs mLocationServiceEnabled already set.
        dependencies();
        mLocationServiceEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        startGeoListener(Depends.getApplication());
    }

    /**
     * Looks up each collaborator from Depends; senderId comes from the same "c2dmEmail" property
     * that the constructor passes to super().
     */
    public void dependencies() {
        mAppConfig = Depends.getInstance(AppConfig.class);
        mC2DMessaging = Depends.getInstance(C2DMessaging.class);
        mLocationManager = Depends.getInstance(LocationManager.class);
        mAlarmManager = Depends.getInstance(AlarmManager.class);
        senderId = mAppConfig.getStringProperty("c2dmEmail");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        sLogger.d("onHandleIntent(), intent: %s", intent.getAction());
        sLogger.d("onHandleIntent(), thread: %s", Thread.currentThread().getId());
        Context context = getApplicationContext();
        // Actions other than the four handled ones fall through with no work, but the finally
        // block still runs.
        try {
            if (intent.getAction().equals(INTENT_REGISTRATION_CALLBACK)) {
                handleRegistrationResult(context, intent);
            } else if (intent.getAction().equals(INTENT_C2DM_RECEIVE)) {
                onMessage(context, intent);
            } else if (intent.getAction().equals(INTENT_C2DM_RETRY)) {
                // Registration is pending, and will be retried
                mC2DMessaging.register(context);
            } else if (intent.getAction().equals(INTENT_C2DM_SEND)) {
                // this case only exists when this service is waiting for location service to be ready
                // to send the geo info to the server.
                onSendingGeoC2DMInfo(context);
            }
        } finally {
            // The finally block releases the lock even if a handler throws. The isHeld check
            // matters because intents fired by the retry and geo alarms start the service without
            // going through runIntentInService, so no lock is held for them, and releasing an
            // unheld reference-counted lock throws.
            if (getWakeLock(context).isHeld()) {
                getWakeLock(context).release();
            }
        }
    }

    abstract public void onSendingGeoC2DMInfo(Context pContext);

    protected abstract void onMessage(Context context, Intent intent);

    abstract public void onError(Context context, String errorId);

    /**
     * Acquires the wake lock and hands the intent to C2DMService.
     */
    static void runIntentInService(Context pContext, Intent pIntent) {
        // Acquiring before startService keeps the CPU awake until the worker thread reaches
        // onHandleIntent, which releases the lock.
        getWakeLock(pContext).acquire();
        String className = "com.brightcove.android.c2dm.C2DMService";
        // Redirects the intent to the concrete C2DMService whatever component it first named.
        pIntent.setClassName(pContext, className);
        pContext.startService(pIntent);
    }

    /**
     * Lazily creates one partial wake lock on first use and reuses it for every later call in the
     * process.
     */
    private static PowerManager.WakeLock getWakeLock(Context context) {
        if (sWakeLock == null) {
            PowerManager pmMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sWakeLock = pmMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }
        return sWakeLock;
    }

    /**
     * Default is a no-op. It is called only after the id has been stored, and any IOException it
     * throws is logged by handleRegistrationResult.
     */
    public void onRegistered(Context pContext, String registrationId) throws IOException {
    }

    public void onUnregistered(Context pContext) {
    }

    /**
     * Handles the registration result sent back with the REGISTRATION callback intent.
     */
    private void handleRegistrationResult(Context context, Intent intent) {
        sLogger.d("handleRegistrationResult(), Thread: %s", Thread.currentThread().getId());
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String removed = intent.getStringExtra(EXTRA_UNREGISTERED);
        sLogger.d("dmControl: registrationId = " + registrationId
                + ", error = " + error + ", removed = " + removed);
        if (removed != null) {
            mC2DMessaging.clearRegistrationId(context);
            // Remember we are unregistered
            onUnregistered(context);
        } else if (error != null) {
            // we are not registered, can try again
            mC2DMessaging.clearRegistrationId(context);
            // Registration failed
            sLogger.e("Registration error: %s ", error);
            onError(context, error);
            if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
                // Example: if getBackoff returns 30000, the retry alarm fires 30 s from now, and
                // 60000 is stored for the next failure, then 120000, and so on.
                long backoff = mC2DMessaging.getBackoff(context);
                prepareRegistrationRetry(context, backoff);
                mC2DMessaging.setBackoff(context, backoff * 2);
            }
        } else {
            try {
                mC2DMessaging.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } catch (IOException ex) {
                sLogger.e("Registration error: %s", ex.getMessage());
            }
        }
    }

    /**
     * Lazy fallback for callers that run before dependencies() has filled mAppConfig.
     */
    public AppConfig getAppConfig() {
        if (mAppConfig == null) {
            mAppConfig = Depends.getInstance(AppConfig.class);
        }
        return mAppConfig;
    }

    boolean locationServiceEnabled() {
        return mLocationServiceEnabled;
    }

    /**
     * Called from the constructor. Distance and time of 0 on both providers ask for updates as
     * often as possible until stopListener removes this listener.
     */
    public void startGeoListener(final Context pContext) {
        // start the geo listener
        if (collectingGeoInfo()) {
            sLogger.d("Starting geo listener ...");
            // active an geo listener in order to collection the geo location of this user.
            // 0, 0, means requesting location as often as possible
            this.getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            // Listens on both providers. The first fix from either one, or the end of this service,
            // stops both through stopListener().
            this.getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    private LocationManager getLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = Depends.getInstance(LocationManager.class);
        }
        return mLocationManager;
    }

    /**
     * Both the config flag and the provider snapshot taken at construction must be true.
     */
    protected boolean collectingGeoInfo() {
        return getAppConfig().getBooleanProperty("geoPushNotificationEnabled") && locationServiceEnabled();
    }

    /**
     * Schedule registration to be retried.
     */
    private void prepareRegistrationRetry(Context context, long backoff) {
        sLogger.d("Scheduling registration retry, backoff = " + backoff);
        Intent retryIntent = new Intent(INTENT_C2DM_RETRY);
        PendingIntent retryPIntent = PendingIntent.getService(context,
                0 /*requestCode*/, retryIntent, 0 /*flags*/);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);
    }

    public void setLastLocation(Location pLocation) {
        sLastLocation = pLocation;
    }

    public Location getLastLocation() {
        return sLastLocation;
    }

    public String getRegistrationId() {
        return mC2DMessaging.getRegistrationId(this.getApplicationContext());
    }

    /**
     * One removeUpdates call unregisters this listener from both the network and GPS requests.
     */
    private void stopListener() {
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onDestroy() {
        stopListener();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        sLogger.i("onLocationChanged(): %s", location);
        sLastLocation = location;
        stopListener();
    }

    @Override
    public void onProviderDisabled(String provider) {
        sLogger.i("onProviderDisabled(): %s", provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        sLogger.i("onProviderEnabled(): %s", provider);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        sLogger.i("onStatusChanged(): %s", provider);
    }

    /**
     * C2DMService uses this Depends-supplied manager for its geo-send alarm, while registration
     * retries use the system service from the context.
     */
    public AlarmManager getAlarmManager() {
        return mAlarmManager;
    }
}
