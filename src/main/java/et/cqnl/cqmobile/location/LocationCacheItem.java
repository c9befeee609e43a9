/*
 * Pairs a location with the moment it was stored so that its age can be checked.
 */
package et.cqnl.cqmobile.location;

import android.location.Location;

import java.util.Date;

public class LocationCacheItem {
    private Location location;
    private Date storeDate;

    public LocationCacheItem(Location location, Date storeDate){
        this.location = location;
        this.storeDate = storeDate;
    }

    public int getAgeInSeconds(){
        // Wall-clock difference in milliseconds divided by 1000 and truncated, so 1999 ms gives 1;
        // changing storeDate changes the age reported.
        return (int) ((new Date().getTime() - storeDate.getTime()) / 1000);
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Date getStoreDate() {
        return storeDate;
    }

    public void setStoreDate(Date storeDate) {
        this.storeDate = storeDate;
    }
}
