/*
 * Sends location updates during an alarm. It reuses the continuous handler's response handling,
 * but tags each update with the alarm id and takes its timing from the alarm intervals of the
 * location configuration instead of the normal ones.
 */
package et.cqnl.cqmobile.location.handlers;

import android.content.Context;
import android.location.Location;

import et.cqnl.cqmobile.location.ILocationSettingsListener;
import et.cqnl.cqmobile.location.LocationCommunicationController;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.configuration.cq.LocationConfiguration;

public class AlarmLocationHandler extends ContinuousLocationHandler {
    /**
     * Sent with every update in place of the null id that the continuous handler uses.
     */
    private String alarmId;

    public AlarmLocationHandler(String alarmId, LocationConfiguration locationConfiguration, ILocationSettingsListener locationSettingsListener) {
        super(locationConfiguration, locationSettingsListener);
        this.alarmId = alarmId;
    }

    @Override
    public int getUpdateInterval() {
        return this.locationConfiguration.getAlarmMinInterval();
    }

    @Override
    protected int getSendInterval() {
        return this.locationConfiguration.getAlarmMaxInterval();
    }

    @Override
    protected void sendLocation(Location location) {
        Context applicationContext = RuntimeController.getInstance().getApplicationContext();
        LocationCommunicationController.getInstance().locationUpdate(applicationContext, location, this.alarmId, this);
    }
}
