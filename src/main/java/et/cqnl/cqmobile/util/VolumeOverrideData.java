/*
 * Holds, for one stream type, the volume percentage and ringer mode saved before its first
 * override, and the players overriding it; SoundManager restores the saved values when that list
 * empties.
 */
package et.cqnl.cqmobile.util;

import java.util.ArrayList;
import java.util.List;

public class VolumeOverrideData
{
    private int streamType;

        /**
         * -1 means no value is saved.
         */
        private int originalVolume = -1;
    private int originalRingerMode = -1;
    /**
     * Returned as is, so SoundManager adds and removes players on this list directly.
     */
    private List<CQMediaPlayer> overridingMediaPlayers = new ArrayList<CQMediaPlayer>();

    public int getStreamType()
    {
        return streamType;
    }

    public void setStreamType(int streamType)
    {
        this.streamType = streamType;
    }

    public int getOriginalVolume()
    {
        return originalVolume;
    }

    public void setOriginalVolume(int originalVolume)
    {
        this.originalVolume = originalVolume;
    }

    public int getOriginalRingerMode()
    {
        return originalRingerMode;
    }

    public void setOriginalRingerMode(int originalRingerMode)
    {
        this.originalRingerMode = originalRingerMode;
    }

    public List<CQMediaPlayer> getOverridingMediaPlayers()
    {
        return this.overridingMediaPlayers;
    }
}
