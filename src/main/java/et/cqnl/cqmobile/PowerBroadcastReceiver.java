/*
 * Logs the battery level with the current hour and minute each time a broadcast arrives, producing
 * e.g. "(14:05) Battery level: 87%".
 */
package et.cqnl.cqmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import et.cqnl.cqmobile.util.RuntimeController;

import java.util.Date;

public class PowerBroadcastReceiver extends BroadcastReceiver
{
  private static final String TAG = "PowerBroadcastReceiver";

  public PowerBroadcastReceiver()
  {
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    Date now = new Date();
    // A missing "level" extra logs as 0%; %% prints a literal percent sign.
    String message = String.format("(%tH:%tM) Battery level: %s%%", now, now, intent.getIntExtra("level", 0));
    RuntimeController.getInstance().debugLog(TAG, message);
  }
}
