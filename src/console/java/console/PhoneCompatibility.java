/*
 * The phone's compatibility switches, in the host: Robolectric turns every behaviour change on,
 * whatever the app targets. The GpsStatus API is blocked only for apps that target Android 12 or
 * later; this app targets 28, so on a phone getGpsStatus answers, and so it does here. Registered
 * for Robolectric in robolectric.properties.
 */
package console;

import android.compat.Compatibility;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

@Implements(value = Compatibility.class, isInAndroidSdk = false)
public class PhoneCompatibility extends ShadowCompatibility {

    /** LocationManager.BLOCK_GPS_STATUS_USAGE, enabled after Android 11 (R). */
    private static final long BLOCK_GPS_STATUS_USAGE = 144027538L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == BLOCK_GPS_STATUS_USAGE) {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
        }
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
