/*
 * Plays Android's part in running the app's services, which Robolectric only records: a started
 * service is created and handed each start command, a stopped one is destroyed, and a binding made
 * without BIND_AUTO_CREATE is connected while the service runs, as on a phone. The host's part
 * only, used by the console and the tests.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class Services {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<ServiceConnection> connected = new ArrayList<>();
    private int startId;

    public Services() throws PackageManager.NameNotFoundException {
        // The bindings are kept by Robolectric and connected here, once the service runs.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, info.name));
        }
        // As on a phone, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The running instance of a service, or null. */
    public Service running(Class<? extends Service> type) {
        ServiceController<? extends Service> service = running.get(new ComponentName(app, type));
        return service == null ? null : service.get();
    }

    /** Carries out what the app asked of its services since the last step. */
    @SuppressWarnings("unchecked")
    public void step() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName name = intent.getComponent();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
                running.put(name, service);
                Console.print("* service created: " + service.get().getClass().getSimpleName());
            }
            try {
                service.withIntent(intent).startCommand(0, ++startId);
            } catch (RuntimeException e) {
                // On a phone this ends the app's process.
                Console.print("! " + service.get().getClass().getSimpleName() + ".onStartCommand threw " + e);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
                Console.print("* service destroyed: " + service.get().getClass().getSimpleName());
                for (ServiceConnection connection : connected) {
                    connection.onServiceDisconnected(intent.getComponent());
                }
                connected.clear();
            }
        }
        // A binding that was given up is connected again when it is made anew.
        connected.removeAll(PhoneBindings.unbound);
        PhoneBindings.unbound.clear();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        connected.retainAll(bound);
        for (ServiceController<? extends Service> service : running.values()) {
            for (ServiceConnection connection : bound) {
                if (!connected.contains(connection)) {
                    connected.add(connection);
                    connection.onServiceConnected(new ComponentName(app, service.get().getClass()), service.get().onBind(new Intent()));
                }
            }
        }
    }
}
