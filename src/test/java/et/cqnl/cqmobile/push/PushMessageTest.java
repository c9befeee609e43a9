package et.cqnl.cqmobile.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import console.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private static final String NORMAL_PATTERN = "* vibrating: [0, 2000, 300, 200, 300, 200, 300, 2000, 300, 200, 300, 200, 300] repeat from 0";
    private static final String HIGH_PATTERN = "* vibrating: [0, 200, 300, 200, 300, 200, 300, 2000, 300, 2000, 300, 2000, 300, 200, 300, 200, 300, 200, 300] repeat from 0";

    /** What the phone did (the lines starting with *) since the given line. */
    private static String phoneSince(int line) {
        return String.join("\n", PlatformFake.since(line).stream().filter(printed -> printed.startsWith("*")).toList());
    }

    @Test
    public void eachTypeIsReportedStoredShownAndSoundedByItsPriority() throws Exception {
        PlatformFake platform = new PlatformFake();
        Console console = new Console();
        console.start();
        console.execute(platform.configuration());
        PlatformFake.lengthen("cqalertalarm");

        // low: the app's own low sound in the foreground, whatever the push names, at the phone's volume
        console.execute("push {\"type\": \"LOW\", \"sound\": \"cqalertalarm\", \"message\": \"Low one\", \"messageId\": \"m1\"}");
        assertTrue(Console.printed.contains("* notification posted: CQ-Alert/222 \"CQ-Alert\" \"Low one\" inbox \"There is 1 message\" [Low one] number=1 priority=0"));
        assertTrue(Console.printed.contains("* sound started: raw/lowprio (400 ms) at 0 ms, stream 5 at volume 0/7"));
        PlatformFake.await(console, () -> Console.printed.contains("* sound played to its end: raw/lowprio"));

        // normal outranks low: its named sound at its minimum volume, and its vibration
        console.execute("push {\"type\": \"normal\", \"sound\": \"CQAlertAlarm\", \"message\": \"Normal one\", \"messageId\": \"m2\", \"minimumVolume\": \"80\"}");
        assertTrue(Console.printed.contains("* notification posted: CQ-Alert/222 \"CQ-Alert\" \"Normal one\" inbox \"There are 2 messages\" [Normal one, Low one] number=2 priority=2"));
        assertTrue(Console.printed.contains("* sound started: raw/cqalertalarm (60000 ms) at 0 ms, stream 5 at volume 5/7"));
        PlatformFake.await(console, () -> Console.printed.contains(NORMAL_PATTERN));

        // A test push of any type is only reported; a low one is shown but does not outrank the normal sound.
        int before = Console.printed.size();
        console.execute("push {\"type\": \"high\", \"sound\": \"\", \"message\": \"99999999-9999-9999-9999-999999999999\", \"messageId\": \"m3\"}");
        console.execute("push {\"type\": \"low\", \"sound\": \"\", \"message\": \"Low two\", \"messageId\": \"m4\"}");
        String phone = phoneSince(before);
        assertTrue(phone, phone.contains("\"Low two\" inbox \"There are 3 messages\" [Normal one, Low ") && phone.contains("number=3 priority=0"));
        assertFalse(phone, phone.contains("* sound") || phone.contains("* vibration") || phone.contains("99999999"));

        // high outranks normal: an unknown sound falls back to the low sound, at the default minimum volume
        before = Console.printed.size();
        console.execute("push {\"type\": \"high\", \"sound\": \"nosuchsound\", \"message\": \"High one\", \"messageId\": \"m5\"}");
        assertTrue(phoneSince(before).contains("* sound paused: raw/cqalertalarm"));
        assertTrue(Console.printed.contains("* sound started: raw/lowprio (400 ms) at 0 ms, stream 5 at volume 4/7"));
        PlatformFake.await(console, () -> Console.printed.contains(HIGH_PATTERN));

        console.execute("push {\"type\": \"urgent\", \"sound\": \"\", \"message\": \"Unknown\", \"messageId\": \"m6\"}");
        assertTrue(Console.printed.contains("! CQService.onStartCommand threw java.lang.UnsupportedOperationException: 'urgent' is not a valid notification type"));
        // A push without a sound entry is shown all the same.
        console.execute("push {\"type\": \"low\", \"message\": \"No sound\", \"messageId\": \"m7\"}");
        assertTrue(Console.printed.stream().anyMatch(line -> line.contains("\"No sound\" inbox")));

        PlatformFake.await(console, () -> platform.count("\"cmd\":\"PushMessageDelivered\"") == 6);
        for (String id : new String[] {"m1", "m2", "m3", "m4", "m5", "m7"}) {
            assertEquals(1, platform.count("\"cmd\":\"PushMessageDelivered\"", "\"MessageId\":\"" + id + "\"", "\"Failed\":"));
        }

        // The user's level 3 of 7 (42.9%) is raised to the minimum volume and comes back whole after the sound.
        // m1's and m5's low sounds have ended (m7, when it comes after m5's end, plays one too)
        PlatformFake.await(console, () -> Console.printed.stream().filter("* sound played to its end: raw/lowprio"::equals).count() >= 2);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        ShadowAudioManager focus = shadowOf(audio);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        console.execute("push {\"type\": \"normal\", \"sound\": \"lowprio\", \"message\": \"Volume\", \"messageId\": \"m7\", \"minimumVolume\": \"80\"}");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        PlatformFake.await(console, () -> audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 5);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // The audio focus taken for it is given up, and asked again after another app took it for good.
        assertSame(focus.getLastAudioFocusRequest().listener, focus.getLastAbandonedAudioFocusListener());
        console.execute("push {\"type\": \"normal\", \"sound\": \"cqalertalarm\", \"message\": \"Focus\", \"messageId\": \"m8\"}");
        ShadowAudioManager.AudioFocusRequest taken = focus.getLastAudioFocusRequest();
        taken.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        console.execute("push {\"type\": \"high\", \"sound\": \"cqalertalarm\", \"message\": \"Focus again\", \"messageId\": \"m9\"}");
        assertNotSame(taken, focus.getLastAudioFocusRequest());
    }
}
