/*
 * Plays sounds through MediaPlayer instances cached by uri, stream type and tag, and reuses the
 * cached player on each later play of the same key. playSound gets or creates the player, ends any
 * earlier play of it, can raise the stream volume and ringer mode while it plays, and then starts
 * it. Completion, errors, a max-duration timer and the stop and stop-all calls all lead into
 * stopMediaPlayer. That method cancels the timer, undoes the volume override and fires the stored
 * callback once. Public methods that touch the cache, the mute map or the overrides hold the class
 * monitor, and the listener and timer callbacks re-enter through the synchronized stopMediaPlayer.
 */
package et.cqnl.cqmobile.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SoundManager
{
    private static final String TAG = "SoundManager";
    /**
     * Fetched once by getAudioManager; getStreamVolumePercentage and updateStreamVolume look the
     * service up themselves.
     */
    private static AudioManager audioManager;

    /**
     * Players stay here after they stop and are reused by later plays with the same uri, stream
     * type and tag. Only RECREATE_MEDIAPLAYER takes one out, and a player is added only when no
     * match exists, so each key has at most one.
     */
    private static List<CQMediaPlayer> mediaPlayerCache = new ArrayList<CQMediaPlayer>();
    /**
     * Keyed by stream type; an entry, once made, stays, and only its player list and saved values
     * change.
     */
    private static Map<Integer, VolumeOverrideData> volumeOverrideDataHashMap = new HashMap<Integer, VolumeOverrideData>();
    /**
     * Tags that were never set here read as unmuted.
     */
    private static Map<String, Boolean> tagMuteState = new HashMap<String, Boolean>();
    /**
     * Non-null from a focus request until abandonAudioFocus, so at most one request is
     * outstanding.
     */
    private static AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

    /**
     * Creates and prepares players ahead of time so a later playSound with the same uri, stream
     * type and tag finds them cached. Null uris are skipped; a null tag or a negative stream type
     * makes the lookup throw, which getResourceMediaPlayer logs, and no player is made.
     */
    public static void prepareResourceMediaPlayers(Uri[] soundUris, int streamType, String tag)
    {
        synchronized(SoundManager.class)
        {
            for (Uri soundUri : soundUris)
                if (soundUri != null)
                    SoundManager.getResourceMediaPlayer(soundUri, streamType, tag, null);
        }
    }

    /**
     * Plays with no time limit (-1) and no volume override (0).
     */
    public synchronized static void playSound(Uri soundUri, int streamType, String tag, EnumSet<SoundOptions> flags, final IPlaySoundCallback callback)
    {
        SoundManager.playSound(soundUri, streamType, tag, -1, flags, 0, callback);
    }

    /**
     * A maxDurationInSeconds of 0 or less plays without a limit, and an overrideVolume of 0 or
     * less means no override; otherwise it is a percentage up to 100. Any exception is logged and
     * not rethrown.
     */
    public synchronized static void playSound(Uri soundUri, int streamType, String tag, int maxDurationInSeconds, EnumSet<SoundOptions> flags, int overrideVolume, final IPlaySoundCallback callback)
    {
        try
        {
            RuntimeController.getInstance().debugLog(TAG, String.format("Playing sound uri: '%s' as stream type: %d, options: %s", soundUri, streamType, flags));
            // Null when a key part is missing or the player could not be created or prepared.
            final CQMediaPlayer player = SoundManager.getResourceMediaPlayer(soundUri, streamType, tag, flags);
            if (player != null)
            {
                RuntimeController.getInstance().debugLog(TAG, String.format("Player information. Current position: %s, Current state: %s", player.getCurrentPosition(), player.getState()));
                // Ends any earlier play of this cached player first, which fires the earlier
                // callback; the new callback is set only afterwards so this stop does not fire it.
                SoundManager.stopMediaPlayer(player, "NEW_PLAY_SOUND");
                player.setCallback(callback);

                // Focus is requested before the volume is raised. An overrideVolume above 100
                // makes updateStreamVolume throw for the first player on the stream, and the catch
                // below logs it before the player starts.
                if (overrideVolume > 0)
                {
                    SoundManager.requestAudioFocus(streamType);
                    SoundManager.registerVolumeOverride(player, overrideVolume);
                }

                // Set on every play because a cached player keeps the looping flag from its last
                // play.
                player.setLooping(flags != null && flags.contains(SoundOptions.LOOP));
                // These replace the listeners installed by getResourceMediaPlayer; both end in
                // stopMediaPlayer, which fires the callback.
                player.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        SoundManager.stopMediaPlayer(player, "ON_ERROR");
                        // Returning false makes MediaPlayer also call the completion listener,
                        // which stops again; that second stop finds the callback already cleared.
                        return false;
                    }

                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        SoundManager.stopMediaPlayer(player, "ON_COMPLETION");
                    }

                });
                // Applied before starting, so a sound on a muted tag starts silent.
                player.setMute(SoundManager.getTagMuteState(tag));
                // START_PAUSED leaves the prepared player paused instead of started.
                if (flags != null && flags.contains(SoundOptions.START_PAUSED))
                    player.pause();
                else
                    player.start();

                // The timer is stored on the player so any earlier stop cancels it; 30 seconds
                // schedules the stop at 30000 ms. The timer thread calls the synchronized
                // stopMediaPlayer, so it waits until this method returns.
                if (maxDurationInSeconds > 0)
                {
                    RuntimeController.getInstance().debugLog(TAG, String.format("Scheduling stop sound (%sms)", maxDurationInSeconds * 1000));
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            RuntimeController.getInstance().infoLog(TAG, String.format("End playing sound (maxDurationInSeconds %ss)", maxDurationInSeconds));
                            SoundManager.stopMediaPlayer(player, "MAX_DURATION_REACHED");
                        }

                    }, maxDurationInSeconds * 1000);

                    player.setTimer(timer);
                }
            }
            else
                RuntimeController.getInstance().errorLog(TAG, "Could not play sound because there was no media player");
        }
        catch (Exception ex)
        {
            RuntimeController.getInstance().errorLog(TAG, "An exception occurred while playing a sound", ex);
        }
    }

    /**
     * Every stream type matches, and a null tag matches players of every tag; a null uri does
     * nothing.
     */
    public synchronized static void stopSound(Uri soundUri, String tag)
    {
        if (soundUri != null)
        {
            try
            {
                RuntimeController.getInstance().debugLog(TAG, String.format("Stopping sound uri '%s' with tag: '%s'", soundUri, tag));
                List<CQMediaPlayer> players = SoundManager.findResourceMediaPlayers(soundUri, -1, tag);
                for (CQMediaPlayer player : players)
                    SoundManager.stopMediaPlayer(player, String.format("STOP_SOUND(%s, %s)", soundUri, tag));
            }
            catch (Exception ex)
            {
                RuntimeController.getInstance().errorLog(TAG, "An exception occurred while stopping a sound", ex);
            }
        }
    }

    /**
     * A null tag stops every cached player.
     */
    public static void stopAllSounds(String tag)
    {
        synchronized(SoundManager.class)
        {
            List<CQMediaPlayer> players = SoundManager.findResourceMediaPlayers(null, -1, tag);
            for (CQMediaPlayer player : players)
                SoundManager.stopMediaPlayer(player, String.format("STOP_ALL_SOUNDS(%s)", tag));
        }
    }

    /**
     * Players in any other state are left as they are; a null tag covers every tag.
     */
    public static void pauseAllSounds(String tag)
    {
        synchronized(SoundManager.class)
        {
            List<CQMediaPlayer> players = SoundManager.findResourceMediaPlayers(null, -1, tag);
            for (CQMediaPlayer player : players)
            {
                if (player.getState() == CQMediaPlayer.STATE_PLAYING)
                    player.pause();
            }
        }
    }

    /**
     * Starts only players whose state is paused; a null tag covers every tag.
     */
    public static void resumeAllSounds(String tag)
    {
        synchronized(SoundManager.class)
        {
            List<CQMediaPlayer> players = SoundManager.findResourceMediaPlayers(null, -1, tag);
            for (CQMediaPlayer player : players)
            {
                if (player.getState() == CQMediaPlayer.STATE_PAUSED)
                    player.start();
            }
        }
    }

    /**
     * Also used by the volume override code, which saves the mode before the first override and
     * restores it after the last.
     */
    public static void setRingerMode(int mode)
    {
        AudioManager am = SoundManager.getAudioManager();
        am.setRingerMode(mode);
    }

    public static int getRingerMode()
    {
        AudioManager am = SoundManager.getAudioManager();
        return am.getRingerMode();
    }

    /**
     * The stored state also applies to later plays of the tag through getTagMuteState. A null tag
     * changes every tag already in the map and every cached player, but leaves tags that are not
     * in the map unmuted.
     */
    public synchronized static void setMute(String tag, boolean mute)
    {
        SoundManager.setTagMuteState(tag, mute);
        List<CQMediaPlayer> players = SoundManager.findResourceMediaPlayers(null, -1, tag);
        for (CQMediaPlayer player : players)
        {
            player.setMute(mute);
        }
    }

    /**
     * The result is rounded up, so that updateStreamVolume, which rounds down, sets the same level
     * again. With a maximum of 15 and a current level of 7, 7 / 15 * 100 = 46.67, which is
     * returned as 47.
     */
    public static int getStreamVolumePercentage(int stream)
    {
        if (stream < 0)
            throw new IllegalArgumentException("Unknown stream type");

        AudioManager audioManager = (AudioManager)RuntimeController.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(stream);
        return (int)Math.ceil(audioManager.getStreamVolume(stream) * 100.0 / maxVolume);
    }

    /**
     * Null or unknown tags read as false, so sounds play unmuted until setMute names their tag.
     */
    private synchronized static boolean getTagMuteState(String tag)
    {
        if(tag == null)
            return false;

        if(tagMuteState.containsKey(tag))
        {
            return tagMuteState.get(tag);
        }
        return false;
    }

    private static void setTagMuteState(String tag, boolean mute)
    {
        synchronized(SoundManager.class)
        {
            if(tag == null)
            {
                // Putting a value for an existing key does not change the map's structure, so this
                // loop can update while iterating keySet.
                for (String key : tagMuteState.keySet())
                {
                    tagMuteState.put(key, mute);
                }
            }
            else
            {
                tagMuteState.put(tag, mute);
            }

        }
    }

    /**
     * Returns the cached player for the key, or creates, configures and prepares a new one.
     * RECREATE_MEDIAPLAYER forces a fresh player. On an exception the error is logged and null is
     * returned; a new player that failed before it was cached is released.
     */
    private static CQMediaPlayer getResourceMediaPlayer(Uri soundUri, int streamType, String tag, EnumSet<SoundOptions> flags)
    {
        final CQMediaPlayer[] player = {null};
        final Context appContext = RuntimeController.getInstance().getApplicationContext();
        // Captured by the listeners below, so their logs name the key the player was made for.
        final String debugId = String.format("soundUri: %s, streamType: %s, tag: %s", soundUri, streamType, tag);
        try
        {
            // findResourceMediaPlayer throws on a null uri or tag or a negative stream type; the
            // catch below logs this, and the method returns null.
            player[0] = SoundManager.findResourceMediaPlayer(soundUri, streamType, tag);
            if (player[0] != null && flags != null && flags.contains(SoundOptions.RECREATE_MEDIAPLAYER))
            {
                RuntimeController.getInstance().debugLog(TAG, "Recreate media player options was set, cleaning up previous player");
                try
                {
                    // Ends its play as any stop does: timer, volume override and callback.
                    SoundManager.stopMediaPlayer(player[0], "RECREATE_MEDIAPLAYER");
                    // stop(true) and release follow because the player is discarded; a failure
                    // here is logged, and the player is still dropped from the cache.
                    player[0].stop(true);
                    player[0].release();
                }
                catch (Exception ex)
                {
                    RuntimeController.getInstance().errorLog(TAG, "An exception occurred while cleaning up the player", ex);
                }

                if (SoundManager.mediaPlayerCache.contains(player[0]))
                    SoundManager.mediaPlayerCache.remove(player[0]);

                player[0] = null;
            }

            if (player[0] == null)
            {
                RuntimeController.getInstance().debugLog(TAG, String.format("Creating new mediaplayer. (%s)", debugId));
                // The key values are stored on the player for findResourceMediaPlayers, separately
                // from the data source and stream type given to MediaPlayer.
                player[0] = new CQMediaPlayer();
                player[0].setUri(soundUri);
                player[0].setStreamType(streamType);
                player[0].setTag(tag);
                player[0].setDataSource(appContext, soundUri);
                player[0].setAudioStreamType(streamType);
                player[0].setLooping(false);
                player[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        RuntimeController.getInstance().debugLog(TAG, String.format("Completed playing sound. (%s)", debugId));
                        // mp is this player itself, so the cast yields the CQMediaPlayer.
                        SoundManager.stopMediaPlayer((CQMediaPlayer)mp, "ON_COMPLETION");
                    }
                });
                player[0].setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        // Any what other than MEDIA_ERROR_UNKNOWN is logged as server died, and an
                        // extra outside the four codes below logs an empty detail.
                        String deviceError = what == MediaPlayer.MEDIA_ERROR_UNKNOWN ? "Unknown" : "Server died";

                        String extraError = "";

                        switch (extra)
                        {
                            case MediaPlayer.MEDIA_ERROR_IO:
                                extraError = "IO Error";
                                break;
                            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                extraError = "Malformed";
                                break;
                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                extraError = "Time Error";
                                break;
                            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                extraError = "audio not supported";
                                break;
                        }

                        RuntimeController.getInstance().errorLog(TAG, String.format("device %s errored with %s. (%s)", deviceError, extraError, debugId));
                        return false;
                    }
                });
                // A synchronous prepare, so the caller blocks until the source is ready, and only
                // a prepared player is added to the cache.
                player[0].prepare();

                SoundManager.mediaPlayerCache.add(player[0]);
            }
        }
        catch (Exception ex)
        {
            RuntimeController.getInstance().errorLog(TAG, String.format("An exception occurred while getting a mediaplayer. (%s)", debugId), ex);
            if (player[0] != null)
            {
                player[0].release();
                player[0] = null;
            }
        }

        return player[0];
    }

    /**
     * percentage must be between 0 and 100, and stream 0 (the voice call stream) or above. Integer
     * division rounds down: 50% of a maximum of 15 gives 750 / 100 = 7.
     */
    private static void updateStreamVolume(int stream, int percentage)
    {
        if (percentage > 100)
            throw new IllegalArgumentException("percentage can't be higher than 100%");

        if (percentage < 0)
            throw new IllegalArgumentException("percentage can't be lower than 0%");

        if (stream < 0)
            throw new IllegalArgumentException("Unknown stream type");

        RuntimeController.getInstance().debugLog(TAG, String.format("Updating stream volume (%s) to %s%%", stream, percentage));
        AudioManager audioManager = (AudioManager)RuntimeController.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(stream);
        int newVolume = (percentage * maxVolume) / 100;
        audioManager.setStreamVolume(stream, newVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // Logs the level as read back, which can differ from the percentage asked for: 50% of 15
        // sets 7, which reads back as 47%.
        RuntimeController.getInstance().debugLog(TAG, String.format("Stream %s has volume %s", stream, SoundManager.getStreamVolumePercentage(stream)));
    }

    private synchronized static AudioManager getAudioManager()
    {
        if (audioManager == null)
            audioManager = (AudioManager)RuntimeController.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        return audioManager;
    }

    /**
     * Does nothing when no focus is held, so both the loss callback and the last override removal
     * can call it.
     */
    private synchronized static void abandonAudioFocus()
    {
        if (audioFocusListener != null)
        {
            RuntimeController.getInstance().debugLog(TAG, "Abandoning audio focus");
            SoundManager.getAudioManager().abandonAudioFocus(audioFocusListener);
            audioFocusListener = null;
        }
    }

    /**
     * Requests AUDIOFOCUS_GAIN only while no listener exists. abandonAudioFocus drops the
     * listener, so the next override asks for the focus again.
     */
    private synchronized static void requestAudioFocus(int stream)
    {
        if (audioFocusListener == null)
        {
            RuntimeController.getInstance().debugLog(TAG, "Requesting audio focus");
            AudioManager audioManager = SoundManager.getAudioManager();
            audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
            {
                @Override
                public void onAudioFocusChange(int focusChange)
                {
                    RuntimeController.getInstance().debugLog(TAG, String.format("Audio focus changed: %s", SoundManager.getAudioFocusDisplayName(focusChange)));

                    // Only a permanent loss gives up the focus; transient losses are only logged,
                    // and the overridden volume stays either way.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                        SoundManager.abandonAudioFocus();
                }

            };
            audioManager.requestAudioFocus(audioFocusListener, stream, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Used only for the focus-change log; values outside the listed constants show their number.
     */
    private static String getAudioFocusDisplayName(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                return "AUDIOFOCUS_GAIN_TRANSIENT";

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                return "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                return "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";

            case AudioManager.AUDIOFOCUS_LOSS:
                return "AUDIOFOCUS_LOSS";

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                return "AUDIOFOCUS_LOSS_TRANSIENT";

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";

            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                return "AUDIOFOCUS_REQUEST_FAILED";

            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                return "AUDIOFOCUS_REQUEST_GRANTED";
        }
        return String.format("UNKNOWN (%s)", focusChange);
    }

    /**
     * Runs for every kind of stop, in this order: the timer is cancelled so it fires no later
     * stop, and the override is removed before the player stops. The callback is cleared before
     * onStopped runs, so a stop from inside it or a later completion does not fire it twice. The
     * player stays cached and is not released.
     */
    private synchronized static void stopMediaPlayer(CQMediaPlayer player, String reason)
    {
        if (player != null)
        {
            Timer timer = player.getTimer();
            if (timer != null)
            {
                RuntimeController.getInstance().debugLog(TAG, String.format("Clearing media player timer (Reason: %s)", reason));
                timer.cancel();
                timer.purge();
                player.setTimer(null);
            }

            SoundManager.unregisterVolumeOverride(player);
            if (player.getState() != CQMediaPlayer.STATE_STOPPED)
            {
                RuntimeController.getInstance().debugLog(TAG, String.format("Stopping player (Reason: %s)", reason));
                player.stop();
            }

            if (player.getCallback() != null)
            {
                IPlaySoundCallback callback = player.getCallback();
                player.setCallback(null);
                callback.onStopped();
            }
        }
        else
            RuntimeController.getInstance().errorLog(TAG, "Could not stop sound because there was no media player");
    }

    /**
     * All three key parts are required here, unlike findResourceMediaPlayers, where each one can
     * be a wildcard.
     */
    private static CQMediaPlayer findResourceMediaPlayer(Uri soundUri, int streamType, String tag)
    {
        if (soundUri == null)
            throw new IllegalArgumentException("soundUri is required");

        if (streamType <= -1)
            throw new IllegalArgumentException("streamType is required");

        if (tag == null)
            throw new IllegalArgumentException("tag is required");

        List<CQMediaPlayer> players = SoundManager.findResourceMediaPlayers(soundUri, streamType, tag);

        if (players.size() > 1)
            throw new IllegalStateException("Multiple players found which match the specified requirements. This should not be possible");

        return players.size() == 1 ? players.get(0) : null;
    }

    /**
     * A null uri, a null tag or a stream type of -1 or less match any value. The result is a new
     * list, so callers can stop players from it without iterating the cache itself.
     */
    private static List<CQMediaPlayer> findResourceMediaPlayers(Uri soundUri, int streamType, String tag)
    {
        List<CQMediaPlayer> players = new ArrayList<CQMediaPlayer>();
        for (CQMediaPlayer player : SoundManager.mediaPlayerCache)
        {
            if ((streamType > -1 && player.getStreamType() != streamType) ||
                (soundUri != null && !soundUri.equals(player.getUri())) ||
                (tag != null && !player.getTag().equals(tag)))
                continue;

            players.add(player);
        }

        return players;
    }

    /**
     * Only the first player on a stream saves the current volume and ringer mode and applies the
     * override; later players only join the list, so the values restored are those from before any
     * override. The volume is only raised: a saved 40% with an override of 80% sets 80%, while a
     * saved 90% stays at 90%.
     */
    private synchronized static void registerVolumeOverride(CQMediaPlayer player, int overrideVolume)
    {
        //First time this stream type is used for registering we initialize some data
        VolumeOverrideData volumeOverrideData;
        if (!SoundManager.volumeOverrideDataHashMap.containsKey(player.getStreamType()))
        {
            volumeOverrideData = new VolumeOverrideData();
            volumeOverrideData.setStreamType(player.getStreamType());
            SoundManager.volumeOverrideDataHashMap.put(volumeOverrideData.getStreamType(), volumeOverrideData);
        }
        else
            volumeOverrideData = SoundManager.volumeOverrideDataHashMap.get(player.getStreamType());

        //Register the player for overriding
        if (volumeOverrideData.getOverridingMediaPlayers().size() == 0)
        {
            //This is the first mediaplayer we overriding the sound and ringer for so we store the current values
            int originalVolume = SoundManager.getStreamVolumePercentage(volumeOverrideData.getStreamType());
            int originalRingerMode = SoundManager.getRingerMode();
            RuntimeController.getInstance().debugLog(TAG, String.format("First mediaplayer found for volume override, storing original volume (%s) and ringer mode (%s)", originalVolume, originalRingerMode));
            volumeOverrideData.setOriginalVolume(originalVolume);
            volumeOverrideData.setOriginalRingerMode(originalRingerMode);

            //Set the overriding values
            if (originalVolume < overrideVolume)
                SoundManager.updateStreamVolume(volumeOverrideData.getStreamType(), overrideVolume);

            // The ringer is set to normal even when the volume was not raised.
            SoundManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }

        // Added after the volume change, so a throw in updateStreamVolume leaves the player
        // unregistered.
        volumeOverrideData.getOverridingMediaPlayers().add(player);
    }

    /**
     * Does nothing for players that were never registered, so stopMediaPlayer can call it on every
     * stop. Removing the last player restores the saved values and then resets them to -1, and
     * abandons the audio focus when no other stream is overridden.
     */
    private synchronized static void unregisterVolumeOverride(CQMediaPlayer player)
    {
        if (SoundManager.volumeOverrideDataHashMap.containsKey(player.getStreamType()))
        {
            VolumeOverrideData volumeOverrideData = SoundManager.volumeOverrideDataHashMap.get(player.getStreamType());
            if (volumeOverrideData.getOverridingMediaPlayers().contains(player))
            {
                volumeOverrideData.getOverridingMediaPlayers().remove(player);
                //No sounds left in the stream so we restore the original values
                if (volumeOverrideData.getOverridingMediaPlayers().size() == 0)
                {
                    RuntimeController.getInstance().debugLog(TAG, String.format("No more mediaplayer found for volume override, restoring original volume (%s), ringer mode (%s)", volumeOverrideData.getOriginalVolume(), volumeOverrideData.getOriginalRingerMode()));
                    SoundManager.updateStreamVolume(volumeOverrideData.getStreamType(), volumeOverrideData.getOriginalVolume());
                    SoundManager.setRingerMode(volumeOverrideData.getOriginalRingerMode());
                    volumeOverrideData.setOriginalVolume(-1);
                    volumeOverrideData.setOriginalRingerMode(-1);

                    // The focus requested with the overrides is given up once no stream has one.
                    boolean overriding = false;
                    for (VolumeOverrideData data : SoundManager.volumeOverrideDataHashMap.values())
                        overriding |= data.getOverridingMediaPlayers().size() > 0;
                    if (!overriding)
                        SoundManager.abandonAudioFocus();
                }
            }
        }
    }
}
