/*
 * Callback type with one method; CQMediaPlayer keeps it through setCallback.
 */
package et.cqnl.cqmobile.util;

public interface IPlaySoundCallback {
    void onStopped();
}
