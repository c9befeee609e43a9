/*
 * MediaPlayer subclass that tracks its own stopped, playing or paused state. It routes completion
 * and error events through itself before passing them to listeners set by callers, and adds
 * muting, a slot for either a uri or a resource id, and a poll timer. stop() here pauses and
 * rewinds to 0 instead of stopping the base player, so start() can be called again; stop(true)
 * also calls the base stop. While playing, a Timer checks every 250 ms after the expected end
 * whether the base player has stopped while the tracked state still says playing, and if so it
 * runs the completion path itself. The state-changing methods and the timer helpers synchronize on
 * the instance.
 */
package et.cqnl.cqmobile.util;

import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Timer;
import java.util.TimerTask;

public class CQMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener {
    /**
     * Values returned by getState; they reflect this class's own calls, not the base player's
     * internal state.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    private static final String TAG = "CQMediaPlayer";

    private int streamType;
    private Uri uri;
    private int resourceId;
    private boolean muted;
    private IPlaySoundCallback callback;
    private String tag;
    private OnCompletionListener onCompletionListener;
    private OnCompletionListener internalOnCompletionListener;
    private OnErrorListener onErrorListener;
    private Timer pollTimer;
    private Timer timer;
    private int state;

    public CQMediaPlayer() {
        state = STATE_STOPPED;
        resourceId = -1;
        // Registered through super because the overridden setters below only store the caller's
        // listener; this keeps this class as the base player's only listener.
        super.setOnCompletionListener(this);

        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                RuntimeController.getInstance().errorLog(TAG, "player error");
                // Rewinds and marks the player stopped before the caller's listener runs; that
                // listener's return value is ignored.
                CQMediaPlayer.this.stop();
                if (onErrorListener != null) {
                    onErrorListener.onError(player, what, extra);
                }
                // Returning false makes MediaPlayer also call the completion listener, so
                // onCompletion below runs after an error as well.
                return false;
            }
        });
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        // A resource id of -1 means "no resource". Passing null is always allowed, so switching
        // from a resource to a uri needs setResourceId(-1) first.
        if (resourceId > -1 && uri != null) {
            throw new IllegalStateException("Can't set uri when resource id is already set. Only one can be set at the same time.");
        }

        this.uri = uri;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int id) {
        // Mirrors setUri: an id of -1 clears the slot and is always accepted.
        if (uri != null && id > -1) {
            throw new IllegalStateException("Can't set resource id when uri is already set. Only one can be set at the same time.");
        }

        resourceId = id;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public IPlaySoundCallback getCallback() {
        return callback;
    }

    public void setCallback(IPlaySoundCallback callback) {
        this.callback = callback;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public void mute() {
        RuntimeController.getInstance().debugLog(TAG, "Muted");
        muted = true;
        // Sets only the base player's volume; unmute restores both channels to 1.
        setVolume(0, 0);
    }

    public void setMute(boolean mute) {
        if (mute)
            mute();
        else
            unmute();
    }

    public void unmute() {
        RuntimeController.getInstance().debugLog(TAG, "Unmuted");
        muted = false;
        setVolume(1f, 1f);
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * stop(false) only pauses and rewinds; stop(true) then also stops the base player, which then
     * needs preparing again before it can play.
     */
    public void stop(boolean stopBase) {
        stop();

        if (stopBase) {
            super.stop();
        }
    }

    @Override
    public void stop() {
        RuntimeController.getInstance().debugLog(TAG, "Stop");
        // State is set to stopped before pausing, so a poll tick that runs afterwards sees the
        // stopped state and does not report completion.
        synchronized (this) {
            stopPollTimer();

            state = STATE_STOPPED;
            RuntimeController.getInstance().debugLog(TAG, "Stopped. new state: STATE_STOPPED");

            // Pause the media.
            if (isPlaying())  {
                RuntimeController.getInstance().debugLog(TAG, "Was playing, pausing media player");
                super.pause();
            }

            RuntimeController.getInstance().debugLog(TAG, "Seek to position 0");
            seekTo(0);
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            RuntimeController.getInstance().debugLog(TAG, "Start");
            // Set before super.start, so a poll tick never sees the base player playing while the
            // state says stopped or paused.
            state = STATE_PLAYING;
            super.start();
            RuntimeController.getInstance().debugLog(TAG, String.format("IsPlaying: %s", isPlaying()));
            RuntimeController.getInstance().debugLog(TAG, "Started. new state: STATE_PLAYING");
            startPollTimer();
        }
    }

    @Override
    public void pause() {
        RuntimeController.getInstance().debugLog(TAG, "Pause");
        synchronized (this) {
            // The timer is cancelled first, so no tick runs against the paused player.
            stopPollTimer();
            state = STATE_PAUSED;
            super.pause();
            RuntimeController.getInstance().debugLog(TAG, "Paused. new state: STATE_PAUSED");
        }
    }

    public int getState() {
        return state;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        // Only stores the listener; onCompletion calls it after its own stop.
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        RuntimeController.getInstance().debugLog(TAG, "player completed");
        // The caller's listener runs after the player has been rewound and the timer cancelled.
        stop();
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(mediaPlayer);
        }
    }

    private synchronized void startPollTimer() {
        stopPollTimer();

        // Example: a duration of 10,000 ms at position 2,500 gives 7,500. The first check then
        // runs at 7,750 ms and repeats every 250 ms. A stream of unknown duration (-1 or 0) gives
        // a negative wait, which counts as 0.
        int waitTime = getDuration() - getCurrentPosition();

        RuntimeController.getInstance().debugLog(TAG, String.format("Starting to poll. wait time: %s", waitTime));

        // Detects a finished playback in case the completion callback is not received.
        pollTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                CQMediaPlayer mediaPlayer = CQMediaPlayer.this;
                // Runs on the Timer's own thread, so the completion listener can be called off the
                // thread that started playback. Because onCompletion calls stop(), which sets the
                // state to stopped and cancels this timer, this branch fires at most once per
                // start.
                if (!mediaPlayer.isPlaying() && mediaPlayer.state == STATE_PLAYING) {
                    RuntimeController.getInstance().debugLog(TAG, "Timer detected state mismatch, calling mediaPlayer.onCompletion");
                    mediaPlayer.onCompletion(mediaPlayer);
                }
            }
        };

        pollTimer.schedule(task, Math.max(waitTime, 0) + 250, 250);
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is cleared and startPollTimer creates
     * a new one.
     */
    private synchronized void stopPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }
}
