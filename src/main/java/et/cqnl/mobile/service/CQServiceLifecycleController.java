/*
 * Keeps CQService running only while the user is logged in. The constructor loads the common
 * configuration, registers this object for that configuration's change callbacks, and subscribes
 * to user interface events. Login and Logout events write the logged-in flag into the
 * configuration; a change to the COMMON component then calls updateServiceLifecycle, which starts
 * or stops the service to match the flag. The configuration has to be loaded before the listener
 * is registered, because the listener writes to it.
 */
package et.cqnl.mobile.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import et.cqnl.cqmobile.events.IUserInterfaceEventListener;
import et.cqnl.cqmobile.events.UserInterfaceEventController;
import et.cqnl.cqmobile.events.UserInterfaceEventName;
import et.cqnl.cqmobile.util.ILogger;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.ConfigurationCallback;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.CommonConfiguration;

public class CQServiceLifecycleController implements ConfigurationCallback {
    private static final String TAG = "CQServiceLFC";

    private Context context;
    private ILogger logger;
    private CommonConfiguration commonConfiguration;
    private IUserInterfaceEventListener userInterfaceListener;

    public CQServiceLifecycleController(Context context, ILogger cqServiceLogHelper) {
        this.context = context;
        logger = cqServiceLogHelper;
        loadConfiguration();
        registerUserInterfaceEventListener();
    }

    private void registerUserInterfaceEventListener() {
        userInterfaceListener = new IUserInterfaceEventListener() {
            @Override
            public void handleEvent(UserInterfaceEventName eventName) {
                logger.infoLog(TAG, String.format("User interface event received: %s", eventName));
                // Any other user interface event is only logged.
                if (eventName == UserInterfaceEventName.Login || eventName == UserInterfaceEventName.Logout) {
                    boolean inLoggedInState = eventName == UserInterfaceEventName.Login;
                    commonConfiguration.setLoggedIn(context, inLoggedInState);
                }
            }
        };

        UserInterfaceEventController.getInstance().addListener(userInterfaceListener);
    }

    @Override
    public void signalStateChange(final ConfigurationComponent component, final Configuration configuration) {
        // Change callbacks for other configuration components are ignored.
        if (component == ConfigurationComponent.COMMON) {
            RuntimeController.getInstance().infoLog(TAG, "CommonConfiguration changed. Checking if the service should be running in as a foreground service");
            updateServiceLifecycle();
        }
    }

    public void updateServiceLifecycle() {
        if (commonConfiguration.getLoggedIn()) {
            logger.debugLog(TAG, "starting CQService");
            final Intent cqServiceIntent = new Intent(context, CQService.class);
            // On Android O and later the service is started with startForegroundService, which
            // obliges CQService to call startForeground soon afterwards; older versions use
            // startService. Starting a service that is already running only delivers another
            // onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(cqServiceIntent);
            }
            else {
                context.startService(cqServiceIntent);
            }
        }
        else if (!commonConfiguration.getLoggedIn()) {
            logger.debugLog(TAG, "stopping CQService");
            final Intent cqServiceIntent = new Intent(context, CQService.class);
            context.stopService(cqServiceIntent);
        }
    }

    private void loadConfiguration() {
        commonConfiguration = (CommonConfiguration) CommonConfiguration.get(ConfigurationComponent.COMMON);
        commonConfiguration.load(context);
        // From here on, this object receives signalStateChange for configuration changes.
        commonConfiguration.registerStateCallbackHandler(this);
    }
}
