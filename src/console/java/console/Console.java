/*
 * The start: runs the app in Robolectric, the Android host here, and plays the web page and the
 * phone around it from standard input. It is the host's part only and adds no behaviour of the
 * app's own. See the README for its commands.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import et.cqnl.cqmobile.CQMobileActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class Console {

    /** Waits up to this long pass in real time as well; the rest of a longer wait is fast-forwarded. */
    private static final long REAL_TIME_WAIT_LIMIT_MS = 60_000;

    private static final String END = "\u0000end";

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private ActivityController<CQMobileActivity> activityController;
    private Services services;
    private CordovaWebView webView;
    private int callbackId;
    private long lastIdle;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the app as Android would, and takes the page's end of its bridge. */
    public void start() throws Exception {
        // The phone's own id, which the app sends as its UUID.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7c3b9d2f4a60");
        // Alarms go off as the clock moves on, as on a phone.
        ShadowAlarmManager.setAutoSchedule(true);
        services = new Services();
        activityController = Robolectric.buildActivity(CQMobileActivity.class).setup();
        webView = (CordovaWebView) field(activityController.get(), "appView");
        listenToPage();
        idle();
        print("started: " + webView.getUrl());
    }

    @Test
    public void run() throws Exception {
        start();
        Thread reader = new Thread(this::readInput, "console input");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                idle();
            } else if (line.equals(END) || line.trim().equals("quit")) {
                break;
            } else if (!line.isBlank() && !line.startsWith("#")) {
                execute(line);
            }
        }
        print("quit");
    }

    /** One console command. */
    public void execute(String line) throws Exception {
        print("> " + line);
        try {
            command(line.trim().split("\\s+", 3));
        } catch (Exception e) {
            print("! " + e);
        }
        idle();
    }

    private void command(String[] words) throws Exception {
        switch (words[0]) {
            case "wait":
                waitSeconds(Double.parseDouble(words[1]));
                break;
            case "sms":
                // sms fail | sms ok: how the radio answers the next text messages
                PhoneSms.failing = words[1].equals("fail");
                break;
            case "call":
                // call ring | call answer | call end, as TelephonyManager tells its listeners
                int state = words[1].equals("ring") ? TelephonyManager.CALL_STATE_RINGING : words[1].equals("answer") ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
                shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(state, "0201234567");
                break;
            case "broadcast":
                // broadcast <action>: a system broadcast, e.g. android.intent.action.SCREEN_OFF
                app().sendBroadcast(new Intent(words[1]));
                break;
            case "location":
                // location <lat> <lon> <accuracy> [gps|network]: the phone reports a fix
                String[] fix = (words[1] + " " + words[2]).split("\\s+");
                Location location = new Location(fix.length > 3 ? fix[3] : LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(fix[0]));
                location.setLongitude(Double.parseDouble(fix[1]));
                location.setAccuracy(Float.parseFloat(fix[2]));
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
                print("* location " + location.getProvider() + " " + fix[0] + "," + fix[1] + " accuracy " + fix[2] + " m");
                break;
            case "provider":
                // provider <gps|network> <on|off>: switches a provider, as the phone's settings do (the shadow announces it with PROVIDERS_CHANGED)
                shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(words[1], words[2].equals("on"));
                print("* provider " + words[1] + " " + words[2]);
                break;
            default:
                // <Plugin> <action> [json-args]: the page's call, as Cordova's JS bridge hands it on.
                String service = words[0];
                webView.getPluginManager().exec(service, words.length > 1 ? words[1] : "", service + ++callbackId, words.length > 2 ? words[2] : "[]");
        }
    }

    /** Lets time pass while the app runs: work posted to the main thread runs, and Robolectric's clock moves on with it. */
    private void waitSeconds(double seconds) throws Exception {
        long remaining = (long) (seconds * 1000);
        long realTime = Math.min(remaining, REAL_TIME_WAIT_LIMIT_MS);
        long end = System.currentTimeMillis() + realTime;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(Math.min(50, Math.max(1, end - System.currentTimeMillis())));
            idle();
        }
        remaining -= realTime;
        while (remaining > 0) {
            long step = Math.min(1000, remaining);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            services.step();
            Thread.sleep(2);
            remaining -= step;
        }
        lastIdle = System.currentTimeMillis();
    }

    /** Runs what is due on the main looper, with the clock moved on by the real time since the last run. */
    private void idle() throws Exception {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastIdle == 0 ? 0 : now - lastIdle));
        lastIdle = now;
        services.step();
    }

    private void readInput() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                lines.add(line);
            }
        } catch (Exception e) {
            print("! " + e);
        }
        lines.add(END);
    }

    /**
     * Plays the page's end of Cordova's bridge: what the native side queues for the page, plugin
     * results and JavaScript alike, is printed as it arrives, from whichever thread sends it.
     */
    private void listenToPage() throws Exception {
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field(webView, "nativeToJsMessageQueue");
        queue.addBridgeMode(new NativeToJsMessageQueue.BridgeMode() {
            @Override
            public void onNativeToJsMessageAvailable(NativeToJsMessageQueue queue) {
                try {
                    List<?> messages = (List<?>) field(queue, "queue");
                    while (!messages.isEmpty()) {
                        Object message = messages.remove(0);
                        String payload = (String) field(message, "jsPayloadOrCallbackId");
                        PluginResult result = (PluginResult) field(message, "pluginResult");
                        if (result == null) {
                            print("< js " + payload);
                        } else {
                            print(String.format("< %s %s %s keepCallback=%s", payload, PluginResult.Status.values()[result.getStatus()], result.getMessage(), result.getKeepCallback()));
                        }
                    }
                } catch (Exception e) {
                    print("! " + e);
                }
            }
        });
        queue.setBridgeMode(((List<?>) field(queue, "bridgeModes")).size() - 1);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Everything printed, for the tests that drive the console. */
    public static final List<String> printed = new ArrayList<>();

    static synchronized void print(String line) {
        printed.add(line);
        System.out.println(line);
        System.out.flush();
    }
}
