/*
 * The phone's speaker, in the host: each sound the app starts, pauses or plays to its end is
 * printed with its source, stream and that stream's volume. install() tells Robolectric's
 * MediaPlayer the sounds it can play: the app's raw resources (their length read from the WAV
 * header) and the system's notification sound. Registered for Robolectric in robolectric.properties.
 */
package console;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import et.cqnl.cqmobile.R;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class PhoneSound extends ShadowMediaPlayer {

    private static final Map<DataSource, String> names = new HashMap<>();

    static void install(Context context) throws Exception {
        for (Field field : R.raw.class.getFields()) {
            byte[] wav = context.getResources().openRawResource(field.getInt(null)).readAllBytes();
            if (new String(wav, 0, 4).equals("RIFF")) {
                int byteRate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                add(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + field.getInt(null)), "raw/" + field.getName(), (int) ((wav.length - 44) * 1000L / byteRate));
            }
        }
        add(context, Settings.System.DEFAULT_NOTIFICATION_URI, "the phone's notification sound", 1000);
    }

    private static void add(Context context, Uri uri, String name, int milliseconds) {
        names.put(DataSource.toDataSource(context, uri), name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new MediaInfo(milliseconds, 0));
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        Console.print(String.format("* sound started: %s (%d ms) at %d ms, stream %d at volume %d/%d", names.get(getDataSource()), getMediaInfo().duration, getCurrentPosition(),
                getTheAudioStreamType(), audio.getStreamVolume(getTheAudioStreamType()), audio.getStreamMaxVolume(getTheAudioStreamType())));
    }

    @Implementation
    @Override
    protected void _pause() {
        super._pause();
        Console.print(String.format("* sound paused: %s at %d ms", names.get(getDataSource()), getCurrentPosition()));
    }

    @Override
    public void invokeCompletionListener() {
        Console.print("* sound played to its end: " + names.get(getDataSource()));
        super.invokeCompletionListener();
    }
}
