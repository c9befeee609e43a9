/*
 * The start: runs the app in Robolectric, the Android host here, and plays the web page and the
 * phone around it from standard input. It is the host's part only and adds no behaviour of the
 * app's own. See the README for its commands.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Button;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import button.Cq1Button;

import et.cqnl.cqmobile.CQMobileActivity;
import et.cqnl.cqmobile.R;
import et.cqnl.cqmobile.push.CQFCMListenerService;
import et.cqnl.cqmobile.push.NotificationConstant;
import et.cqnl.mobile.service.CQService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Console {

    /** Waits up to this long pass in real time as well; the rest of a longer wait is fast-forwarded. */
    private static final long REAL_TIME_WAIT_LIMIT_MS = 60_000;

    private static final String END = "\u0000end";

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private ActivityController<CQMobileActivity> activityController;
    private Services services;
    private Cq1Button button;
    private CordovaWebView webView;
    private int callbackId;
    private int pushId;
    private int broadcastsPrinted;
    private long lastIdle;
    private AlertDialog shownDialog;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the app as Android would, and takes the page's end of its bridge. */
    public void start() throws Exception {
        // The phone's own id, which the app sends as its UUID.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7c3b9d2f4a60");
        // The phone's battery, which Android keeps as a sticky broadcast.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        services = new Services();
        PhoneSound.install(app());
        // The phone's alarm clock: AlarmManager alarms fire when the clock passes them.
        ShadowAlarmManager.setAutoSchedule(true);
        button = new Cq1Button(Console::print);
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

    /** The page's web view, for the tests. */
    public CordovaWebView webView() {
        return webView;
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
            case "bluetooth":
                // bluetooth on | off: the adapter's state, with Android's broadcast; off ends the scans and drops the button's link
                boolean on = words[1].equals("on");
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!on && adapter.isEnabled()) {
                    shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().forEach(adapter.getBluetoothLeScanner()::stopScan);
                }
                shadowOf(adapter).setEnabled(on);
                app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                if (!on) {
                    button.linkLost();
                }
                break;
            case "cq1":
                // cq1 advertise | press alarm|reset | battery <percent> | gone: the stand-in button
                button.command(words[1], words.length > 2 ? words[2] : null);
                break;
            case "broadcast":
                // broadcast <action> [key=number]: a system broadcast, e.g. android.intent.action.SCREEN_OFF
                Intent broadcast = new Intent(words[1]);
                if (words.length > 2) {
                    String[] extra = words[2].split("=");
                    broadcast.putExtra(extra[0], Integer.parseInt(extra[1]));
                }
                app().sendBroadcast(broadcast);
                break;
            case "key":
                // key volume-up | key volume-down: the phone's key, pressed and released
                int code = words[1].equals("volume-up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
                activityController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activityController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "deeplink":
                // deeplink <uri>: another app opens the link; Android pauses the activity around onNewIntent
                activityController.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1]))).resume();
                break;
            case "dialog":
                // dialog <button text>: the user taps that button of the dialog on the screen
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = shownDialog.getButton(which);
                    if (button != null && button.getText().toString().equals(words[1])) {
                        button.performClick();
                    }
                }
                break;
            case "permissions":
                // permissions grant [permission...]: the user grants what the app asked for, or, in the phone's settings, the named ones
                ShadowActivity.PermissionsRequest request = shadowOf(activityController.get()).getLastRequestedPermission();
                String[] permissions = words.length > 2 ? words[2].split("\\s+") : request.requestedPermissions;
                shadowOf(app()).grantPermissions(permissions);
                print("* permissions granted: " + String.join(", ", permissions));
                if (words.length == 2) {
                    int[] results = new int[permissions.length]; // all PERMISSION_GRANTED (0)
                    activityController.get().onRequestPermissionsResult(request.requestCode, permissions, results);
                }
                break;
            case "push": {
                // push <json of the data map>: a data message, handed to the app's FCM listener as FCM hands it on
                JSONObject json = new JSONObject(words.length > 2 ? words[1] + " " + words[2] : words[1]);
                Map<String, String> data = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                Robolectric.buildService(CQFCMListenerService.class).create().get().onMessageReceived(new RemoteMessage("fcm-" + ++pushId, data));
                break;
            }
            case "token":
                // token: FCM tells the app of a new token, the one the instance id hands out
                Robolectric.buildService(CQFCMListenerService.class).create().get().onNewToken(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken());
                break;
            case "tap":
            case "swipe": {
                // tap | swipe | tap service: the user taps or swipes away the app's push notification, or taps the service's own one
                Notification shown = words.length > 1 ? shadowOf(services.running(CQService.class)).getLastForegroundNotification()
                        : shadowOf(app().getSystemService(NotificationManager.class)).getNotification(app().getString(R.string.app_name), NotificationConstant.DEFAULT_NOTIFICATION_ID);
                (words[0].equals("tap") ? shown.contentIntent : shown.deleteIntent).send();
                break;
            }
            case "screen": {
                // screen off | on | unlock: the phone's screen and lock, as the activity and the system's broadcasts see them
                boolean off = words[1].equals("off"), unlock = words[1].equals("unlock");
                shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(!off);
                shadowOf(app().getSystemService(KeyguardManager.class)).setinRestrictedInputMode(!unlock);
                if (off) {
                    activityController.pause();
                } else if (unlock) {
                    activityController.resume();
                }
                app().sendBroadcast(new Intent(off ? Intent.ACTION_SCREEN_OFF : unlock ? Intent.ACTION_USER_PRESENT : Intent.ACTION_SCREEN_ON));
                break;
            }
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
            button.step();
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
        button.step();
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        for (; broadcastsPrinted < broadcasts.size(); broadcastsPrinted++) {
            Intent broadcast = broadcasts.get(broadcastsPrinted);
            print("* broadcast: " + (broadcast.getAction() != null ? broadcast.getAction() : broadcast.getComponent().getShortClassName()));
        }
        showScreen();
    }

    /** What the phone shows: the activities the app starts (the permission request among them) and its dialog. */
    private void showScreen() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            print("* activity started: " + describe(intent));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            print("* dialog: " + shadow.getTitle() + ": " + shadow.getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
        shownDialog = dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String describe(Intent intent) {
        StringJoiner text = new StringJoiner(" ");
        if (intent.getAction() != null) text.add(intent.getAction());
        if (intent.getData() != null) text.add(intent.getData().toString());
        if (intent.getType() != null) text.add("type=" + intent.getType());
        if (intent.getComponent() != null) text.add(intent.getComponent().getClassName());
        if (intent.getFlags() != 0) text.add("flags=0x" + Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        for (String key : extras != null ? extras.keySet() : Collections.<String>emptySet()) {
            Object value = extras.get(key);
            text.add(key + "=" + (value instanceof Intent ? "{" + describe((Intent) value) + "}" : value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        }
        return text.toString();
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
