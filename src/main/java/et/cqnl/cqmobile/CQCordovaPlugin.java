/*
 * Base for Cordova plugins that sends results back to JavaScript and runs MonitoredAsyncTask work
 * on Android's shared thread pool while tracking it. Subclasses call executeTask, which first
 * prunes finished tasks from a shared Vector and logs any still running past a 2000 ms limit, then
 * registers and starts the new task. Tasks are only inspected when another one is submitted, so an
 * overrun is reported on the next submission, not when it happens.
 */
package et.cqnl.cqmobile;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import et.cqnl.cqmobile.util.MonitoredAsyncTask;
import et.cqnl.cqmobile.util.RuntimeController;

import java.util.Iterator;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class CQCordovaPlugin extends CordovaPlugin
{
  private final String TAG = "CQCordovaPlugin";

  /**
   * In milliseconds; checkTasks compares it with task.getDuration().
   */
  private final long MAXIMUM_ASYNC_TASK_DURATION = 2000;

  private Vector<MonitoredAsyncTask> executedAsyncTasks = new Vector<>();

  /**
   * Passing keepCallback true leaves the JavaScript callback open so the same CallbackContext can
   * deliver further results later.
   */
  protected static void sendPluginResult(CallbackContext callbackContext, PluginResult.Status status, JSONObject json, Boolean keepCallback)
  {
    PluginResult result = new PluginResult(status, json);
    result.setKeepCallback(keepCallback);
    callbackContext.sendPluginResult(result);
  }

  protected static void sendPluginResult(CallbackContext callbackContext, PluginResult.Status status, String text, Boolean keepCallback)
  {
    PluginResult result = new PluginResult(status, text);
    result.setKeepCallback(keepCallback);
    callbackContext.sendPluginResult(result);
  }

  private void checkTasks()
  {
    // Held for the whole walk because an add from executeTask during iteration would make the
    // Vector's iterator fail.
    synchronized (executedAsyncTasks)
    {
      for (Iterator<MonitoredAsyncTask> iter = executedAsyncTasks.iterator(); iter.hasNext();)
      {
        MonitoredAsyncTask task = iter.next();

        if (task != null)
        {
          String threadName = "--";
          Thread thread = task.getThread();
          if (thread != null)
          {
            threadName = String.format("'%s'/%d", thread.getName(), thread.getId());
          }

          if (!task.isFinished())
          {
            if (task.getDuration() > MAXIMUM_ASYNC_TASK_DURATION)
            {
              RuntimeController.getInstance().errorLog(TAG, String.format("Task '%s' with thread %s running too long (%dms)", task.getName(), threadName, task.getDuration()));
            }
          }

          // Checked again rather than in an else branch, so a task that finishes between the two
          // calls is still removed in this pass.
          if (task.isFinished())
          {
            iter.remove();
          }
        }
      }
    }
  }

  @SuppressLint("NewApi")
  protected void executeTask(MonitoredAsyncTask task)
  {
    checkTasks();

    synchronized (executedAsyncTasks)
    {
      executedAsyncTasks.add(task);
    }
    // THREAD_POOL_EXECUTOR runs tasks in parallel instead of on the default serial executor, so
    // one slow task does not hold up the others.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
