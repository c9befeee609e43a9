/*
 * Sub-services are plain Service objects created with new rather than by the system, so setContext
 * gives each one the application context before it is started.
 */
package et.cqnl.mobile.service;

import android.app.Service;

import et.cqnl.cqmobile.util.RuntimeController;

public abstract class SubService extends Service {
    private static final String TAG = "SubService";

    public void setContext() {
        RuntimeController.getInstance().infoLog(TAG, String.format("Attaching base context for service: %s", this.getClass().toString()));

        // attachBaseContext throws if a base context is already set, so a repeated call is only
        // logged.
        if (this.getBaseContext() == null) {
            this.attachBaseContext(RuntimeController.getInstance().getApplicationContext());
        }
        else {
            RuntimeController.getInstance().debugLog(TAG, String.format("Not attaching base context for service, because it's already present: %s", this.getClass().toString()));
        }
    }
}
