package et.cqnl.cqmobile.util;

import android.os.AsyncTask;

import java.util.Date;

/**
 * Async tasks for the {@link RuntimeController}. The task should be monitored to see if they fail.
 */
public abstract class MonitoredAsyncTask extends AsyncTask<Object, Void, Boolean> {

    /**
     * Debug tag;
     */
    private static final String TAG = "MonitoredAsyncTask";

    /**
     * Task name. Used for logging.
     */
    private String name;

    /**
     * Thread the task is being executed on.
     */
    private Thread currentThread = null;

    /**
     * Timestamp at which the task was started. Used to check if the task hangs.
     */
    private Date startDateTime = null;

    /**
     * Timestamp at which the task was stopped. Used to see if the thread works.
     */
    private Date endDateTime = null;


    /**
     * Constructor.
     *
     * @param name Task name.
     */
    public MonitoredAsyncTask(String name) {
        this.name = name;
    }

    /**
     * Get name of task.
     *
     * @return Task name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get thread the task is being executed on.
     *
     * @return Task exec thread.
     */
    public Thread getThread() {
        return currentThread;
    }

    /**
     * Check if the task is finished.
     *
     * @return {@code true} iff the task is done.
     */
    public boolean isFinished() {
        // Only onPostExecute sets endDateTime. A cancelled AsyncTask calls onCancelled instead, so
        // unless a subclass sets it there, a cancelled task is never reported as finished.
        return endDateTime != null;
    }

    /**
     * Get duration of task (start vs. end).
     *
     * @return Task duration. Duration is {@code duration} completed              task, {@code duration} running task, {@code 0} not started              task.
     */
    public long getDuration() {
        if (startDateTime != null) {
            // While the task runs, the end is "now", so the value keeps growing. For example, a
            // start at 1000 ms and now at 3500 ms gives 2500 ms.
            Date end = endDateTime != null ? endDateTime : new Date();
            return end.getTime() - startDateTime.getTime();
        }

        return 0L;
    }

    /**
     * Default doInBackground(Object... params) method. Should be overwritten/ invoked by subclasses. Invoke via {@code super.doInBackground(params)}.
     *
     * @param params Default parameters for the task.
     * @return {@code true} while the task is running.
     */
    @Override
    protected Boolean doInBackground(Object... params) {
        // This runs on the worker thread. Subclasses must call super here, or getThread() stays
        // null and the log in onPostExecute throws.
        currentThread = Thread.currentThread();
        // The rename stays on the thread after the task ends, because AsyncTask reuses pool
        // threads.
        currentThread.setName(String.format("AsyncTask: %s", getName()));

        return true;
    }

    /**
     * Default onPreExecute() method. Overwritten by subclasses. Invoke via {@code super.onPreExecute()}.
     */
    @Override
    protected void onPreExecute() {
        // This runs on the UI thread before doInBackground. Without the super call, getDuration()
        // stays 0.
        startDateTime = new Date();
        RuntimeController.getInstance().infoLog(TAG, String.format("onPreExecute: %s", name));
    }

    /**
     * Default onPostExecute(Boolean successful) which handles if the task is done. Overwritten by subclasses. Invoke via {@code super.onPostExecute(isRunning)}.
     *
     * @param successful Set to {@code true} if task is ended successfully, {@code false} otherwise.
     */
    @Override
    protected void onPostExecute(Boolean successful) {
        // Set before logging so the logged duration uses this fixed end rather than a fresh "now".
        endDateTime = new Date();
        RuntimeController.getInstance().infoLog(TAG, String.format("onPostExecute: %s. Result: %b. Thread: %s/%d(took: %dms)", name, successful, getThread().getName(), getThread().getId(), getDuration()));

        // Cleared only after the log line above, which still reads getThread().
        currentThread = null;
    }

}
