/*
 * Callback that is given each new location together with the session that produced it.
 */
package et.cqnl.cqmobile.location;

import android.location.Location;

public interface ILocationUpdateSessionListener {
    void handleLocationUpdate(LocationUpdateSession session, Location location);
}
