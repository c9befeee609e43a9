/*
 * Listens to one provider's updates for one session step and passes each fix to the session, which
 * says whether the step is done. When a timeout above zero is given, a wake-up alarm broadcasts an
 * intent unique to the provider and session; the receiver registered for it stops the updates and
 * reports the timeout. Whichever ends first, an approved fix or the alarm, removes the updates,
 * cancels the alarm and unregisters the receiver.
 */
package et.cqnl.cqmobile.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.AlarmingFacade;

public class TimeoutableLocationController implements LocationListener {
    private static final String TAG = "TimeoutableLocationController";
    
    protected LocationManager locationManager;
    protected ITimeoutableLocationControllerListener listener;
    private Intent locationTimeoutIntent;
    private String locationTimeoutIntentName;
    private BroadcastReceiver receiver;
    private Context context;


    public TimeoutableLocationController(Context context, int sessionId, String providerName, LocationManager locationManager, long timeOutMS, final ITimeoutableLocationControllerListener listener) {
        // The action name includes provider and session id, so timeouts of different steps and
        // sessions do not trigger each other's receivers.
        this.locationTimeoutIntentName = RuntimeController.getInstance().prefixIntentName("timeoutablelocationcontroller.timeout." + providerName + "." + sessionId);
        this.locationTimeoutIntent = new Intent(locationTimeoutIntentName);
        this.locationManager = locationManager;
        this.listener = listener;
        this.context = context;

        // With zero or a negative timeout no alarm or receiver exists, and the controller runs
        // until a fix is approved.
        if(timeOutMS > 0) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Timeout
                    stopLocationUpdateAndTimer();

                    // Call listener if still set
                    if (listener != null) {
                        // Called after stopping, so this controller's updates are already removed
                        // when the session moves on to its next step.
                        listener.onTimeouted();
                    }
                }
            };
            AlarmingFacade.registerAppReceiver(context, receiver, new IntentFilter(locationTimeoutIntentName));
            // FLAG_CANCEL_CURRENT replaces any pending intent with the same action, so only the
            // newest alarm for this name remains.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    locationTimeoutIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            RuntimeController.getInstance().infoLog(TAG, "Setting timeout alarm. Current ms = " + System.currentTimeMillis() + ", timeOutMS = " + timeOutMS);
            // From KitKat on, set() may be deferred and batched, so setExact keeps the timeout at
            // its stated time.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                RuntimeController.getInstance().infoLog(TAG, "alarmManager.setExact");
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeOutMS, pi);
            } else {
                RuntimeController.getInstance().infoLog(TAG, "alarmManager.set");
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeOutMS, pi);
            }
        } else {
            RuntimeController.getInstance().infoLog(TAG, "No timeout set");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        RuntimeController.getInstance().infoLog(TAG, "onLocationChanged");
        // The session returns true only for a fix that meets the step's preferred accuracy; other
        // fixes leave the updates and the alarm running.
        boolean locationApproved = listener.onLocationChanged(location);

        if(locationApproved) {
            // The location changed and approved. All done
            stopLocationUpdateAndTimer();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        RuntimeController.getInstance().infoLog(TAG, "onStatusChanged: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Reached from an approved fix or from the timeout receiver; nulling the receiver keeps a
     * second call from unregistering it again.
     */
    private void stopLocationUpdateAndTimer() {
        // Cancel the location updates
        locationManager.removeUpdates(this);

        // Stop the timer
        if(locationTimeoutIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            RuntimeController.getInstance().infoLog(TAG, String.format("cancelling timeout alarm for intent: %s", locationTimeoutIntentName));
            // Flag 0 gets a pending intent matching the same action and request code 0, which is
            // the one the alarm was set with.
            PendingIntent cancelLocationTimerIntent = PendingIntent.getBroadcast(context, 0,
                    locationTimeoutIntent,
                    0);

            // Cancelling both the pending intent and the alarm keeps a stale broadcast from firing
            // after the step has ended.
            cancelLocationTimerIntent.cancel();
            alarmManager.cancel(cancelLocationTimerIntent);

            if(receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }
}
