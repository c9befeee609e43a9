/*
 * Flags for SoundManager playback: loop, start paused, or force a new player.
 */
package et.cqnl.cqmobile.util;

public enum SoundOptions {
    LOOP,
    START_PAUSED,
    RECREATE_MEDIAPLAYER;
}
