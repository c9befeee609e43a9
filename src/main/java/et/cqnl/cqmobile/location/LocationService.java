/*
 * Runs a self-rescheduling location cycle as an Android started service. A wakeup alarm broadcasts
 * LOCATION_UPDATE_INTENT, and the receiver asks LocationUpdateWithFallback for one fix through an
 * ordered list of provider steps. The fix goes to the highest-priority active handler (SMS alarm,
 * then alarm, then continuous), and when the request completes the next alarm is armed from that
 * handler's interval. Command broadcasts, configuration changes and login/logout events create or
 * clear handlers, and each change to the top handler re-arms the alarm. Short intervals also
 * switch on a permanent GPS and network subscription that feeds LocationCache. Clearing
 * locationUpdateIntent in onDestroy is what stops the chain.
 */
package et.cqnl.cqmobile.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;

import et.cqnl.cqmobile.events.IUserInterfaceEventListener;
import et.cqnl.cqmobile.events.UserInterfaceEventController;
import et.cqnl.cqmobile.events.UserInterfaceEventName;
import et.cqnl.cqmobile.location.handlers.AlarmLocationHandler;
import et.cqnl.cqmobile.location.handlers.ContinuousLocationHandler;
import et.cqnl.cqmobile.location.handlers.LocationHandler;
import et.cqnl.cqmobile.location.handlers.SmsAlarmLocationHandler;
import et.cqnl.cqmobile.util.LogOptions;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.AlarmingFacade;
import et.cqnl.mobile.alarm.ConfigurationCallback;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.LocationConfiguration;
import et.cqnl.mobile.service.SubService;
import et.cqnl.util.ICompletionCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Configuration changes arrive through signalStateChange and login/logout through handleEvent;
 * both paths end in the same handler enable/disable logic that re-arms the update alarm.
 */
public class LocationService extends SubService implements ConfigurationCallback, IUserInterfaceEventListener {
    private static final String TAG = "LocationService";

    /**
     * Boolean extra on the alarm intent. When true, the receiver builds the initial step list and
     * forces the following request to run at once instead of waiting out the interval.
     */
    public static final String IS_INITIAL = "IS_INITIAL";

    /**
     * Action of the alarm broadcast. locationReceiver listens for it, and each delivery runs one
     * location request and then schedules the next alarm.
     */
    private static final String LOCATION_UPDATE_INTENT = RuntimeController.getInstance().prefixIntentName("location.update");

    // Update intervals up to this many seconds switch on 'always on' location updates
    private static final int LOCATION_UPDATE_ALWAYS_ON_THRESHOLD_IN_SECONDS = 60;

    // Minimum time between 'always on' location updates, passed to the location manager
    private static final int LOCATION_UPDATE_ALWAYS_ON_INTERVAL_IN_SECONDS = 1;

    /**
     * Passed as the fifth argument of the update steps; only the first network step of an initial
     * request passes 0 instead.
     */
    private static final int LOCATION_UPDATE_MAXIMUM_AGE_IN_SECONDS = 30;

    /*
        Intents
     */
    public static final String ENABLE_ALARM_LOCATION_INTENT = RuntimeController.getInstance().prefixIntentName("location.enablealarmlocation");
    /**
     * These enable/disable actions are all dispatched by commandReceiver; the enable-alarm action
     * reads its alarm id from ALARM_LOCATION_INTENT_ALARM_ID.
     */
    public static final String DISABLE_ALARM_LOCATION_INTENT = RuntimeController.getInstance().prefixIntentName("location.disablealarmlocation");
    public static final String ENABLE_ALARM_SMS_LOCATION_INTENT = RuntimeController.getInstance().prefixIntentName("location.enablealarmsmslocation");
    public static final String DISABLE_ALARM_SMS_LOCATION_INTENT = RuntimeController.getInstance().prefixIntentName("location.disablealarmsmslocation");
    /**
     * Makes commandReceiver call getLocationSettings; checkContinuousLocationHandler broadcasts it
     * itself on start when no location configuration exists.
     */
    public static final String UPDATE_LOCATION_SETTINGS_INTENT = RuntimeController.getInstance().prefixIntentName("location.updatelocationsettings");

    /*
        Extra parameters
     */
    public static final String ALARM_LOCATION_INTENT_ALARM_ID = RuntimeController.getInstance().prefixIntentName("location.alarmlocationalarmid");

    /**
     * Held by onStartCommand, by the first half of onDestroy and while a settings response is
     * applied, so those three do not interleave. The receiver callbacks and the synchronized
     * updateAlwaysOnLocationUpdatesState do not take this lock.
     */
    private final Object locationSync = new Object();

    /*
        Location configuration
     */
    // Alarm manager used to set update alarms
    private AlarmManager alarmManager;

    // Intent broadcast by the alarm manager when a location update is due
    private Intent locationUpdateIntent;
    /**
     * Rebuilt on every schedule with FLAG_CANCEL_CURRENT so it carries the current IS_INITIAL
     * extra; stopLocationUpdateRequests cancels both it and its alarm.
     */
    private PendingIntent locationPendingIntent;

    // Receiver for the location updates
    private BroadcastReceiver locationReceiver;

    // Receiver for requesting location updates
    private BroadcastReceiver commandReceiver;

    // Used to perform a single location update request
    private LocationUpdateWithFallback locationUpdateWithFallback;

    // Whether 'always on' location updates are active
    private boolean locationUpdatesAlwaysOn;

    // Location manager used for the 'always on' location updates
    private LocationManager locationManager;

    /**
     * Timestamp of the moment the last location update was requested
     */
    private Date lastLocationUpdateRequested = null;
    
    /*
        Location handling
     */
    // Information about the location configuration
    private LocationConfiguration locationConfiguration;

    // Continuous tracking
    private boolean continuousTrackingEnabled;

    /**
     * Null whenever continuous tracking is off. It ranks lowest in getTopLocationHandler, so it
     * drives updates only while neither alarm handler is set.
     */
    ContinuousLocationHandler continuousLocationHandler;

    // Alarms can activate a location update
    AlarmLocationHandler alarmLocationHandler;

    /**
     * SMS alarms can trigger location updates (to determine the location state).
     */
    SmsAlarmLocationHandler smsAlarmLocationHandler;

    /**
     * Puts every fix from the 'always on' GPS and network subscriptions into LocationCache; only
     * updateAlwaysOnLocationUpdatesState registers and removes it.
     */
    private LocationListener alwaysOnLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                LocationCache.getInstance().UpdateLocation(location);

                RuntimeController.getInstance().debugLog(TAG, String.format("Continuous location listener: location changed (%s) ", getLocationLoggingText(location)));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            RuntimeController.getInstance().debugLog(TAG, String.format("Continuous location listener: provider %s enabled", provider));
        }

        @Override
        public void onProviderDisabled(String provider) {
            RuntimeController.getInstance().debugLog(TAG, String.format("Continuous location listener: provider %s disabled", provider));
        }
    };

    /**
     * The configuration is fetched once here; the null checks on locationConfiguration in later
     * methods cover Configuration.get having returned null.
     */
    public LocationService() {
        locationConfiguration = (LocationConfiguration)Configuration.get(ConfigurationComponent.LOCATION);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The whole start runs under locationSync, so a settings response cannot be applied while
        // the receivers and the location manager are being set up.
        synchronized (locationSync) {
            RuntimeController.getInstance().initialize(this);

            final Context context = getApplicationContext();

            RuntimeController.getInstance().infoLog(TAG, "Location Service started", EnumSet.of(LogOptions.TOAST_SHOW_SHORT));

            locationConfiguration.load(context);
            locationConfiguration.registerStateCallbackHandler(this);

            // Removing before adding keeps exactly one registration, because the sticky service
            // can receive onStartCommand many times.
            UserInterfaceEventController.getInstance().removeListener(this);
            UserInterfaceEventController.getInstance().addListener(this);

            // Get a reference to the system location manager
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Recreated on every start, bound to the location manager just fetched.
            locationUpdateWithFallback = new LocationUpdateWithFallback(getApplicationContext(), locationManager);

            // Create a new intent
            locationUpdateIntent = new Intent(LOCATION_UPDATE_INTENT);

            // Create a broadcast listener for the location request intent
            if (locationReceiver == null) {
                // The null check keeps repeated starts from registering a second receiver;
                // onDestroy unregisters it and clears the field, so a later start registers again.
                locationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final boolean isInitial = intent.getBooleanExtra(IS_INITIAL, false);

                        RuntimeController.getInstance().debugLog(TAG, String.format("Location broadcast receiver. Intent: %s; Initial: %s", intent.getAction(), isInitial));

                        // The location itself is ignored here. The callback only keeps the cycle
                        // going, and requestSingleLocationUpdate calls it even when no fix was
                        // found.
                        requestSingleLocationUpdate(isInitial, new ICompletionCallback<Location>() {
                            @Override
                            public void done(Location location) {
                                // A request still running when the service was destroyed has nothing to schedule
                                if (locationUpdateIntent != null) {
                                    // The next request is never initial, but after an initial one
                                    // forceDirect makes it fire at once. Example: an initial
                                    // request completes, the alarm is set to elapsedRealtime()+0
                                    // with IS_INITIAL false, and the normal step list runs next.
                                    scheduleNextLocationUpdateRequest(false, isInitial);
                                }
                            }
                        });
                    }
                };

                IntentFilter filter = new IntentFilter(LOCATION_UPDATE_INTENT);
                AlarmingFacade.registerAppReceiver(context, locationReceiver, filter);
            }

            // Register the command receiver
            if (commandReceiver == null) {
                commandReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String intentName = intent.getAction();

                        RuntimeController.getInstance().debugLog(TAG, String.format("Intent received: %s", intentName));

                        // Only the five registered actions are acted on. The enable-alarm case
                        // passes the alarm id extra, which is null when the sender omitted it.
                        if (intentName.equals(ENABLE_ALARM_LOCATION_INTENT)) {
                            String alarmId = intent.getStringExtra(ALARM_LOCATION_INTENT_ALARM_ID);
                            initializeAlarmLocationHandler(alarmId);
                        } else if (intentName.equals(DISABLE_ALARM_LOCATION_INTENT)) {
                            disableAlarmLocationHandler();
                        } else if (intentName.equals(ENABLE_ALARM_SMS_LOCATION_INTENT)) {
                            enableAlarmSmsLocationHandler();
                        } else if (intentName.equals(DISABLE_ALARM_SMS_LOCATION_INTENT)) {
                            disableAlarmSmsLocationHandler();
                        } else if (intentName.equals(UPDATE_LOCATION_SETTINGS_INTENT)) {
                            getLocationSettings();
                        }
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction(ENABLE_ALARM_LOCATION_INTENT);
                filter.addAction(DISABLE_ALARM_LOCATION_INTENT);
                filter.addAction(ENABLE_ALARM_SMS_LOCATION_INTENT);
                filter.addAction(DISABLE_ALARM_SMS_LOCATION_INTENT);
                filter.addAction(UPDATE_LOCATION_SETTINGS_INTENT);
                AlarmingFacade.registerAppReceiver(context, commandReceiver, filter);
            }

            // With true, a missing configuration triggers a settings broadcast; with a
            // configuration present, its dirty flag decides whether scheduling restarts.
            checkContinuousLocationHandler(true);

            // We want this service to continue running until it is explicitly stopped, so return sticky.
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // The alarm and the 'always on' subscription are stopped first and under the lock; this
        // must happen before locationManager is cleared below, because removing the listener needs
        // the manager.
        synchronized (locationSync) {
            // Stop requesting location updates
            stopLocationUpdateRequests();
            updateAlwaysOnLocationUpdatesState(0, 0);
        }

        if (locationReceiver != null) {
            getApplicationContext().unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }

        // With the intent cleared, stopLocationUpdateRequests does nothing and a request still in
        // flight does not arm another alarm.
        locationUpdateIntent = null;

        locationConfiguration.unregisterStateCallbackHandler(this);

        UserInterfaceEventController.getInstance().removeListener(this);

        if (locationManager != null) {
            locationManager = null;
        }

        if (commandReceiver != null) {
            getApplicationContext().unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }

        RuntimeController.getInstance().infoLog(TAG, "Location Service stopped", EnumSet.of(LogOptions.TOAST_SHOW_SHORT));
    }

    /**
     * Cancels the pending alarm, picks the top handler and arms one wakeup alarm for its next
     * request. With no handler active it also turns off 'always on' updates and leaves nothing
     * scheduled. initial is stored in the intent for the receiver; both initial and forceDirect
     * make the alarm fire at once.
     */
    private void scheduleNextLocationUpdateRequest(final boolean initial, final boolean forceDirect) {
        RuntimeController.getInstance().infoLog(TAG, "scheduleNextLocationUpdateRequest");

        // Stop active location requests
        stopLocationUpdateRequests();

        LocationHandler locationHandler = getTopLocationHandler();

        if(locationHandler == null) {
            updateAlwaysOnLocationUpdatesState(0, 0);
            RuntimeController.getInstance().debugLog(TAG, "Location retrieval stopped");
            return;
        }

        final Context context = getApplicationContext();

        // Fetched lazily; stopLocationUpdateRequests treats a null alarmManager as nothing having
        // been scheduled yet.
        if(alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        // The extra is set on the shared intent before the pending intent is built, so the alarm
        // broadcast carries it.
        locationUpdateIntent.putExtra(IS_INITIAL, initial);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 for this
        // intent, so the extra just set is the one delivered.
        locationPendingIntent = PendingIntent.getBroadcast(context, 0, locationUpdateIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        int defaultInterval = locationHandler.getUpdateInterval();
        // Re-evaluated on every schedule, so switching to a handler with a different interval or
        // timeout turns the 'always on' subscription on or off.
        updateAlwaysOnLocationUpdatesState(defaultInterval, locationHandler.getMaxTimeout());
        long atTimeSinceBoot = calculateNextLocationUpdateTimeStamp(initial, forceDirect, defaultInterval);

        RuntimeController.getInstance().infoLog(TAG, String.format("Scheduling next location request at %sms (since boot time) (initial: %s, forceDirect: %s, default delay: %s)", atTimeSinceBoot, initial, forceDirect, defaultInterval));

        // set arms a single alarm; the next one is armed only after the fired request completes.
        // ELAPSED_REALTIME_WAKEUP wakes the device and ignores wall clock changes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, atTimeSinceBoot, locationPendingIntent);

        RuntimeController.getInstance().debugLog(TAG, "Location retrieval scheduled");
    }

    /**
     * Counts the delay from the start of the previous request, so the time that request took is
     * absorbed. Example: with a 300 s interval and a request that took 40 s, the next alarm fires
     * about 260 s after it completed.
     */
    private long calculateNextLocationUpdateTimeStamp(boolean initial, boolean forceDirect, int defaultInterval) {
        // Seconds since requestSingleLocationUpdate last started, or 0 before the first request.
        // This uses the wall clock, while the alarm itself is based on time since boot.
        int lastReportedSecondsPassed = lastLocationUpdateRequested != null ? (int) (new Date().getTime() - lastLocationUpdateRequested.getTime())/1000 : 0;

        int nextTimeoutSeconds = defaultInterval - lastReportedSecondsPassed;

        // Example: with a 300 s interval and a last request 340 s ago, 300 - 340 = -40 becomes 0
        // and the alarm fires at once; 120 s ago gives 180 s, i.e. elapsedRealtime()+180000.
        if(initial || forceDirect || nextTimeoutSeconds < 0) {
            nextTimeoutSeconds = 0;
        }

        return SystemClock.elapsedRealtime() + (nextTimeoutSeconds * 1000);
    }

    /**
     * Synchronized on the service instance rather than locationSync. It registers or removes the 1
     * s GPS and network subscription only when the wanted state differs from
     * locationUpdatesAlwaysOn.
     */
    private synchronized void updateAlwaysOnLocationUpdatesState(int updateIntervalInSeconds, int maxTimeoutInSeconds) {
        // Examples: interval 30 gives on (≤60); 300 with a max timeout of 600 gives on; 300 with
        // 120 gives off; the 0 passed by onDestroy or when no handler exists gives off.
        boolean alwaysOnEnabled = updateIntervalInSeconds > 0 && (updateIntervalInSeconds <= LOCATION_UPDATE_ALWAYS_ON_THRESHOLD_IN_SECONDS || updateIntervalInSeconds < maxTimeoutInSeconds);

        if(alwaysOnEnabled && !locationUpdatesAlwaysOn) {
            RuntimeController.getInstance().debugLog(TAG, "Enabling 'always on' location updates");

            // Only switching on checks the fine location permission. If it is denied, the flag
            // stays false, so the next schedule tries again.
            int checkPermission = ActivityCompat.checkSelfPermission(RuntimeController.getInstance().getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkPermission == PackageManager.PERMISSION_GRANTED) {
                // Both providers report to the same listener at most once a second, with no
                // minimum distance, on the main thread's looper.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_ALWAYS_ON_INTERVAL_IN_SECONDS * 1000, 0, alwaysOnLocationListener, Looper.getMainLooper());
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_ALWAYS_ON_INTERVAL_IN_SECONDS * 1000, 0, alwaysOnLocationListener, Looper.getMainLooper());
            } else {
                RuntimeController.getInstance().warningLog(TAG, "Not allowed to enable location updates, user doesn't allow it");
                alwaysOnEnabled = false;
            }
        } else if(!alwaysOnEnabled && locationUpdatesAlwaysOn) {
            RuntimeController.getInstance().debugLog(TAG, "Disabling 'always on' location updates");
            locationManager.removeUpdates(alwaysOnLocationListener);
        }

        // True only after the listener was actually registered, so later calls and
        // requestSingleLocationUpdate see the real subscription state.
        locationUpdatesAlwaysOn = alwaysOnEnabled;
    }

    /**
     * Cancels the pending intent and its alarm; does nothing before the first schedule or after
     * onDestroy has cleared the intent.
     */
    private void stopLocationUpdateRequests() {
        RuntimeController.getInstance().debugLog(TAG, "stopLocationUpdateRequests()");

        if(locationUpdateIntent != null && alarmManager != null) {
            RuntimeController.getInstance().infoLog(TAG, "cancelling alarm");
            locationPendingIntent.cancel();
            alarmManager.cancel(locationPendingIntent);
        }
    }

    /**
     * Records the start time used by calculateNextLocationUpdateTimeStamp, then builds an ordered
     * list of provider steps for LocationUpdateWithFallback. The fix goes to whichever handler is
     * top when it arrives.
     */
    private void requestSingleLocationUpdate(final boolean initial, final ICompletionCallback<Location> callback) {
        RuntimeController.getInstance().infoLog(TAG, "requestSingleLocationUpdate()");

        lastLocationUpdateRequested = new Date();

        // Create default steps
        List<LocationUpdateStep> updateSteps = new ArrayList<>();
        int defaultGpsTimeout = locationConfiguration.getGpsTimeout();
        int networkDefaultTimeout = locationConfiguration.getNetworkTimeout();

        // Initial list, example with GPS enabled and both timeouts above 0: network with the
        // initial network timeout, GPS with the GPS timeout, then network with the normal network
        // timeout, three steps. With GPS disabled, only the last network step remains.
        if(initial) {
            // The first location retrieval uses the network provider, followed by GPS
            if(locationConfiguration != null && locationConfiguration.getUseGpsProvider() && locationConfiguration.getGpsTimeout() > 0) {
                updateSteps.add(new LocationUpdateStep(LocationManager.NETWORK_PROVIDER, locationConfiguration.getInitialNetworkTimeout() * 1000, 50.0f, 50.0f, 0, true));
                updateSteps.add(new LocationUpdateStep(LocationManager.GPS_PROVIDER, defaultGpsTimeout * 1000, 20.0f, 9999f, LOCATION_UPDATE_MAXIMUM_AGE_IN_SECONDS, true));
            }

            if(locationConfiguration != null && locationConfiguration.getNetworkTimeout() > 0) {
                updateSteps.add(new LocationUpdateStep(LocationManager.NETWORK_PROVIDER, networkDefaultTimeout * 1000, 80.0f, 9999f, LOCATION_UPDATE_MAXIMUM_AGE_IN_SECONDS, true));
            }
        } else {
            int timeout = defaultGpsTimeout;

            // While 'always on' updates run, the GPS step gets a 0 ms timeout and false as its
            // last argument.
            if(locationUpdatesAlwaysOn) {
                timeout = 0;
            }

            // If GPS is disabled and the network timeout is 0, no step is added and an empty array
            // is passed on.
            if(locationConfiguration != null && locationConfiguration.getUseGpsProvider() && locationConfiguration.getGpsTimeout() > 0) {
                updateSteps.add(new LocationUpdateStep(LocationManager.GPS_PROVIDER, timeout * 1000, 20.0f, 9999f, LOCATION_UPDATE_MAXIMUM_AGE_IN_SECONDS, !locationUpdatesAlwaysOn));
            }

            if(locationConfiguration != null && locationConfiguration.getNetworkTimeout() > 0) {
                updateSteps.add(new LocationUpdateStep(LocationManager.NETWORK_PROVIDER, networkDefaultTimeout * 1000, 80.0f, 9999f, LOCATION_UPDATE_MAXIMUM_AGE_IN_SECONDS, true));
            }
        }

        // The array keeps insertion order, which is the order of the fallback steps.
        LocationUpdateStep[] updateStepsArray = new LocationUpdateStep[updateSteps.size()];
        updateStepsArray = updateSteps.toArray(updateStepsArray);

        locationUpdateWithFallback.requestSingleUpdate(updateStepsArray, new ILocationUpdateSessionListener() {
            @Override
            public void handleLocationUpdate(LocationUpdateSession session, Location location) {
                try {
                    if (location != null) {
                        String locationLoggingText = getLocationLoggingText(location);

                        RuntimeController.getInstance().debugLog(TAG, String.format("Location from %s (%s)", location.getProvider(), locationLoggingText), EnumSet.of(LogOptions.TOAST_SHOW_SHORT));

                        // The handler is looked up when the result arrives, not when the request
                        // started, so a handler enabled or cleared in the meantime decides who
                        // gets the fix; with no handler the fix is only logged.
                        LocationHandler topLocationHandler = getTopLocationHandler();

                        if (topLocationHandler != null) {
                            topLocationHandler.handleLocationUpdate(location);
                        }
                    } else {
                        RuntimeController.getInstance().infoLog(TAG, "No location could be found", EnumSet.of(LogOptions.TOAST_SHOW_LONG));
                    }
                } finally {
                    // Inside finally, so the callback, and with it the next alarm, still runs when
                    // the handler throws.
                    if(callback != null) {
                        callback.done(location);
                    }
                }
            }
        });
    }

    /**
     * Used only to build log messages, for the 'always on' listener and for request results.
     */
    private String getLocationLoggingText(Location location) {
        if(location == null) {
            return "No location";
        }
        return String.format("Latitude=%s, Longitude=%s, Accuracy=%s, Provider: %s", location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider());
    }

    /**
     * Returns which of the location handlers should take priority.
     * Location handlers are given priority in the following order:
     * 1. SMS Alarm Location Handler
     * 2. Alarm Location Handler
     * 3. Continuous Location Handler
     * @return the active location handler with the highest priority, or null if none is active
     */
    private LocationHandler getTopLocationHandler() {
        LocationHandler topLocationHandler = null;
        if(smsAlarmLocationHandler != null) {
            // SMS alarm event handler
            topLocationHandler = smsAlarmLocationHandler;
        } else if(alarmLocationHandler != null) {
            // Alarm event handler
            topLocationHandler = alarmLocationHandler;
        } else if(continuousLocationHandler != null) {
            // Continuous tracking event handler
            topLocationHandler = continuousLocationHandler;
        }
        return topLocationHandler;
    }

    /**
     * initial matters only when there is no configuration; then the settings request is broadcast
     * only on a start, not on configuration change signals.
     */
    private void checkContinuousLocationHandler(boolean initial) {
        if(locationConfiguration != null) {
            if (locationConfiguration.getUpdatesEnabled()) {
                // The dirty flag becomes restart. It takes effect only when tracking actually
                // switches, because both methods return early when the state already matches.
                enableContinuousLocationHandler(locationConfiguration.getDirty());
            } else {
                disableContinuousLocationHandler(locationConfiguration.getDirty());
            }
        } else if(initial) {
            // Request the location settings
            Intent intent = new Intent(LocationService.UPDATE_LOCATION_SETTINGS_INTENT);
            // Received by this service's own commandReceiver, which then fetches the settings
            // through getLocationSettings.
            RuntimeController.getInstance().getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Acts only on an off-to-on switch. Example: with an SMS handler active and restart false, the
     * new handler is stored but no request is scheduled until that SMS handler is cleared.
     */
    private void enableContinuousLocationHandler(boolean restart) {
        if(!continuousTrackingEnabled) {
            continuousTrackingEnabled = true;

            RuntimeController.getInstance().infoLog(TAG, String.format("Enabling continuous location handler. Restart: %s", restart));

            if(continuousLocationHandler == null) {
                continuousLocationHandler = new ContinuousLocationHandler(locationConfiguration, new ILocationSettingsListener() {
                    @Override
                    public void handleJsonResponse(JSONObject response) {
                        updateLocationSettings(response);
                    }
                });

                // Checked only when the handler is newly created; otherwise the caller's restart
                // value stands.
                if(restart || getTopLocationHandler() == continuousLocationHandler) {
                    restart = true;
                } else {
                    restart = false;
                }
            }

            if(restart) {
                scheduleNextLocationUpdateRequest(true, false);
            }
        } else {
            RuntimeController.getInstance().verboseLog(TAG, "Not enabling continuous location handler, because it's already running");
        }
    }

    /**
     * Stops the continuous location handler.
     * @param restart Whether or not to restart location updating afterwards
     */
    public void disableContinuousLocationHandler(boolean restart) {
        if(continuousTrackingEnabled) {
            continuousTrackingEnabled = false;

            RuntimeController.getInstance().infoLog(TAG, String.format("Disabling continuous location handler. Restart: %s", restart));

            if(continuousLocationHandler != null) {
                // Checked before the field is cleared, so it can tell whether this handler was the
                // one driving updates.
                if(restart || getTopLocationHandler() == continuousLocationHandler) {
                    restart = true;
                } else {
                    restart = false;
                }
                continuousLocationHandler = null;
            }

            // Scheduling after the field is cleared lets getTopLocationHandler pick an alarm
            // handler if any is set, or stop updates when none is.
            if(restart) {
                scheduleNextLocationUpdateRequest(true, false);
            }
        } else {
            RuntimeController.getInstance().verboseLog(TAG, "Not disabling continuous location handler, because it's not running");
        }
    }

    /**
     * Does nothing without a configuration, which the alarm handler is built from.
     */
    public void initializeAlarmLocationHandler(String alarmId) {
        if(locationConfiguration != null) {
            enableAlarmLocationHandler(alarmId);
        }
    }

    public void enableAlarmLocationHandler(String alarmId) {
        // An existing alarm handler is kept, so a second enable with a different alarm id leaves
        // the first id in place.
        if(alarmLocationHandler == null) {
            alarmLocationHandler = new AlarmLocationHandler(alarmId, locationConfiguration, new ILocationSettingsListener() {
                @Override
                public void handleJsonResponse(JSONObject response) {
                    updateLocationSettings(response);
                }
            });
        }

        // Reschedules only when no SMS handler is set, since that one outranks the alarm handler.
        if(getTopLocationHandler() == alarmLocationHandler) {
            scheduleNextLocationUpdateRequest(true, false);
        }
    }

    public void disableAlarmLocationHandler() {
        // Captured before clearing; if this handler was top, rescheduling hands updates to the
        // continuous handler or stops them.
        boolean topHandler = getTopLocationHandler() == alarmLocationHandler;

        alarmLocationHandler = null;

        if(topHandler) {
            scheduleNextLocationUpdateRequest(true, false);
        }
    }

    private void enableAlarmSmsLocationHandler() {
        if(smsAlarmLocationHandler == null) {
            smsAlarmLocationHandler = new SmsAlarmLocationHandler(locationConfiguration);
        }

        // An SMS handler is top whenever it is set, so this always schedules an initial request.
        if(getTopLocationHandler() == smsAlarmLocationHandler) {
            scheduleNextLocationUpdateRequest(true, false);
        }
    }

    private void disableAlarmSmsLocationHandler() {
        boolean topHandler = getTopLocationHandler() == smsAlarmLocationHandler;

        smsAlarmLocationHandler = null;

        if(topHandler) {
            scheduleNextLocationUpdateRequest(true, false);
        }
    }

    /**
     * Applies a settings response and, only when it left the configuration dirty, clears the flag
     * and switches continuous tracking with restart true. Handler callbacks and
     * getLocationSettings both call it.
     */
    private void updateLocationSettings(JSONObject jsonSettings) {
        locationConfiguration.setFromJson(getApplicationContext(), jsonSettings);

        if(locationConfiguration.getDirty()) {
            locationConfiguration.setDirty(getApplicationContext(), false);

            if (locationConfiguration.getUpdatesEnabled()) {
                enableContinuousLocationHandler(true);
            } else {
                disableContinuousLocationHandler(true);
            }
        }
    }

    private void getLocationSettings() {
        // Asynchronous; the response is applied later from the listener.
        LocationCommunicationController.getInstance().getLocationSettings(getApplicationContext(), new ILocationSettingsListener() {
            @Override
            public void handleJsonResponse(JSONObject response) {
                // Gives the thread that delivers the response its own Looper; Android throws if
                // that thread already has one, so this relies on it arriving on a thread without a
                // Looper.
                Looper.prepare();
                // Takes the same lock as onStartCommand and onDestroy while the configuration and
                // handlers change.
                synchronized (locationSync) {
                    updateLocationSettings(response);
                }
            }
        });
    }

    @Override
    public void signalStateChange(ConfigurationComponent component, Configuration newValue) {
        // Other components are ignored; false keeps a missing configuration from broadcasting
        // another settings request.
        if(component == ConfigurationComponent.LOCATION) {
            RuntimeController.getInstance().verboseLog(TAG, "Location configuration has been changed. Checking continuous location handler");

            checkContinuousLocationHandler(false);
        }
    }

    @Override
    public void handleEvent(UserInterfaceEventName eventName) {
        // A login fetches fresh settings from the server, which may switch continuous tracking.
        if(eventName == UserInterfaceEventName.Login) {
            RuntimeController.getInstance().debugLog(TAG, "Updating location configuration values because of login");

            getLocationSettings();
        }

        if(eventName == UserInterfaceEventName.Logout) {
            RuntimeController.getInstance().debugLog(TAG, "Resetting location configuration values because of logout");

            // Resets the stored values with the single key 'LocationStatus' passed along; handlers
            // and the update alarm are not touched here.
            locationConfiguration.resetToDefaultValues(RuntimeController.getInstance().getApplicationContext(), new String[]{ "LocationStatus" });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only as a started, sticky service.
        return null;
    }
}
