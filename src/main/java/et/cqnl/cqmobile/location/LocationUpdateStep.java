/*
 * Holds the settings for one step of a location session, which reads them in order: the provider
 * to query, the maximum age of a cached location to accept, whether to request live updates, the
 * timeout before giving up and the two accuracy limits. Accuracy values are in the same units as
 * Location.getAccuracy(), where a smaller number is a better fix.
 */
package et.cqnl.cqmobile.location;

public class LocationUpdateStep {

    private String provider;
    private Integer timeout;
    /**
     * A fix whose accuracy is above this value is ignored; one at or below it is kept as a
     * fallback.
     */
    private float requiredAccuracy;
    /**
     * A fix at or below this value ends the step at once, so it should not exceed
     * requiredAccuracy.
     */
    private float preferredAccuracy;
    private Integer locationMaximumAge;
    private boolean requestLocationUpdatesEnabled;

    /**
     * Takes preferredAccuracy before requiredAccuracy, the reverse of the field order, so swapping
     * the arguments silently changes which fixes end a step.
     */
    public LocationUpdateStep(String provider, Integer timeout, float preferredAccuracy, float requiredAccuracy, Integer locationMaximumAge, boolean requestLocationUpdatesEnabled) {
        this.provider = provider;
        this.timeout = timeout;
        this.preferredAccuracy = preferredAccuracy;
        this.requiredAccuracy = requiredAccuracy;
        this.locationMaximumAge = locationMaximumAge;
        this.requestLocationUpdatesEnabled = requestLocationUpdatesEnabled;
    }

    public float getPreferredAccuracy() {
        return preferredAccuracy;
    }

    public void setPreferredAccuracy(float preferredAccuracy) {
        this.preferredAccuracy = preferredAccuracy;
    }

    public float getRequiredAccuracy() {
        return requiredAccuracy;
    }

    public void setRequiredAccuracy(float requiredAccuracy) {
        this.requiredAccuracy = requiredAccuracy;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * Only a value above 0 makes the session look in the cache.
     */
    public Integer getLocationMaximumAge() {
        return locationMaximumAge;
    }

    public void setLocationMaximumAge(Integer locationMaximumAge) {
        this.locationMaximumAge = locationMaximumAge;
    }

    public boolean getRequestLocationUpdatesEnabled() {
        return requestLocationUpdatesEnabled;
    }

    public void setRequestLocationUpdatesEnabled(boolean requestLocationUpdatesEnabled) {
        this.requestLocationUpdatesEnabled = requestLocationUpdatesEnabled;
    }

}
