/*
 * Runs as the app's foreground service and hosts a list of in-process sub-services that it
 * creates, starts and destroys together with itself. onCreate builds the list once. Each
 * onStartCommand initializes the runtime, makes sure the notification channels exist, goes
 * foreground with a status-bar notification, and then forwards the start either to every
 * sub-service or only to the one named in the intent extra. onDestroy leaves the foreground,
 * deletes the channels and destroys the sub-services in list order. Bound clients in the same
 * process reach the instance through LocalBinder and look up a sub-service by its exact class with
 * getSubService.
 */
package et.cqnl.mobile.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.connectivity.AlarmReceiver;
import et.cqnl.cqmobile.connectivity.CommonService;
import et.cqnl.cqmobile.location.LocationService;
import et.cqnl.cqmobile.push.NotificationService;
import et.cqnl.cqmobile.util.LogOptions;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.AlarmingService;
import et.cqnl.notifications.NotificationChannels;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class CQService extends Service {
    private static final String TAG = "CQService";
    /**
     * Intent extra holding a Class object; when it is present, a start command goes only to the
     * sub-service of exactly that class.
     */
    public static final String CQSERVICE_SUBSERVICE_EXTRA = "subService";

    private final IBinder serviceBinder = new LocalBinder();
    /**
     * A string resource ID serves here only as a non-zero integer that is unique within the app,
     * which startForeground requires as its notification ID.
     */
    private final int alarmingFacadeNotificationId = R.string.notification_AlarmingService;
    /**
     * Null until onCreate and null again after onDestroy; the list order is both the start order
     * and the destroy order.
     */
    private List<SubService> subServices;

    @Override
    public synchronized void onCreate() {
        Log.i(TAG, "Create");
        loadSubServices();
    }

    @Override
    public void onDestroy() {
        // Locks the same monitor as the synchronized onCreate and onStartCommand, so teardown
        // can't interleave with a start that is still forwarding to sub-services.
        synchronized (this) {
            RuntimeController.getInstance().debugLog(TAG, "Stopping CQService (onDestroy)", EnumSet.of(LogOptions.TOAST_SHOW_SHORT));
            // Remove the notification from the status bar.
            stopForeground(true);

            NotificationChannels.destroy();

            if (subServices != null) {
                for (SubService subService : subServices) {
                    RuntimeController.getInstance().infoLog(TAG, String.format("Destroying subservice: %s", subService.getClass()));
                    subService.onDestroy();
                    RuntimeController.getInstance().infoLog(TAG, String.format("Destroyed subservice: %s", subService.getClass()));
                }
            }

            // Cleared so that getSubService throws IllegalStateException rather than returning a
            // sub-service that has already been destroyed.
            subServices = null;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return serviceBinder;
    }

    @Override
    public synchronized int onStartCommand(final Intent intent, final int flags, final int startId) {
        RuntimeController.getInstance().initialize(this);
        final String applicationName = RuntimeController.getInstance().getApplicationName();
        RuntimeController.getInstance().debugLog(TAG,
                String.format("Starting CQService (%s)", applicationName),
                EnumSet.of(LogOptions.TOAST_SHOW_SHORT));

        // The intent is null when the system restarts the service after killing it, because
        // onStartCommand returns START_STICKY.
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            final String extrasString = extras != null && !extras.isEmpty() ? extras.toString() : null;
            RuntimeController.getInstance().debugLog(TAG, String.format("Intent found on start command %s (Action: %s, Extras: %s)", intent.toString(), intent.getAction(), extrasString));
        } else {
            RuntimeController.getInstance().debugLog(TAG, "No intent found on start command");
        }

        RuntimeController.getInstance().infoLog(TAG, "Starting foreground service");
        // On Android O and later the drawer channel must exist before the foreground notification
        // below can be posted to it.
        NotificationChannels.create();
        // Tapping the notification sends a broadcast to AlarmReceiver; FLAG_CANCEL_CURRENT cancels
        // any earlier pending intent with the same request code and replaces it.
        final PendingIntent contentIntent = PendingIntent.getBroadcast(
                this,
                0,
                new Intent(this, AlarmReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        final Notification serviceNotification = new NotificationCompat.Builder(this, NotificationChannels.NOTIFICATIONDRAWER_NOTIFICATIONCHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(contentIntent)
                .setContentTitle(RuntimeController.getInstance().getStringResource(R.string.cqservice_notification_title))
                .setContentText(RuntimeController.getInstance().getStringResource(R.string.cqservice_notification_text))
                .build();

        // Called on every start, because a service launched with startForegroundService must call
        // startForeground soon afterwards or the system stops it.
        startForeground(alarmingFacadeNotificationId, serviceNotification);

        runSubServices(intent, flags, startId);

        return START_STICKY;
    }

    /**
     * Builds the list only while subServices is null, so calling it again does nothing. The
     * alarming sub-service is added only when the running application's name matches the alert
     * app.
     */
    private void loadSubServices() {
        if (subServices == null) {
            final List<SubService> newSubServices = new ArrayList<>();
            final CommonService commonService = new CommonService();
            newSubServices.add(commonService);

            final NotificationService notificationService = new NotificationService();
            newSubServices.add(notificationService);

            final LocationService locationService = new LocationService();
            newSubServices.add(locationService);

            final String alertAppName = "CQ-Alert";
            boolean isAlertApp = RuntimeController.getInstance().isApplicationName(alertAppName);
            if (isAlertApp) {
                final AlarmingService alarmingService = new AlarmingService();
                newSubServices.add(alarmingService);
            }

            // Base contexts are attached before the list is published, so getSubService never
            // hands out a sub-service without one.
            prepareNewSubServices(newSubServices);

            subServices = newSubServices;
        }
    }

    private void runSubServices(final Intent intent, final int flags, final int startId) {
        for (SubService subService : subServices) {
            runSubService(subService, intent, flags, startId);
        }
    }

    private void prepareNewSubServices(final List<SubService> newSubServices) {
        if (newSubServices != null) {
            for (SubService newSubService : newSubServices) {
                newSubService.setContext();
            }
        }
     }

    private void runSubService(SubService subService, final Intent intent, final int flags, final int startId) {
        boolean startService = true;
        // Example: an intent whose extra is LocationService.class starts only LocationService,
        // while an intent without the extra, or a null intent, starts every sub-service.
        if (intent != null && intent.hasExtra(CQSERVICE_SUBSERVICE_EXTRA)) {
            startService = ((Class) intent.getSerializableExtra(CQSERVICE_SUBSERVICE_EXTRA)).equals(subService.getClass());
        }

        if (startService) {
            RuntimeController.getInstance().infoLog(TAG, String.format("Starting subservice: %s", subService.getClass()));
            subService.onStartCommand(intent, flags, startId);
            RuntimeController.getInstance().infoLog(TAG, String.format("Started subservice: %s", subService.getClass()));
        }
    }

    public SubService getSubService(Class subServiceClass) {
        if (subServices != null) {
            for (SubService subService : subServices) {
                // Compares exact classes, so a subclass of the requested class doesn't match.
                if (subService.getClass() == subServiceClass) {
                    return subService;
                }
            }
        }
        throw new IllegalStateException(String.format("Can't find subservice: %s", subServiceClass));
    }

    /**
     * Hands out the service object itself, so it is usable only by clients in the same process.
     */
    public class LocalBinder extends Binder {
        public CQService getService() {
            return CQService.this;
        }
    }
}
