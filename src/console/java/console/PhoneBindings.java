/*
 * The phone's service bindings, in the host: each unbindService is noted, so that Services can
 * connect a binding made anew afterwards, as Android does, even when Robolectric's lists show no
 * change in between. Registered for Robolectric in robolectric.properties.
 */
package console;

import android.content.ServiceConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PhoneBindings extends ShadowContextImpl {

    static final List<ServiceConnection> unbound = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        unbound.add(connection);
        super.unbindService(connection);
    }
}
