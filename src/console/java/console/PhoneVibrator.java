/*
 * The phone's vibrator, in the host: each pattern the app starts and each cancel is printed.
 * Registered for Robolectric in robolectric.properties.
 */
package console;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemVibrator;

@Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
public class PhoneVibrator extends ShadowSystemVibrator {

    @Override
    protected void recordVibratePattern(long[] pattern, int repeat) {
        super.recordVibratePattern(pattern, repeat);
        Console.print("* vibrating: " + Arrays.toString(pattern) + " repeat from " + repeat);
    }

    @Implementation
    @Override
    protected void cancel() {
        super.cancel();
        Console.print("* vibration cancelled");
    }
}
