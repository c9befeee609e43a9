/*
 * In-memory, process-wide store of the newest location for each provider name, stamped with the
 * time it was stored. UpdateLocation replaces a provider's entry, and getLastKnownLocation returns
 * that entry only while it is young enough, otherwise null. Both methods lock the instance.
 */
package et.cqnl.cqmobile.location;

import android.location.Location;

import et.cqnl.cqmobile.util.RuntimeController;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LocationCache {

    private static LocationCache instance = new LocationCache();
    private Map<String, LocationCacheItem> locationsPerProvider;
    private static final String TAG = "LocationCache";


    public static LocationCache getInstance(){
        return instance;
    }

    private LocationCache(){
        locationsPerProvider = new HashMap<>();
    }

    synchronized public void UpdateLocation(Location location){
        if(location == null)
            return;

        String providerName = location.getProvider();
        RuntimeController.getInstance().infoLog(TAG, "Storing new location");

        LocationCacheItem cacheItem = new LocationCacheItem(location, new Date());

        // A newer location for the same provider overwrites the old one, whatever the fixes' own
        // times are.
        locationsPerProvider.put(providerName, cacheItem);
    }

    synchronized public Location getLastKnownLocation(String providerName, int maximumAgeInSeconds){

        if(locationsPerProvider.containsKey(providerName)) {
            LocationCacheItem cacheItem = locationsPerProvider.get(providerName);

            // Age counts from when the cache stored the item, not from the fix time. An item
            // stored 90 seconds ago with a maximum of 60 gives null, and a maximum of 0 accepts
            // only items less than one second old.
            if(cacheItem.getAgeInSeconds() <= maximumAgeInSeconds) {
                RuntimeController.getInstance().infoLog(TAG, String.format("Last known location found and returned (Provider: %s)", providerName));
                return cacheItem.getLocation();
            }
            else
                RuntimeController.getInstance().infoLog(TAG, String.format("Last known location's age (%ss) did not match maximum age (%s) (Provider: %s)", cacheItem.getAgeInSeconds(), maximumAgeInSeconds, providerName));
        }
        else
            RuntimeController.getInstance().infoLog(TAG, String.format("No last known location found (Provider: %s)", providerName));

        return null;
    }
}
