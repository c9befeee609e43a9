/*
 * Runs a vibration pattern for a set number of passes. vibrate checks its arguments, marks the
 * state as vibrating and starts a named background thread. That thread starts the pattern
 * repeating and schedules a timer that calls stop once all passes have played. stop cancels the
 * vibrator and the timer. The vibrator, the timer and the flag are read and changed under the
 * class monitor.
 */
package et.cqnl.cqmobile.util;

import android.content.Context;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class VibrationManager
{
    private static final String TAG = "VibrationManager";
    /**
     * Looked up once by initialize and kept.
     */
    private static Vibrator vibrator;
    /**
     * Ends the current vibration; null when no end is pending.
     */
    private static Timer cancelTimer;
    /**
     * Set by vibrate before its thread runs and cleared by stop, even when the vibrator was never
     * fetched.
     */
    private static boolean isVibrating;

    /**
     * reason only goes to the log; a call while not vibrating only logs.
     */
    public synchronized static void stop(String reason)
    {
        if (isVibrating)
        {
            RuntimeController.getInstance().debugLog(TAG, String.format("Stopping vibrator (%s)", reason));
            if (vibrator != null)
            {
                vibrator.cancel();

                if (cancelTimer != null)
                {
                    cancelTimer.cancel();
                    cancelTimer.purge();
                    cancelTimer = null;
                }

                RuntimeController.getInstance().debugLog(TAG, "Vibrator stopped");
            }

            isVibrating = false;
        }
        else
            RuntimeController.getInstance().debugLog(TAG, String.format("Tried to stop vibrator, but it's not vibrating (%s)", reason));
    }

    /**
     * The pattern is in milliseconds, as for Vibrator.vibrate, alternating waits and vibrations
     * and starting with a wait; vibrateCount is how many passes to play. A count of 0 or less, or
     * a null or empty pattern, returns without changing anything, so an ongoing vibration
     * continues.
     */
    public synchronized static void vibrate(final long[] pattern, final int vibrateCount)
    {
        if (vibrateCount <= 0)
        {
            RuntimeController.getInstance().debugLog(TAG, String.format("Not vibrating because the vibrateCount was set to %s", vibrateCount));
            return;
        }

        if (pattern == null || pattern.length == 0)
        {
            RuntimeController.getInstance().debugLog(TAG, "Not vibrating because no valid pattern was provided");
            return;
        }

        VibrationManager.initialize();

        // Without a vibrator, isVibrating keeps its value and nothing runs.
        if (vibrator.hasVibrator())
        {
            VibrationManager.isVibrating = true;
            RuntimeController.getInstance().debugLog(TAG, "Starting vibrating");
            Thread vibrateThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        int totalPatternTime = 0;
                        for (long patternTime : pattern)
                            totalPatternTime += patternTime;

                        // The stop fires once all passes are played: a pattern of 0, 500, 1000 ms
                        // with count 3 stops at 4500 ms.
                        long totalPatternLength = (long)totalPatternTime * vibrateCount;
                        synchronized (VibrationManager.class)
                        {
                            // A stop() that came before this thread ran has cleared the flag, so
                            // nothing is started.
                            if (!isVibrating)
                                return;
                            // Repeat index 0 loops the pattern until it is cancelled, so the timer
                            // alone sets how many passes are played.
                            vibrator.vibrate(pattern, 0);
                            // The timer of a vibration this one replaces would stop it early.
                            if (cancelTimer != null)
                                cancelTimer.cancel();
                            cancelTimer = new Timer();
                            cancelTimer.schedule(new TimerTask()
                            {
                                @Override
                                public void run()
                                {
                                    // Runs on the timer's thread and takes the class monitor like
                                    // any other stop.
                                    VibrationManager.stop("MAXIMUM_VIBRATION_TIME_REACHED");
                                }

                            }, totalPatternLength);
                        }
                    }
                    catch (Exception ex)
                    {
                        RuntimeController.getInstance().errorLog(TAG, "There was a problem with vibrating", ex);
                    }
                }
            });

            vibrateThread.setName(String.format("%s.vibrate", TAG));
            vibrateThread.start();
        }
        else
            RuntimeController.getInstance().debugLog(TAG, "This device does not have a vibrator");
    }

    private synchronized static void initialize()
    {
        if (vibrator == null)
            vibrator = (Vibrator)RuntimeController.getInstance().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }
}
