/*
 * Decides which location fixes are worth sending. Each fix passes through handleLocationUpdate,
 * which compares it with the last sent fix. It calls the subclass's sendLocation only for the
 * first fix, when the send interval has elapsed, or when the device moved far enough. Subclasses
 * supply the sending and may override the interval getters read from the location configuration.
 */
package et.cqnl.cqmobile.location.handlers;

import android.location.Location;

import et.cqnl.mobile.configuration.cq.LocationConfiguration;

import java.util.Calendar;
import java.util.Date;

public abstract class LocationHandler {

    protected LocationConfiguration locationConfiguration;
    protected Location lastLocation;
    protected Date lastLocationReceived;


    public LocationHandler(LocationConfiguration locationConfiguration) {
        this.locationConfiguration = locationConfiguration;
    }

    protected abstract void sendLocation(Location location);

    public void handleLocationUpdate(Location location) {
        Date now = Calendar.getInstance().getTime();
        if (locationIsNew(location, now)) {
            sendLocation(location);
            // Only sent fixes are stored, so time and distance are always measured from the last
            // fix actually sent.
            lastLocation = location;
            lastLocationReceived = now;
        }
    }

    private boolean locationIsNew(Location location, Date now) {
        if(lastLocation == null) {
            return true;
        } else {
            long diff = now.getTime() - lastLocationReceived.getTime();
            // Example: with a send interval of 60 seconds, 45 s elapsed and a move of 30 m against
            // a minimum distance of 50 m, neither test passes and the fix is dropped.
            if (diff/1000 >= getSendInterval()) {
                return true;
            } else {
                // distanceTo returns the distance in meters
                if (lastLocation.distanceTo(location) > getMinDistance()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public int getUpdateInterval() {
        return this.locationConfiguration.getMinInterval();
    }

    public int getMaxTimeout() {
        // Example: a network timeout of 10 and a GPS timeout of 20 give 30 when GPS is used, else
        // 10.
        int networkTimeout = this.locationConfiguration.getNetworkTimeout();
        if (locationConfiguration.getUseGpsProvider())
            return networkTimeout + locationConfiguration.getGpsTimeout();
        else
            return networkTimeout;
    }

    protected int getSendInterval() {
        return this.locationConfiguration.getMaxInterval();
    }

    protected int getMinDistance() {
        return this.locationConfiguration.getMinDistance();
    }
}
