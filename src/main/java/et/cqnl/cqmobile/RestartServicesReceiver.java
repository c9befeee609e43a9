/*
 * On a received broadcast, sets up RuntimeController with the receiving context, starts its
 * services and registers through RegistrationController.
 */
package et.cqnl.cqmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import et.cqnl.cqmobile.connectivity.RegistrationController;
import et.cqnl.cqmobile.util.RuntimeController;

public class RestartServicesReceiver extends BroadcastReceiver
{
  private static final String TAG = "RestartServicesReceiver";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    RuntimeController controller = RuntimeController.getInstance();
    // Initialized first, as in the activity's onCreate, because the process may run without the
    // activity and logging needs a context.
    controller.initialize(context);
    controller.debugLog(TAG, String.format("Received intent %s, (re)starting services.", intent.getAction()));

    controller.startServices();
    RegistrationController.getInstance().register();
  }
}
